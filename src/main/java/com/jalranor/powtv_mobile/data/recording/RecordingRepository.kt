package com.jalranor.powtv_mobile.data.recording

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.reminder.alarmManager
import com.jalranor.powtv_mobile.data.reminder.planifierAlarmeExacte
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Enregistrements de programmes : la liste programmée (DataStore des réglages), une alarme au
 * début de chacun ([RecordingAlarmReceiver] lance [RecordingService]) et les fichiers écrits.
 */
@Singleton
class RecordingRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    @Named("settings") private val dataStore: DataStore<Preferences>,
    private val gson: Gson,
) {
    /** Programme d'une chaîne à enregistrer ; [start] et [stop] en ms epoch. */
    data class ScheduledRecording(
        val channelName: String,
        val streamUrl: String,
        val title: String,
        val start: Long,
        val stop: Long,
    ) {
        /** Même forme que la clé d'un rappel : la chaîne et le début du programme. */
        val key: String get() = "$streamUrl|$start"
    }

    /** Fichier d'un enregistrement ; [date] = dernière écriture (ms epoch). */
    data class RecordingFile(
        val path: String,
        val displayName: String,
        val date: Long,
        val size: Long,
    )

    private val cleProgrammes = stringPreferencesKey("enregistrements_programmes")

    private val dossier: File
        get() = context.getExternalFilesDir(DOSSIER) ?: File(context.filesDir, DOSSIER)

    /** Enregistrements programmés ou en cours. */
    val scheduled: Flow<List<ScheduledRecording>> = dataStore.data.map { lire(it[cleProgrammes]) }

    suspend fun schedule(recording: ScheduledRecording) {
        modifier { liste -> liste.filter { it.key != recording.key } + recording }
        armer(recording)
    }

    /** Annule un enregistrement programmé ; s'il a commencé, il s'arrête là. */
    suspend fun cancel(key: String) {
        modifier { liste -> liste.filter { it.key != key } }
        alarmManager(context).cancel(alarme(key))
        if (RecordingService.enregistre(key)) {
            context.startService(RecordingService.arret(context, key))
        }
    }

    suspend fun get(key: String): ScheduledRecording? =
        lire(dataStore.data.first()[cleProgrammes]).find { it.key == key }

    /** Après un redémarrage : réarme les enregistrements pas encore finis, oublie les autres. */
    suspend fun rearmer() {
        val maintenant = System.currentTimeMillis()
        modifier { liste -> liste.filter { it.stop > maintenant } }.forEach { armer(it) }
    }

    /** Fichiers enregistrés, le plus récent en tête. */
    fun getRecordings(): List<RecordingFile> =
        dossier.listFiles().orEmpty()
            .filter { it.isFile }
            .sortedByDescending { it.lastModified() }
            .map { RecordingFile(it.path, it.nameWithoutExtension, it.lastModified(), it.length()) }

    fun delete(file: RecordingFile): Boolean = File(file.path).delete()

    /** L'enregistrement est fini (ou arrêté) : il quitte la liste programmée. */
    internal suspend fun terminer(key: String) {
        modifier { liste -> liste.filter { it.key != key } }
    }

    /** Fichier de sortie, p. ex. « Journal - France 2 - 2024-03-05 20h00.ts ». */
    internal fun fichierPour(recording: ScheduledRecording): File {
        val date = SimpleDateFormat("yyyy-MM-dd HH'h'mm", Locale.getDefault()).format(Date(recording.start))
        val nom = "${recording.title} - ${recording.channelName} - $date".replace(INTERDITS, "_")
        return File(dossier.apply { mkdirs() }, "$nom.ts")
    }

    private fun armer(recording: ScheduledRecording) {
        planifierAlarmeExacte(context, recording.start, alarme(recording.key))
    }

    private fun alarme(key: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            key.hashCode(),
            Intent(context, RecordingAlarmReceiver::class.java).putExtra(RecordingAlarmReceiver.EXTRA_CLE, key),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private suspend fun modifier(
        transformation: (List<ScheduledRecording>) -> List<ScheduledRecording>,
    ): List<ScheduledRecording> {
        var resultat = emptyList<ScheduledRecording>()
        dataStore.edit { prefs ->
            resultat = transformation(lire(prefs[cleProgrammes]))
            prefs[cleProgrammes] = gson.toJson(resultat)
        }
        return resultat
    }

    private fun lire(json: String?): List<ScheduledRecording> =
        json?.let { gson.fromJson(it, Array<ScheduledRecording>::class.java)?.toList() }.orEmpty()

    private companion object {
        const val DOSSIER = "recordings"
        val INTERDITS = Regex("[\\\\/:*?\"<>|]")
    }
}
