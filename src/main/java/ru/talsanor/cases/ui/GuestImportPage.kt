/*
 * Shows phone-local guest cases and lets a signed-in user copy chosen ones into the account. It
 * also offers a one-time sync prompt and a picker that switches between local and account cases.
 * GuestImportPage loads the cases and passes view-model callbacks to GuestImportContent. That
 * composable filters the cases, keeps a selection and confirms it in a dialog before it calls
 * onCopy with the ids, fingerprint and workspace key. Local UI state in both dialogs is remembered
 * under the guestBinding key, so any change of workspace, fingerprint, owner, server or email
 * resets selections, dialogs and submit latches. Callbacks are only fired when the current key
 * still matches.
 */
package ru.talsanor.cases.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Counts both SIGNED_IN and REAUTH_REQUIRED as having an account, so a session that needs
 * re-authentication still sees account-only controls. Every other phase returns false.
 */
private fun hasAccount(session: SessionUiState): Boolean =
    session.phase in setOf(SessionPhase.SIGNED_IN, SessionPhase.REAUTH_REQUIRED)

/**
 * Joins six context values with "|" into one key, with a null ownerId becoming an empty segment.
 * Example: workspace w1, guest workspace w1, fingerprint f9, owner u7, server s, email e gives
 * "w1|w1|f9|u7|s|e". Changing any one value yields a different key, which re-creates every
 * remember block keyed on it.
 */
private fun guestBinding(
    workspaceKey: String,
    info: GuestImportUi,
    session: SessionUiState
) = listOf(
    workspaceKey,
    info.workspaceKey,
    info.sourceFingerprint,
    session.ownerId.orEmpty(),
    session.serverUrl,
    session.email
).joinToString("|")

/**
 * Binds the screen state and view model to the stateless content. Back goes to the "home" route,
 * and login goes to the "login" route.
 */
@Composable
fun GuestImportPage(state: ScreenState, vm: TalsanorViewModel) {
    // Keyed on the workspace key, so the guest list reloads on first composition and again only
    // when the workspace changes, not on every recomposition.
    LaunchedEffect(state.workspaceKey) { vm.refreshGuestCases(state.workspaceKey) }
    GuestImportContent(
        info = state.guestImport,
        session = state.session,
        workspaceKey = state.workspaceKey,
        onBack = { vm.navigate("home") },
        onRefresh = { vm.refreshGuestCases(state.workspaceKey) },
        onLogin = { vm.navigate("login") },
        onCopy = { ids, fingerprint, key -> vm.copyGuestCases(ids, fingerprint, key) }
    )
}

