/*
 * Hosts the Compose UI, runs the shared runtime's foreground loop while the activity is started,
 * and passes reminder-open intents to the UI as state. Both onCreate and onNewIntent store a
 * matching intent. The UI's consumed callback clears that state and swaps in a plain activity
 * intent, so a later onCreate does not pick it up again.
 */
package ru.talsanor.cases

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import ru.talsanor.cases.reminders.ReminderCoordinator
import ru.talsanor.cases.runtime.MobileRuntime
import ru.talsanor.cases.ui.TalsanorApp
import ru.talsanor.cases.ui.TalsanorTheme

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so setting it recomposes TalsanorApp with the new value; null means there is
     * no reminder intent to open.
     */
    private val notificationIntent: MutableState<Intent?> = mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val runtime = MobileRuntime.get(applicationContext)
        notificationIntent.value = intent.takeIf { it.action == "ru.talsanor.cases.reminder.OPEN" }
        lifecycleScope.launch {
            // The loop is cancelled when the activity drops below STARTED and relaunched each time
            // it returns to STARTED.
            repeatOnLifecycle(Lifecycle.State.STARTED) { runtime.foregroundLoop() }
        }
        setContent {
            TalsanorTheme {
                TalsanorApp(
                    connectionBridge = runtime,
                    notificationIntent = notificationIntent.value,
                    onNotificationConsumed = {
                        notificationIntent.value = null
                        intent = Intent(this, MainActivity::class.java)
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        notificationIntent.value = intent.takeIf { it.action == "ru.talsanor.cases.reminder.OPEN" }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so permission changes made while the app was in the background are
        // picked up.
        ReminderCoordinator.get(applicationContext).refreshPermissions()
    }
}
