/*
 * Schedules background sync through WorkManager, always running MobileSyncWorker and always
 * requiring a connected network. Three unique-work names keep the one-off sync, the periodic sync
 * and the revocation-only run in separate queues, so each one replaces or appends only within its
 * own chain. cancelSynchronization clears the sync and periodic queues but leaves revocation work
 * queued.
 */
package ru.talsanor.cases.runtime

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object SyncScheduler {
    private const val SYNC = "talsanor-mobile-sync"
    private const val PERIODIC = "talsanor-mobile-periodic"
    private const val REVOKE = "talsanor-mobile-revocations"

    private fun connected(): Constraints =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    fun enqueue(context: Context, workspaceKey: String) {
        val request = OneTimeWorkRequestBuilder<MobileSyncWorker>()
            .setConstraints(connected())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .setInputData(workDataOf("workspace_key" to workspaceKey))
            .build()
        // APPEND_OR_REPLACE chains the request after pending work of the same name, or starts a
        // new chain if that work failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork(
            SYNC,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request
        )
    }

    fun configurePeriodic(context: Context, remember: Boolean) {
        if (!remember) {
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
            return
        }
        // Fifteen minutes is the shortest interval WorkManager accepts for periodic work.
        val request = PeriodicWorkRequestBuilder<MobileSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(connected())
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun enqueueRevocation(context: Context) {
        // No workspace key and no backoff criteria are set here, so retries use WorkManager's
        // default backoff.
        val request = OneTimeWorkRequestBuilder<MobileSyncWorker>()
            .setConstraints(connected())
            .setInputData(workDataOf("revocations_only" to true))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            REVOKE,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request
        )
    }

    fun cancelSynchronization(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(SYNC)
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
    }
}
