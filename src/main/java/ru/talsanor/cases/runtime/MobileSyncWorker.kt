/*
 * Runs one background sync pass under WorkManager: initialize the shared runtime, flush
 * revocations, then optionally sync a workspace. The returned Result tells WorkManager whether to
 * reschedule.
 */
package ru.talsanor.cases.runtime

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import ru.talsanor.cases.network.ApiFailure

class MobileSyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val runtime = MobileRuntime.get(applicationContext)
        return try {
            runtime.initialize()
            runtime.flushRevocations()
            // When "revocations_only" is set, the worker stops after the revocation flush and
            // never syncs.
            if (inputData.getBoolean("revocations_only", false)) return Result.success()
            runtime.runSync(inputData.getString("workspace_key"))
            // Retries while court work for the same workspace key remains pending.
            if (runtime.hasPendingCourtWork(inputData.getString("workspace_key"))) Result.retry() else Result.success()
        } catch (cancelled: CancellationException) {
            // Rethrown so the generic Exception branch cannot turn cancellation into a retry.
            throw cancelled
        } catch (failure: ApiFailure) {
            // Server errors, rate limiting and 410 are retried; other API failures are final
            if (failure.status in 500..599 || failure.status == 429 || failure.status == 410) Result.retry() else Result.failure()
        } catch (e: Exception) {
            // Any other exception is treated as transient.
            Result.retry()
        }
    }
}
