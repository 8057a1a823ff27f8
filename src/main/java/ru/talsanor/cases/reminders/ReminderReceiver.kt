/*
 * Runs reminder broadcasts on a background thread. A fire intent whose URI matches passes its hex
 * last path segment to the coordinator. Boot, clock, timezone, package-replace and exact-alarm
 * permission broadcasts refresh permissions instead.
 */
package ru.talsanor.cases.reminders

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns, and the finally block
        // finishes it even if the coordinator throws.
        val pending = goAsync()
        executor.execute {
            try {
                val coordinator = ReminderCoordinator.get(context)
                if (intent.action == "ru.talsanor.cases.reminder.FIRE") {
                    val uri = intent.data
                    if (uri?.scheme == "talsanor-reminder" && uri.host == "alarm") {
                        // Only a segment of exactly 64 lowercase hex characters reaches fire;
                        // anything else is silently dropped.
                        uri.lastPathSegment?.takeIf { it.matches(Regex("[0-9a-f]{64}")) }?.let(coordinator::fire)
                    }
                } else if (intent.action in restoreActions) coordinator.refreshPermissions()
            } finally { pending.finish() }
        }
    }

    companion object {
        /**
         * One shared thread runs each broadcast's work in turn, in arrival order.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
        private val restoreActions = setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED, AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)
    }
}