/**
 * The caller owns all data. Only selection, the pending confirmation and the submit latch live
 * here. Copying needs an account, guest data that matches this workspace with a non-blank
 * fingerprint, a ready and idle import, an idle session and no copy already in flight.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuestImportContent(
    info: GuestImportUi,
    session: SessionUiState,
    workspaceKey: String,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onLogin: () -> Unit,
    onCopy: (Set<String>, String, String) -> Unit
) {
    // Recomputed on every recomposition. When it differs from the previous value, the keyed
    // remember and rememberSaveable blocks below start fresh.
    val stateBinding = guestBinding(workspaceKey, info, session)
    // The selection survives recreation; selection, dialog and submit latch are reset
    // whenever the import context changes.
    var selected by rememberSaveable(stateBinding) { mutableStateOf(emptyList<String>()) }
    // Uses plain remember, so an open confirmation is lost on configuration change while the
    // selection is restored. It holds a frozen copy of the ids and context chosen when the dialog
    // opened.
    var confirmation by remember(stateBinding) { mutableStateOf<GuestCopyChoice?>(null) }
    // Blocks repeated submissions until the copy result arrives.
    var copySubmitted by remember(stateBinding) { mutableStateOf(false) }
    // The guest data must belong to the current workspace and carry a fingerprint. Otherwise no
    // cases are shown at all, so a list loaded for another workspace is never displayed or copied.
    val canonicalGuest = workspaceKey == info.workspaceKey &&
        info.sourceFingerprint.isNotBlank()
    val visibleCases = if (canonicalGuest) info.cases else emptyList()
    // Includes cases with a problem. These still count as pending on the phone for the empty-state
    // and select-buttons logic below.
    val samePhoneCases = visibleCases.filterNot(GuestCaseUi::alreadyAdded)
    // Only cases that are neither added nor flagged with a problem can be selected or copied.
    val samePhoneIds = samePhoneCases.filter { it.problem == null }.map(GuestCaseUi::id).toSet()
    // Intersects the stored selection with the eligible ids, in list order, so stale ids drop out
    // of counts and copies. Example: selected [a, b] where b is now alreadyAdded gives only case
    // a.
    val selectedCases = visibleCases.filter { it.id in selected && it.id in samePhoneIds }
    // Shared gate for the copy button, the select buttons, each row's checkbox and the dialog's
    // confirm button.
    val canCopy = hasAccount(session) && canonicalGuest &&
        info.ready && !info.loading && !info.busy && !session.busy && !copySubmitted
    // These three wrappers let the dialog's confirm lambda read the values current at click time,
    // not the ones captured when that lambda was created.
    val latestStateBinding by rememberUpdatedState(stateBinding)
    val latestCanCopy by rememberUpdatedState(canCopy)
    val latestSamePhoneIds by rememberUpdatedState(samePhoneIds)
    // Snapshot of the message when the current binding began. A later, different message is
    // treated as the end of the copy attempt.
    val baselineCopyMessage = remember(stateBinding) { info.message }
    // Release the submit latch once the copy ended with an error or a new message,
    // or once none of the selected cases is pending any more.
    LaunchedEffect(info.busy, info.error, info.message, samePhoneIds) {
        if (copySubmitted && !info.busy) {
            val copyFailed = info.error != null || info.message != baselineCopyMessage
            // A successful copy marks the cases alreadyAdded, so none of the selected ids remain
            // eligible and the latch opens. all() is also true when no eligible ids are left.
            if (copyFailed || samePhoneIds.all { it !in selected }) {
                copySubmitted = false
            }
        }
    }
    // The system back gesture triggers the same callback as the toolbar back button.
    BackHandler(onBack = onBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Гостевые дела в аккаунте") },
                navigationIcon = {
                    SymbolButton(Symbol.Back, "Назад", onBack)
                }
            )
        },
        bottomBar = {
            Surface(shadowElevation = 3.dp) {
                // Fixed footer that stays above the navigation bar and shows the totals and the
                // copy action regardless of list scroll.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // All totals sum only eligible selected cases. Example: two cases with 3 and 2
                    // hearings show 5 hearings.
                    val totalHearings = selectedCases.sumOf { it.hearings }
                    val totalEvents = selectedCases.sumOf { it.events }
                    val totalEnforcements = selectedCases.sumOf { it.enforcements }
                    val totalPayments = selectedCases.sumOf { it.payments }
                    Text(
                        "Выбрано дел: ${selectedCases.size} · заседаний: $totalHearings · событий: $totalEvents" +
                            " · производств: $totalEnforcements · выплат: $totalPayments",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.testTag("guest_selected_counts")
                    )
                    // onClick repeats the enabled condition, so a click that arrives after the
                    // state has changed does nothing.
                    Button(
                        onClick = {
                            if (canCopy && selectedCases.isNotEmpty()) {
                                // Freezes the binding, ids, fingerprint and workspace key into the
                                // confirmation. The later copy then uses exactly what was shown
                                // when the dialog opened.
                                selectedCases.map(GuestCaseUi::id).toSet()
                                    .let { ids ->
                                        confirmation = GuestCopyChoice(
                                            stateBinding,
                                            ids,
                                            info.sourceFingerprint,
                                            workspaceKey
                                        )
                                    }
                            }
                        },
                        enabled = canCopy && selectedCases.isNotEmpty(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("guest_copy_selected")
                    ) { Text(if (info.busy || copySubmitted) "Добавляем в аккаунт…" else "Добавить выбранные в аккаунт") }
                }
            }
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopCenter
        ) {
            // Width is capped at 840dp, and the surrounding Box centres the list on wide screens.
            LazyColumn(
                modifier = Modifier
                    .widthIn(max = 840.dp)
                    .fillMaxSize()
                    .testTag("guest_import_list"),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    Text(
                        "Скопируйте нужные дела из этого телефона в вашу учетную запись. Дела из других гостевых контекстов не смешиваются.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // The target email is shown only when a session has an account, matching the one
                // the copy would go to.
                if (hasAccount(session)) {
                    item {
                        Text("Целевой аккаунт", style = MaterialTheme.typography.labelMedium)
                        Text(session.email, modifier = Modifier.testTag("guest_target_email"), style = MaterialTheme.typography.bodyLarge)
                    }
                }
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text("Состав проверяется с телефона", style = MaterialTheme.typography.bodySmall)
                            Text("Сервер уточнит решение при копировании", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                        // A static mark with its own spoken label. It does not depend on any
                        // state.
                        Text(
                            "✓",
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.semantics {
                                contentDescription = "Состав проверен с телефона"
                            }
                        )
                    }
                }
                // Without an account, the screen shows a login prompt instead of enabling copying.
                // The login button is disabled while the session is busy.
                if (!hasAccount(session)) {
                    item {
                        Information(
                            "Для добавления в веб-кабинет войдите в аккаунт. Локальные дела продолжат работать без входа."
                        )
                        TextButton(
                            onClick = onLogin,
                            modifier = Modifier.testTag("guest_import_login"),
                            enabled = !session.busy
                        ) { Text("Войти в аккаунт") }
                    }
                }
                // Error and message come straight from the import state, and both can appear at
                // once.
                if (info.error != null) item { Information(info.error, true) }
                if (info.message != null) item { Information(info.message) }
                // Also shows the spinner when an account exists but the guest data does not yet
                // match this workspace, since that data is still awaited.
                if (info.loading || (!canonicalGuest && hasAccount(session))) item { Loading("Проверяем состав на телефоне…") }
                // Loading has finished without producing ready data, so a failure text replaces
                // the list.
                if (hasAccount(session) && canonicalGuest && !info.ready && !info.loading) {
                    item {
                        Text("Не удалось проверить состав на телефоне.")
                    }
                }
                // Shown when the matching guest context holds no cases at all.
                if (info.ready && canonicalGuest && info.cases.isEmpty()) {
                    item { Text("в этом контексте нет дел для переноса.") }
                }
                // Shown when every case is already added. If only cases with problems remain,
                // neither empty text shows and those rows appear disabled.
                if (info.ready && canonicalGuest && info.cases.isNotEmpty() && samePhoneCases.isEmpty()) {
                    item { Text("все дела уже добавлены в аккаунт.") }
                }
                // The buttons appear whenever any non-added case exists, but they are enabled only
                // while copying is allowed.
                if (samePhoneCases.isNotEmpty()) {
                    item {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Replaces the selection with every eligible id, discarding any stale
                            // ids that were stored.
                            TextButton(
                                onClick = { selected = samePhoneIds.toList() },
                                enabled = canCopy && samePhoneIds.isNotEmpty(),
                                modifier = Modifier.testTag("guest_select_all")
                            ) { Text("Отметить доступные") }
                            // Enabled only when at least one eligible case is selected, ignoring
                            // stale ids.
                            TextButton(
                                onClick = { selected = emptyList() },
                                enabled = canCopy && selectedCases.isNotEmpty(),
                                modifier = Modifier.testTag("guest_clear_selection")
                            ) { Text("Снять все") }
                        }
                    }
                }
                // Rows are keyed by case id, so ids must be unique within the list. Each row keeps
                // its identity across refreshes and reordering.
                items(visibleCases, key = { it.id }) { item ->
                    // Cases already added or with a problem stay listed but cannot be selected.
                    val availableOnPhone = !item.alreadyAdded && item.problem == null
                    // The same status text feeds both the spoken label and the visible detail
                    // line.
                    val status = guestCaseStatus(item)
                    val canSelect = canCopy && availableOnPhone
                    val ariaLabel = "Дело ${item.title}. $status"
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(
                                enabled = canSelect,
                                role = Role.Checkbox,
                                onClickLabel = "${if (item.id in selected) "Снять выбор" else "Выбрать"} дело ${item.title}"
                            ) {
                                // add returns false when the id is already present, which turns
                                // the call into a removal. Example: [a, b] clicking b gives [a],
                                // and clicking c gives [a, b, c] in set order.
                                selected = selected.toMutableSet().apply { if (!add(item.id)) remove(item.id) }.toList()
                            }
                            .padding(12.dp)
                            .alpha(if (canSelect) 1f else 0.62f)
                            .semantics(mergeDescendants = true) {
                                contentDescription = ariaLabel
                                if (!canSelect) disabled()
                            }
                            .testTag("guest_case_${item.id}"),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The row handles toggling; the checkbox only mirrors the state.
                        Checkbox(
                            checked = item.id in selected,
                            onCheckedChange = null,
                            enabled = canSelect,
                            modifier = Modifier
                                .alpha(if (canSelect) 1f else 0.62f)
                                .testTag("guest_check_${item.id}")
                        )
                        // Titles longer than two lines are cut with an ellipsis, and disabled rows
                        // are dimmed.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                item.title,
                                modifier = Modifier.alpha(if (canSelect) 1f else 0.72f),
                                style = MaterialTheme.typography.bodyLarge,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                "$status · заседаний: ${item.hearings} · событий: ${item.events}" +
                                    " · производств: ${item.enforcements} · выплат: ${item.payments}",
                                color = if (canSelect) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                // Refresh stays blocked while a copy is pending, so the list cannot be reloaded
                // under an in-flight submission.
                item {
                    TextButton(
                        onClick = onRefresh,
                        enabled = !info.busy && !session.busy && !copySubmitted,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("guest_refresh_list")
                    ) { Text("Обновить список") }
                }
            }
        }
    }

    // The dialog renders only while the stored choice matches the current binding. Its counts come
    // from the live selection. Confirm checks the binding, canCopy, a non-empty id set and that
    // every frozen id is still eligible before it clears the dialog, sets the latch and calls
    // onCopy.
    confirmation?.takeIf { it.binding == stateBinding }?.let { selection ->
        AlertDialog(
            onDismissRequest = { confirmation = null },
            title = { Text("Добавить копии в веб-кабинет?") },
            text = {
                Column(
                    // The summary scrolls so the dialog buttons stay reachable.
                    modifier = Modifier
                        .heightIn(max = 240.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Names the account email that would receive the copies.
                    Text(session.email, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "Дел: ${selectedCases.size}; заседаний: ${selectedCases.sumOf { it.hearings }}; событий: ${selectedCases.sumOf { it.events }}; производств: ${selectedCases.sumOf { it.enforcements }}; выплат: ${selectedCases.sumOf { it.payments }}.",
                    )
                    Text(
                        "Копии появятся в веб-кабинете после отправки. Оригиналы останутся на телефоне. После добавления будут показаны дела аккаунта."
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val active = confirmation ?: return@TextButton
                        if (active.binding != latestStateBinding ||
                            !latestCanCopy ||
                            active.ids.isEmpty() ||
                            active.ids.any { it !in latestSamePhoneIds }
                        ) return@TextButton
                        confirmation = null
                        copySubmitted = true
                        onCopy(active.ids, active.fingerprint, active.workspaceKey)
                    },
                    enabled = canCopy,
                    modifier = Modifier.testTag("guest_copy_confirm")
                ) { Text("Добавить") }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmation = null },
                    modifier = Modifier.testTag("guest_copy_cancel")
                ) { Text("Отмена") }
            }
        )
    }
}

/**
 * One-shot dialog that appears only when the import state requests a prompt and every readiness
 * condition holds. Sync, keep local, choose and dismiss each set the submitted latch and hand the
 * workspace key to the caller.
 */
