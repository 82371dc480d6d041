package com.jalranor.powtv_mobile.data.reminder

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.jalranor.powtv_mobile.core.R
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Alarme d'un rappel : notifie le début du programme, puis oublie le rappel. */
class ReminderAlarmReceiver : BroadcastReceiver() {

    /** Accès aux dépendances Hilt depuis un récepteur (pas d'injection). */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Deps {
        fun reminderRepository(): ReminderRepository
    }

    override fun onReceive(context: Context, intent: Intent) {
        val key = intent.getStringExtra(EXTRA_CLE) ?: return
        notifier(
            context,
            key,
            intent.getStringExtra(EXTRA_TITRE).orEmpty(),
            intent.getStringExtra(EXTRA_CHAINE).orEmpty(),
            intent.getLongExtra(EXTRA_DEBUT, System.currentTimeMillis()),
        )
        val resultat = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                EntryPointAccessors.fromApplication(context, Deps::class.java)
                    .reminderRepository()
                    .retirer(key)
            } finally {
                resultat.finish()
            }
        }
    }

    private fun notifier(context: Context, key: String, titre: String, chaine: String, debut: Long) {
        val nm = NotificationManagerCompat.from(context)
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(CANAL, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(context.getString(R.string.reminder_channel_name))
                .build()
        )
        val heure = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(debut))
        val ouvrir = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.let { PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        val notification = NotificationCompat.Builder(context, CANAL)
            .setSmallIcon(R.drawable.app_logo)
            .setContentTitle(titre)
            .setContentText("$chaine · ${context.getString(R.string.reminder_starts_at, heure)}")
            .setContentIntent(ouvrir)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // Sans POST_NOTIFICATIONS accordée (API 33+), le système l'écarte sans erreur.
        nm.notify(key.hashCode(), notification)
    }

    companion object {
        private const val CANAL = "rappels"
        private const val EXTRA_CLE = "rappel.cle"
        private const val EXTRA_TITRE = "rappel.titre"
        private const val EXTRA_CHAINE = "rappel.chaine"
        private const val EXTRA_DEBUT = "rappel.debut"

        /** Alarme du rappel ; la même clé donne la même alarme (pour l'annuler). */
        internal fun alarme(context: Context, r: ProgramReminder): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                r.key.hashCode(),
                Intent(context, ReminderAlarmReceiver::class.java)
                    .putExtra(EXTRA_CLE, r.key)
                    .putExtra(EXTRA_TITRE, r.programmeTitre)
                    .putExtra(EXTRA_CHAINE, r.channelName)
                    .putExtra(EXTRA_DEBUT, r.programmeDebut),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
    }
}
