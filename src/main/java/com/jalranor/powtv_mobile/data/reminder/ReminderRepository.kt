package com.jalranor.powtv_mobile.data.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.AlarmManagerCompat
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Rappels de programmes (guide TV, sport) : conservés dans le DataStore de lecture, chacun avec
 * une alarme à l'heure du début, reçue par [ReminderAlarmReceiver].
 */
@Singleton
class ReminderRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    @Named("playback") private val dataStore: DataStore<Preferences>,
) {
    private val gson = Gson()
    private val cleRappels = stringPreferencesKey("rappels_programmes")

    val reminders: Flow<List<ProgramReminder>> = dataStore.data.map { lire(it[cleRappels]) }

    /** Programme le rappel, ou le retire s'il l'était déjà. Vrai = rappel désormais actif. */
    suspend fun toggle(reminder: ProgramReminder): Boolean {
        var actif = false
        dataStore.edit { prefs ->
            val liste = lire(prefs[cleRappels])
            actif = liste.none { it.key == reminder.key }
            val nouvelle = if (actif) liste + reminder else liste.filter { it.key != reminder.key }
            prefs[cleRappels] = gson.toJson(nouvelle)
        }
        val alarme = ReminderAlarmReceiver.alarme(context, reminder)
        if (actif) {
            planifierAlarmeExacte(context, reminder.programmeDebut, alarme)
        } else {
            alarmManager(context).cancel(alarme)
        }
        return actif
    }

    /** Oublie un rappel échu (sa notification est partie). */
    suspend fun retirer(key: String) {
        dataStore.edit { prefs ->
            prefs[cleRappels] = gson.toJson(lire(prefs[cleRappels]).filter { it.key != key })
        }
    }

    private fun lire(json: String?): List<ProgramReminder> =
        json?.let { gson.fromJson(it, Array<ProgramReminder>::class.java)?.toList() }.orEmpty()
}

internal fun alarmManager(context: Context): AlarmManager =
    context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

/** Alarme exacte si le système le permet (SCHEDULE_EXACT_ALARM), sinon au plus près. */
internal fun planifierAlarmeExacte(context: Context, quand: Long, operation: PendingIntent) {
    val am = alarmManager(context)
    if (AlarmManagerCompat.canScheduleExactAlarms(am)) {
        AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, quand, operation)
    } else {
        AlarmManagerCompat.setAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, quand, operation)
    }
}
