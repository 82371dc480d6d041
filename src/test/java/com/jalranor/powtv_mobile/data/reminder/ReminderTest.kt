/*
 * Checks ReminderRepository.toggle: the first call stores the reminder and sets an alarm at the
 * programme start. Firing that alarm posts a notification titled with the programme and drops the
 * reminder, and a second toggle removes both the reminder and its alarm.
 */
package com.jalranor.powtv_mobile.data.reminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.jalranor.powtv_mobile.data.DepsTestApplication
import com.jalranor.powtv_mobile.data.attendre
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = DepsTestApplication::class)
class ReminderTest {
    private val app: DepsTestApplication = ApplicationProvider.getApplicationContext()
    private val depot get() = app.reminderRepository
    private val alarmes get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Start is one hour after the instance is created, so its alarm is always in the future.
     */
    private val rappel = ProgramReminder(
        channelName = "Sport 1",
        channelUrl = "http://127.0.0.1/live/u/p/7.ts",
        programmeTitre = "Finale",
        programmeDebut = System.currentTimeMillis() + 3_600_000,
    )

    @Test
    fun theAlarmAtTheStartPostsANotificationNamingTheProgramme() = runBlocking {
        // true means the reminder was added.
        assertTrue(depot.toggle(rappel))
        val alarme = alarmes.peekNextScheduledAlarm()!!
        assertEquals(rappel.programmeDebut, alarme.triggerAtTime)

        alarmes.fireAlarm(alarme)
        // attendre's condition is not suspending, so the flow read is wrapped in runBlocking; the
        // reminder vanishing marks the end of alarm handling.
        attendre { runBlocking { depot.reminders.first().isEmpty() } }

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Finale", notification.extras.getString(Notification.EXTRA_TITLE))
        // Only the channel name at the start of the text is checked.
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Sport 1"))
    }

    @Test
    fun aSecondToggleRemovesTheReminderAndItsAlarm() = runBlocking {
        assertTrue(depot.toggle(rappel))
        assertEquals(listOf(rappel.key), depot.reminders.first().map { it.key })

        // false means the toggle removed the reminder.
        assertFalse(depot.toggle(rappel))
        assertTrue(depot.reminders.first().isEmpty())
        assertTrue(alarmes.scheduledAlarms.isEmpty())
    }
}
