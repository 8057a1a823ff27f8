/*
 * Drives ReminderCoordinator against Robolectric's alarm and notification shadows. reconcile turns
 * a snapshot's reminder rules into scheduled alarms, and firing an alarm posts a notification.
 * destination maps the notification's intent back to a hearing or a case. The snapshot holds one
 * case, one hearing three days ahead and one rule with a one-hour offset, all under one owner.
 */
package ru.talsanor.cases.reminders

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.ReminderRuleRecord
import ru.talsanor.cases.domain.ReminderScope
import ru.talsanor.cases.domain.ScheduleRules

@RunWith(RobolectricTestRunner::class)
class ReminderCoordinatorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The shadow keeps the list of scheduled alarms, so tests can read and fire them.
     */
    private val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val case = CaseRecord(ownerId = "owner", title = "Иванов", number = "А40-1/2026")
    /**
     * Dated relative to today, so one hour before the hearing always lies in the future when the
     * test runs.
     */
    private val hearing = HearingRecord(
        ownerId = "owner",
        caseId = case.id,
        schedule = ScheduleRules.manual(LocalDate.now().plusDays(3).toString(), "10:00", "Europe/Moscow"),
    )
    private val snapshot = AppSnapshot(
        ownerId = "owner",
        cases = listOf(case),
        hearings = listOf(hearing),
        reminderRules = listOf(ReminderRuleRecord(ownerId = "owner", scope = ReminderScope.HEARING, targetId = hearing.id, offsetsSeconds = listOf(3600))),
    )

    @Test
    fun notificationOpensTheHearingElseItsCaseElseNothing() {
        val coordinator = ReminderCoordinator.get(context)
        // One rule with one offset, so exactly one alarm is expected.
        coordinator.reconcile("guest", snapshot)
        val alarm = alarms.scheduledAlarms.single()
        // The trigger time is the hearing instant minus 3600 s, that is 3 600 000 ms.
        assertEquals(ScheduleRules.instant(hearing.schedule)!!.toEpochMilli() - 3_600_000L, alarm.triggerAtMs)

        // The alarm's broadcast goes through ReminderReceiver, which posts on its own thread.
        alarms.fireAlarm(alarm)
        // Up to 100 rounds of idling the main looper and sleeping 20 ms, about two seconds in all;
        // rounds after the notification appears do nothing.
        repeat(100) {
            if (notifications.allNotifications.isEmpty()) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        val notification = notifications.allNotifications.single()
        // savedIntent is the Intent inside the notification's PendingIntent, the one a tap would
        // deliver.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ReminderDestination(case.id, hearing.id), coordinator.destination(open, "guest", snapshot))
        // A hearing deleted since leaves its case; a deleted case or another workspace leaves nothing.
        assertEquals(ReminderDestination(case.id, null), coordinator.destination(open, "guest", snapshot.copy(hearings = listOf(hearing.copy(deleted = true)))))
        assertNull(coordinator.destination(open, "guest", snapshot.copy(cases = listOf(case.copy(deleted = true)))))
        // A workspace key other than the one reconcile used gives null.
        assertNull(coordinator.destination(open, "account:other", snapshot))
    }

    @Test
    fun deletedHearingCancelsItsAlarm() {
        val coordinator = ReminderCoordinator.get(context)
        coordinator.reconcile("guest", snapshot)
        assertEquals(1, alarms.scheduledAlarms.size)
        // Reconciling with the hearing deleted removes its alarm instead of leaving it scheduled.
        coordinator.reconcile("guest", snapshot.copy(hearings = listOf(hearing.copy(deleted = true))))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
