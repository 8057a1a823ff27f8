package ru.talsanor.cases.ui

import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.talsanor.cases.reminders.ReminderCoordinator

// Creates the view model, collects its state flows, starts the connection and notification
// effects, and lays out the workspace or the loading indicator.
@Composable
fun TalsanorApp(
    vm: TalsanorViewModel = viewModel(),
    connection: ConnectionBridge? = null,
    notificationIntent: Intent? = null,
    onNotificationHandled: () -> Unit = {},
) {
    val state by vm.state.collectAsStateWithLifecycle()
    val route by vm.route.collectAsStateWithLifecycle()
    val tab by vm.tab.collectAsStateWithLifecycle()
    val focusDate by vm.focusDate.collectAsStateWithLifecycle()

    // Keyed on the bridge instance, so a new bridge connects again; null does nothing.
    LaunchedEffect(connection) {
        connection?.let(vm::connect)
    }

    val context = LocalContext.current
    LaunchedEffect(notificationIntent, state.loading, state.workspaceKey, state.snapshot.ownerId) {
        val intent = notificationIntent ?: return@LaunchedEffect
        // Until loading ends, an owner is known and any bridge is attached, this returns without
        // calling onNotificationHandled, so the intent stays pending and is retried when a key
        // changes.
        if (state.loading || state.snapshot.ownerId.isBlank() || (connection != null && !state.bridgeAttached)) return@LaunchedEffect
        val target = ReminderCoordinator.get(context).destination(intent, state.workspaceKey, state.snapshot)
        if (target != null) {
            when {
                // The changes flag wins over hearing and case targets; a hearing id wins over a
                // case id.
                target.changes -> vm.chooseTab(4)
                target.hearingId != null -> vm.navigate("hearing/${target.hearingId}")
                target.caseId != null -> vm.navigate("case/${target.caseId}")
            }
        } else {
            vm.navigate("notification-unavailable")
        }
        // Reached for both resolved and unresolved intents, so the same intent is handled once.
        onNotificationHandled()
    }

    if (connection != null && !state.bridgeAttached) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // Changing the workspace key drops all remembered state below, so no screen keeps another
    // workspace's data.
    key(state.workspaceKey) {
        WorkspaceContent(state, route, tab, focusDate, vm)
        if (route != "login" && route != "guest-import") {
            GlobalGuestSyncPrompt(
                state = state,
                onCopy = { selected, mode, key -> vm.copyGuestCases(selected, mode, key) },
                onStop = { key ->
                    vm.dismissGuestPrompt(key)
                    vm.selectDataSource(true, key)
                },
                onManage = { key ->
                    vm.dismissGuestPrompt(key)
                    vm.navigate("guest-import")
                },
                onDismiss = { key -> vm.dismissGuestPrompt(key) },
            )
        }
    }
}
