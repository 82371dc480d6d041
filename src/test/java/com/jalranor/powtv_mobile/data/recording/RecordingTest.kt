/*
 * Exercises recording through the repository held by DepsTestApplication. Scheduling sets an alarm
 * at the programme's start, and cancel removes it. A boot broadcast re-arms only programmes still
 * to come. A fired alarm starts RecordingService, which records the local server's live stream
 * until the programme ends, empties the schedule and posts a completion notification. Times use
 * the real clock, and attendre polls until asynchronous work shows its effect.
 */
package com.jalranor.powtv_mobile.data.recording

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.data.DepsTestApplication
import com.jalranor.powtv_mobile.data.attendre
import com.jalranor.powtv_mobile.data.recording.RecordingRepository.ScheduledRecording
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = DepsTestApplication::class)
class RecordingTest {
    private val app: DepsTestApplication = ApplicationProvider.getApplicationContext()
    /**
     * Read through the application on each use, so every test gets that test's application
     * instance.
     */
    private val depot get() = app.recordingRepository
    private val alarmManager get() = app.getSystemService(AlarmManager::class.java)!!

    /**
     * Start is relative to now, so a negative offset gives a past programme: -7_200_000 with
     * 1_800_000 duration ended 1.5 h ago.
     */
    private fun programme(debutDansMs: Long, dureeMs: Long, url: String = "http://127.0.0.1/live/u/p/1.ts"): ScheduledRecording {
        val debut = System.currentTimeMillis() + debutDansMs
        return ScheduledRecording("Chaîne 1", url, "Journal", debut, debut + dureeMs)
    }

    @Test
    fun schedulingAFutureProgrammeSetsAnAlarmAtItsStartAndCancelRemovesIt() = runBlocking {
        val rec = programme(3_600_000, 1_800_000)
        depot.schedule(rec)
        // The alarm must fire exactly at the programme start.
        assertEquals(rec.start, shadowOf(alarmManager).peekNextScheduledAlarm()!!.triggerAtTime)
        assertEquals(listOf(rec), depot.scheduled.first())

        depot.cancel(rec.key)
        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
        assertTrue(depot.scheduled.first().isEmpty())
    }

    @Test
    fun bootRearmsPendingRecordingsAndForgetsFinishedOnes() = runBlocking {
        val aVenir = programme(3_600_000, 1_800_000)
        val fini = programme(-7_200_000, 1_800_000)
        depot.schedule(aVenir)
        depot.schedule(fini)
        alarmManager.cancelAll() // un redémarrage efface les alarmes

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, RecordingBootReceiver::class.java))
        // The receiver works asynchronously, so the test waits until an alarm reappears.
        attendre { shadowOf(alarmManager).scheduledAlarms.isNotEmpty() }

        // Only the future programme gets an alarm back.
        assertEquals(listOf(aVenir.start), shadowOf(alarmManager).scheduledAlarms.map { it.triggerAtTime })
        assertEquals(listOf(aVenir), depot.scheduled.first())
    }

    @Test
    fun theAlarmStartsTheServiceWhichRecordsTheLiveStreamUntilTheEnd() = runBlocking {
        val serveur = ServeurLocal()
        try {
            val url = serveur.start(0) + "live/demo/demo123/101.ts"
            // Range bytes=0-43 is inclusive, so this fetches the stream's first 44 bytes as a
            // reference prefix.
            val debut = OkHttpClient().newCall(Request.Builder().url(url).header("Range", "bytes=0-43").build()).execute().use { it.body!!.bytes() }
            // Starts 0.5 s from now and lasts 2.5 s, so recording should end about 3 s after
            // scheduling.
            val rec = programme(500, 2_500, url)
            depot.schedule(rec)

            // Robolectric does not fire alarms on time, so the test fires the pending one itself.
            shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm()!!)
            var demarrage: Intent? = null
            // The alarm's handler starts the service asynchronously; the started intent is
            // captured once it appears.
            attendre { shadowOf(app).nextStartedService?.also { demarrage = it } != null }
            assertEquals(RecordingService::class.java.name, demarrage!!.component!!.className)

            // Robolectric does not run started services by itself, so the test builds the service
            // from the captured intent and delivers onStartCommand.
            val service = Robolectric.buildService(RecordingService::class.java, demarrage).create().startCommand(0, 1).get()
            // The service must stop itself, and only once the programme's stop time has passed.
            attendre { shadowOf(service).isStoppedBySelf }
            assertTrue(System.currentTimeMillis() >= rec.stop)

            // Le direct d'une heure est coupé à la fin du programme : le fichier en tient le début.
            val fichier = depot.getRecordings().single()
            // The file must hold more than the 44-byte prefix and begin with exactly those bytes.
            assertTrue(fichier.size > debut.size)
            assertArrayEquals(debut, File(fichier.path).inputStream().use { it.readNBytes(debut.size) })
            assertTrue(depot.scheduled.first().isEmpty())
            val fin = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertEquals(app.getString(R.string.rec_notif_done_title), fin.extras.getString(Notification.EXTRA_TITLE))

            // delete reports success and the file disappears from the listing.
            assertTrue(depot.delete(fichier))
            assertTrue(depot.getRecordings().isEmpty())
        } finally {
            // Stops the server even when an assertion fails.
            serveur.stop()
        }
    }
}
