/*
 * Renders two Compose screens for reminders. ReminderPage reads the permission status flow and the
 * per-device settings, which are keyed by workspace and owner, from ReminderCoordinator. It picks
 * the owner's single live OWNER-scope rule, or a default one, and passes all of it to
 * ReminderSettingsPanel. Device-setting edits go back through the coordinator, and rule edits go
 * through the view model's saveThen. Both activity launchers re-read permissions and refresh
 * reminders when the user comes back. ReminderHearingPage shows one hearing with its case and
 * offers navigation to the case or to the hearing editor.
 */
package ru.talsanor.cases.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.ReminderRuleRecord
import ru.talsanor.cases.domain.ReminderScope
import ru.talsanor.cases.domain.displaySchedule
import ru.talsanor.cases.reminders.ReminderCoordinator

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReminderPage(state: ScreenState, vm: TalsanorViewModel) {
    val context = LocalContext.current
    // Remembered per context, so recomposition reuses the same coordinator instead of calling get
    // again.
    val coordinator = remember(context) { ReminderCoordinator.get(context) }
    // Collected only while the lifecycle is at least started; the refreshPermissions calls in the
    // launcher callbacks below are what feed this flow with new values.
    val status by coordinator.statuses.collectAsStateWithLifecycle()
    // Keyed on workspace and owner, so switching either one reloads the stored device settings
    // instead of keeping the previous owner's copy. Edits made on this screen assign the new value
    // directly.
    var settings by remember(state.workspaceKey, state.snapshot.ownerId) {
        mutableStateOf(coordinator.deviceSettings(state.workspaceKey, state.snapshot.ownerId))
    }
    // Not remembered, so it is recomputed on every recomposition and a changed snapshot shows at
    // once. Deleted rules, other owners' rules and non-OWNER scopes are excluded.
    val ownerRules = state.snapshot.reminderRules
        .filter { !it.deleted && it.ownerId == state.snapshot.ownerId && it.scope == ReminderScope.OWNER }
    // Remembered with the same keys as the settings, so the same fallback instance is passed on
    // each recomposition until the workspace or owner changes.
    val defaultRule = remember(state.workspaceKey, state.snapshot.ownerId) {
        ReminderRuleRecord(ownerId = state.snapshot.ownerId)
    }
    // The granted flag is ignored. The permission state is re-read from the system instead, and
    // reminders are refreshed so that scheduling follows the new state.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        coordinator.refreshPermissions()
        vm.refreshReminders(state.workspaceKey)
    }
    // The activity result is ignored here too. Coming back from any system settings screen
    // triggers the same re-read and refresh.
    val settingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        coordinator.refreshPermissions()
        vm.refreshReminders(state.workspaceKey)
    }
    // System back goes to home, matching the toolbar button.
    BackHandler { vm.navigate("home") }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    SymbolButton(Symbol.Back, "К профилю") {
                        vm.navigate("home")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            state.error?.let { Information(it, isError = true) }
            if (state.saving) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // With two or more owner rules, no panel is shown rather than one being picked. Zero
            // or one rule falls through to the panel.
            if (ownerRules.size > 1) {
                Information(
                    "Есть несколько общих правил. Сначала разрешите конфликт синхронизации; случайное правило не выбрано.",
                    isError = true,
                )
            } else {
                ReminderSettingsPanel(
                    deviceSettings = settings,
                    permissionStatus = status,
                    rule = ownerRules.singleOrNull() ?: defaultRule,
                    onDeviceSettingsChange = { updated ->
                        if (vm.acceptsWorkspace(state.workspaceKey)) {
                            // The value is stored through the coordinator first, then the local
                            // state is updated, then reminders are refreshed.
                            coordinator.updateDeviceSettings(state.workspaceKey, state.snapshot.ownerId, updated)
                            settings = updated
                            vm.refreshReminders(state.workspaceKey)
                        }
                    },
                    onRuleChange = { updated ->
                        vm.saveThen("reminders", state.workspaceKey) { it.saveReminderRule(updated) }
                    },
                    onRequestPermission = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            settingsLauncher.launch(coordinator.notificationSettingsIntent())
                        }
                    },
                    onOpenExactAlarmSettings = { settingsLauncher.launch(coordinator.exactPermissionIntent()) },
                    onOpenNotificationSettings = { settingsLauncher.launch(coordinator.notificationSettingsIntent()) },
                    onOpenLinkedCase = { vm.navigate("case/$it") },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReminderHearingPage(hearing: HearingRecord, snapshot: AppSnapshot, vm: TalsanorViewModel) {
    // Takes the live case of this owner for the hearing; without one the page shows the missing
    // record instead.
    val case = snapshot.cases.firstOrNull { it.id == hearing.caseId && !it.deleted && it.ownerId == snapshot.ownerId }
        ?: return MissingRecord(vm)
    // Both system back and the toolbar button return to the hearing's case.
    BackHandler { vm.navigate("case/${case.id}") }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    SymbolButton(Symbol.Back, "К делу") { vm.navigate("case/${case.id}") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(case.title, style = MaterialTheme.typography.headlineSmall)
            // A blank case number is skipped rather than shown as an empty line; the court and
            // place below are handled the same way.
            if (case.number.isNotBlank()) {
                Text(case.number, style = MaterialTheme.typography.titleLarge)
            }
            Text(
                displaySchedule(hearing.schedule),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(hearing.status.label)
            if (hearing.court.isNotBlank()) {
                Text(hearing.court)
            }
            if (hearing.place.isNotBlank()) {
                Text(hearing.place)
            }
            Button(onClick = { vm.navigate("case/${case.id}") }, modifier = Modifier.fillMaxWidth()) {
                Text("Открыть дело")
            }
            // The edit route carries both the case id and the hearing id.
            OutlinedButton(onClick = { vm.navigate("hearing-edit/${case.id}/${hearing.id}") }, modifier = Modifier.fillMaxWidth()) {
                Text("Редактировать слушание")
            }
        }
    }
}
