package ru.talsanor.cases.runtime

import android.app.Application
import androidx.work.Configuration

/**
 * Provides WorkManager's configuration, so WorkManager starts on its first use (SyncScheduler's
 * unique works then run MobileSyncWorker) without the library's startup provider.
 */
class CasesApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
