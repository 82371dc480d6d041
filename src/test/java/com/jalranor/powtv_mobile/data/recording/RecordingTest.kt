package com.jalranor.powtv_mobile.data.recording

import android.app.AlarmManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.jalranor.powtv_mobile.data.DepsTestApplication
import com.jalranor.powtv_mobile.data.attendre
import com.jalranor.powtv_mobile.data.recording.RecordingRepository.ScheduledRecording
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = DepsTestApplication::class)
class RecordingTest {
    private val app: DepsTestApplication = ApplicationProvider.getApplicationContext()
    private val depot get() = app.recordingRepository
    private val alarmManager get() = app.getSystemService(AlarmManager::class.java)!!

    private fun programme(debutDansMs: Long, dureeMs: Long, url: String = "http://127.0.0.1/live/u/p/1.ts"): ScheduledRecording {
        val debut = System.currentTimeMillis() + debutDansMs
        return ScheduledRecording("Chaîne 1", url, "Journal", debut, debut + dureeMs)
    }

    @Test
    fun schedulingAFutureProgrammeSetsAnAlarmAtItsStartAndCancelRemovesIt() = runBlocking {
        val rec = programme(3_600_000, 1_800_000)
        depot.schedule(rec)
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
        attendre { shadowOf(alarmManager).scheduledAlarms.isNotEmpty() }

        assertEquals(listOf(aVenir.start), shadowOf(alarmManager).scheduledAlarms.map { it.triggerAtTime })
        assertEquals(listOf(aVenir), depot.scheduled.first())
    }
}
