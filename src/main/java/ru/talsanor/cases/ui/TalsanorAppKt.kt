package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.EnforcementPaymentRecord
import ru.talsanor.cases.domain.EnforcementRecord
import ru.talsanor.cases.domain.FieldDefinition
import ru.talsanor.cases.domain.HearingRecord

// Workspace screen: picks the page to show for the current route and state.
// Unknown first route segments fall back to the home page.
@Composable
private fun WorkspaceContent(
    state: ScreenState,
    route: String,
    tab: Int,
    focus: String,
    vm: TalsanorViewModel,
) {
    // The holder is created before any early return, so it is remembered on every pass and keeps
    // the saved page state.
    val saveableState = rememberSaveableStateHolder()
    val snapshot = state.snapshot
    // Login is checked before loading and before the owner check, so the sign-in page can show
    // without local data.
    if (route == "login") {
        LoginPage(
            session = state.session,
            onLogin = remember(vm, state) { { server, email, password, remember -> submitLogin(vm, state, server, email, password, remember) } },
            onHome = remember(vm) { { vm.navigate("home") } },
            onRegister = remember(vm, state) { { registerFromLogin(vm, state) } },
        )
        return
    }
    if (state.loading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // A blank owner means no local data is open. The sign-in button appears only when the bridge
    // is attached.
    if (snapshot.ownerId.isBlank()) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Information(state.error ?: "Не удалось открыть данные на телефоне.", isError = true)
            if (state.bridgeAttached) {
                TextButton(onClick = remember(vm) { { vm.navigate("login") } }) { Text("Войти") }
            }
        }
        return
    }

    // split always returns at least one element, so an empty route gives "" and falls through to
    // home.
    val parts = route.split('/')
    when (parts[0]) {
        "sync" -> SyncPage(state, vm)

        "case" -> {
            // A case opens only when it is not deleted and belongs to the current owner; otherwise
            // the missing-record page is shown. The third segment picks the tab, so "case/7/x" or
            // "case/7" both open tab 0.
            val record = snapshot.cases.firstOrNull { it.id == parts.getOrNull(1) && !it.deleted && it.ownerId == snapshot.ownerId } ?: return MissingRecord(vm)
            // State is keyed by case id, so each case keeps its own scroll and field state and
            // never inherits another case's.
            saveableState.SaveableStateProvider("case-${record.id}") {
                CaseDetail(record, state, vm, tab = parts.getOrNull(2)?.toIntOrNull() ?: 0)
            }
        }

        "case-edit" -> {
            // Without an id, nothing is drawn.
            val id = parts.getOrNull(1) ?: return
            val existing = snapshot.cases.firstOrNull { it.id == id && !it.deleted }
            // Prefills the source link from the latest preview court request for this id that has
            // not been consumed; it stays null when there is none.
            val source = snapshot.courtRequests
                .filter { it.caseId == id && it.kind == "preview" && it.phase != "consumed" }
                .lastOrNull()
                ?.sourceUrl
            // With no live record, a new case is started under this id. After saving, a new case
            // returns home and an existing one reopens its page.
            CaseEditor(
                record = existing ?: CaseRecord(id = id, ownerId = snapshot.ownerId, sourceUrl = source),
                snapshot = snapshot,
                state = state,
                vm = vm,
                onSaved = remember(vm, existing, id) {
                    { vm.navigate(if (existing == null) "home" else "case/$id") }
                },
            )
        }

        "hearing" -> {
            // A hearing opens only when both it and its parent case are live and owned by the
            // current owner.
            val record = snapshot.hearings.firstOrNull {
                it.id == parts.getOrNull(1) && !it.deleted && it.ownerId == snapshot.ownerId &&
                    snapshot.cases.any { item -> item.id == it.caseId && !item.deleted && item.ownerId == snapshot.ownerId }
            } ?: return MissingRecord(vm)
            ReminderHearingPage(record, snapshot, vm)
        }

        "hearing-edit" -> {
            val caseRecord = snapshot.cases.firstOrNull { it.id == parts.getOrNull(1) && !it.deleted }
            val hearingId = parts.getOrNull(2)
            if (caseRecord == null || hearingId == null) return MissingRecord(vm)
            val existing = snapshot.hearings.firstOrNull { it.id == hearingId && !it.deleted }
            HearingEditor(
                record = existing ?: HearingRecord(
                    id = hearingId,
                    ownerId = snapshot.ownerId,
                    caseId = caseRecord.id,
                    court = caseRecord.court,
                    courtInstance = caseRecord.instance,
                ),
                snapshot = snapshot,
                state = state,
                vm = vm,
                onSaved = remember(vm, caseRecord) {
                    { vm.navigate("case/${caseRecord.id}/2") }
                },
            )
        }

        "event-edit" -> {
            val caseRecord = snapshot.cases.firstOrNull { it.id == parts.getOrNull(1) && !it.deleted }
            val eventId = parts.getOrNull(2)
            if (caseRecord == null || eventId == null) return MissingRecord(vm)
            val existing = snapshot.events.firstOrNull { it.id == eventId && !it.deleted }
            EventEditor(
                record = existing ?: CaseEventRecord(id = eventId, ownerId = snapshot.ownerId, caseId = caseRecord.id),
                snapshot = snapshot,
                state = state,
                vm = vm,
                onSaved = remember(vm, caseRecord) {
                    { vm.navigate("case/${caseRecord.id}/3") }
                },
            )
        }

        "enforcement-edit" -> {
            val caseRecord = snapshot.cases.firstOrNull { it.id == parts.getOrNull(1) && !it.deleted }
            val itemId = parts.getOrNull(2)
            if (caseRecord == null || itemId == null) return MissingRecord(vm)
            val existing = snapshot.enforcements.firstOrNull { it.id == itemId && !it.deleted }
            // A fourth segment of "register" sends the user home after saving; otherwise the case
            // page opens.
            val doneRoute = if (parts.getOrNull(3) == "register") "home" else "case/${caseRecord.id}"
            EnforcementEditor(
                record = existing ?: EnforcementRecord(id = itemId, ownerId = snapshot.ownerId, caseId = caseRecord.id),
                snapshot = snapshot,
                saving = state.saving,
                error = state.error,
                onBack = remember(vm, doneRoute) { { vm.navigate(doneRoute) } },
                onSave = remember(vm, doneRoute, state) { { record -> saveEnforcement(vm, doneRoute, state, record) } },
            )
        }

        "payment-edit" -> {
            val enforcement = snapshot.enforcements.firstOrNull { it.id == parts.getOrNull(1) && !it.deleted }
            val paymentId = parts.getOrNull(2)
            if (enforcement == null || paymentId == null) return MissingRecord(vm)
            EnforcementPaymentEditor(
                record = snapshot.enforcementPayments.firstOrNull { it.id == paymentId && !it.deleted }
                    ?: EnforcementPaymentRecord(id = paymentId, ownerId = snapshot.ownerId, caseId = enforcement.caseId, enforcementId = enforcement.id),
                enforcement = enforcement,
                saving = state.saving,
                error = state.error,
                onBack = remember(vm, enforcement) { { vm.navigate("case/${enforcement.caseId}") } },
                onSave = remember(vm, enforcement, state) { { record -> savePayment(vm, enforcement, state, record) } },
            )
        }

        "field-edit" -> {
            val definitionId = parts.getOrNull(1) ?: return
            FieldEditor(
                definition = snapshot.definitions.firstOrNull { it.id == definitionId && !it.deleted }
                    ?: FieldDefinition(id = definitionId, ownerId = snapshot.ownerId, sortOrder = snapshot.definitions.size),
                snapshot = snapshot,
                state = state,
                vm = vm,
                onBack = remember(vm) { { vm.navigate("home") } },
            )
        }

        "guest-import" -> GuestImportPage(state, vm)

        "profile-edit" -> ProfileEditor(
            record = snapshot.profile,
            state = state,
            vm = vm,
            onBack = remember(vm) { { vm.navigate("home") } },
        )

        "reminders" -> ReminderPage(state, vm)

        "notification-unavailable" -> MissingRecord(
            vm = vm,
            message = "Уведомление устарело или относится к другим данным. Откройте нужный аккаунт и проверьте календарь.",
        )

        else -> saveableState.SaveableStateProvider("home") {
            HomePage(
                state = state,
                selectedTab = tab,
                focus = focus,
                viewModel = vm,
            )
        }
    }
}