@Composable
fun GlobalGuestSyncPrompt(
    state: ScreenState,
    onCopy: (Set<String>, String, String) -> Unit,
    onKeepLocal: (String) -> Unit,
    onChoose: (String) -> Unit,
    onDismiss: (String) -> Unit
) {
    val info = state.guestImport
    val session = state.session
    // Same key as the import screen. A new key also clears the submitted latch.
    val binding = guestBinding(state.workspaceKey, info, session)
    val latestBinding by rememberUpdatedState(binding)
    // Once any action fires, the dialog hides until the binding changes, which blocks double
    // submission.
    var submitted by remember(binding) { mutableStateOf(false) }
    // Includes cases with problems, which decide below whether syncing copies directly or routes
    // to manual choice.
    val localCases = info.cases.filter { !it.alreadyAdded }
    // All conditions must hold, including at least one non-added case. Otherwise nothing is
    // composed.
    val canAct = info.prompt && info.ready && info.workspaceKey == state.workspaceKey &&
        info.sourceFingerprint.isNotBlank() && !info.loading && !info.busy &&
        !session.busy && !state.loading && hasAccount(session) &&
        localCases.isNotEmpty() && !submitted
    val latestCanAct by rememberUpdatedState(canAct)
    // An early return removes the dialog entirely instead of showing it disabled.
    if (!canAct) return
    AlertDialog(
        onDismissRequest = {
            // A dismissal from a prompt whose import context has changed is ignored.
            if (binding == latestBinding) {
                // Dismissal is latched just like the buttons, so the prompt does not reappear for
                // this binding.
                submitted = true
                onDismiss(state.workspaceKey)
            }
        },
        title = { Text("Найдены гостевые дела на телефоне") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 240.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(session.email, style = MaterialTheme.typography.bodyLarge)
                // Only hearings and events are summed here, unlike the import screen's totals.
                Text(
                    "На телефоне есть локальные дела: ${localCases.size}. Заседаний: ${localCases.sumOf { it.hearings }}, других событий: ${localCases.sumOf { it.events }}.",
                )
                Text("Синхронизировать их с веб-кабинетом? Оригиналы останутся на телефоне. До вашего выбора локальные дела не отправляются в аккаунт. После добавления правки локальных оригиналов не отправляются автоматически.")
            }
        },
        confirmButton = {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Each button rechecks the binding, the latest canAct value and the latch, so
                // stale or repeated clicks do nothing.
                Button(
                    onClick = {
                        if (binding == latestBinding && latestCanAct && !submitted) {
                            submitted = true
                            // If any local case has a problem, nothing is copied and the user is
                            // sent to the manual choice instead. Example: three local cases with
                            // one flagged calls onChoose.
                            if (localCases.any { it.problem != null }) {
                                onChoose(state.workspaceKey)
                            } else {
                                // Copies every non-added local case in one call, with the prompt's
                                // fingerprint and workspace key.
                                onCopy(localCases.map(GuestCaseUi::id).toSet(), info.sourceFingerprint, state.workspaceKey)
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("guest_prompt_sync")
                ) { Text(if (localCases.any { it.problem != null }) "Проверить перед синхронизацией" else "Синхронизировать") }
                OutlinedButton(
                    onClick = {
                        if (binding == latestBinding && latestCanAct && !submitted) {
                            submitted = true
                            // Keeping local only reports the workspace key. No case ids are sent.
                            onKeepLocal(state.workspaceKey)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("guest_prompt_keep_local")
                ) { Text("Сохранить только локально") }
                TextButton(
                    onClick = {
                        if (binding == latestBinding && latestCanAct && !submitted) {
                            submitted = true
                            // Manual choice uses the same callback as the problem case of the sync
                            // button.
                            onChoose(state.workspaceKey)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("guest_prompt_choose")
                ) { Text("Выбрать вручную") }
            }
        }
    )
}

/**
 * Two radio rows switch between phone cases and account cases. Choosing the account side without
 * an account asks for login instead.
 */
@Composable
fun DataSourcePicker(
    session: SessionUiState,
    busy: Boolean,
    onSelect: (Boolean) -> Unit,
    onLogin: () -> Unit
) {
    // Local mode is on for a guest session or when the user chose to view local cases. The other
    // row is selected otherwise.
    val localMode = session.phase == SessionPhase.GUEST || session.viewingLocal
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("data_source_picker"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SectionTitle("Какие дела показывать")
        Text(
            "Локальные оригиналы и их копии в аккаунте хранятся отдельно. Для обмена с веб-кабинетом редактируйте дела в режиме «В аккаунте».",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Each pair is whether the row means local cases, together with its label.
        listOf(true to "На телефоне", false to "В аккаунте").forEach { (local, label) ->
            val selectedHere = localMode == local
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = if (selectedHere) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = selectedHere,
                            enabled = !busy && !session.busy,
                            role = Role.RadioButton
                        ) {
                            // Without an account, tapping the account row triggers login. Tapping
                            // the row that is already selected does nothing.
                            if (!local && !hasAccount(session)) onLogin() else if (!selectedHere) onSelect(local)
                        }
                        .padding(12.dp)
                        .testTag(if (local) "source_local" else "source_account"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The row owns the click, so the radio button only mirrors selection and
                    // shares the row's enabled state.
                    RadioButton(selected = selectedHere, onClick = null, enabled = !busy && !session.busy)
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(label, style = MaterialTheme.typography.bodyLarge)
                        Text(
                            when {
                                local -> "Локальные дела этого телефона"
                                // The account row shows the signed-in email, or a login hint when
                                // there is no account.
                                hasAccount(session) -> session.email
                                else -> "Войти и открыть дела веб-кабинета"
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}
