package ru.talsanor.cases.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.talsanor.cases.R
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.EnforcementPaymentRecord
import ru.talsanor.cases.domain.EnforcementRecord
import ru.talsanor.cases.domain.FieldDefinition
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.WorkStatus
import ru.talsanor.cases.domain.matchingCases
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.reminders.ReminderCoordinator

// Workspace tabs, each with a title, a route name and an optional symbol.
private val workspaceTabs = listOf(
    Triple("Календарь", "calendar", Symbol.Calendar),
    Triple("Дела", "cases", Symbol.Cases),
    Triple("Поля", "fields", Symbol.Fields),
    Triple("Профиль", "profile", Symbol.Profile),
    Triple("Изменения", "changes", null),
    Triple("Исполнение", "enforcement", Symbol.Fields),
)

// Creates the view model, collects its state flows, starts the connection and notification
// effects, and lays out the workspace or the loading indicator.
@Composable
fun TalsanorApp(
    vm: TalsanorViewModel = viewModel(),
    connectionBridge: ConnectionBridge? = null,
    notificationIntent: Intent? = null,
    onNotificationConsumed: () -> Unit = {},
) {
    val state by vm.state.collectAsStateWithLifecycle()
    val route by vm.route.collectAsStateWithLifecycle()
    val tab by vm.tab.collectAsStateWithLifecycle()
    val focusDate by vm.focusDate.collectAsStateWithLifecycle()

    // Keyed on the bridge instance, so a new bridge connects again; null does nothing.
    LaunchedEffect(connectionBridge) {
        connectionBridge?.let(vm::connect)
    }

    val context = LocalContext.current
    LaunchedEffect(notificationIntent, state.loading, state.workspaceKey, state.snapshot.ownerId) {
        val intent = notificationIntent ?: return@LaunchedEffect
        // Until loading ends, an owner is known and any bridge is attached, this returns without
        // calling onNotificationConsumed, so the intent stays pending and is retried when a key
        // changes.
        if (state.loading || state.snapshot.ownerId.isBlank() || (connectionBridge != null && !state.bridgeAttached)) return@LaunchedEffect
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
        onNotificationConsumed()
    }

    if (connectionBridge != null && !state.bridgeAttached) {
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
                onCopy = { selected, fingerprint, key -> vm.copyGuestCases(selected, fingerprint, key) },
                onKeepLocal = { key ->
                    vm.dismissGuestPrompt(key)
                    vm.selectDataSource(true, key)
                },
                onChoose = { key ->
                    vm.dismissGuestPrompt(key)
                    vm.navigate("guest-import")
                },
                onDismiss = { key -> vm.dismissGuestPrompt(key) },
            )
        }
    }
}

// Shown when the requested record is missing; back and the button both return home.
@Composable
internal fun MissingRecord(
    vm: TalsanorViewModel,
    message: String = "Запись не найдена или удалена."
) {
    // While this screen is composed, system back is consumed here instead of going to the
    // activity's default handling.
    BackHandler { vm.navigate("home") }
    // Insets for system bars and cutouts apply first, so the 24dp padding sits inside the safe
    // area.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text(message)
        TextButton(onClick = { vm.navigate("home") }) { Text("На главную") }
    }
}

// Workspace screen: picks the page to show for the current route and state.
// Unknown first route segments fall back to the home page.
@Composable
private fun WorkspaceContent(
    state: ScreenState,
    route: String,
    tab: Int,
    focus: String?,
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
            onBack = remember(vm) { { vm.navigate("home") } },
            onGuest = remember(vm, state) { { useGuestFromLogin(vm, state) } },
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
            // the missing-record page is shown. The third segment names the section to open, so
            // "case/7/enforcements" opens the enforcement section and "case/7" opens none.
            val record = snapshot.cases.firstOrNull { it.id == parts.getOrNull(1) && !it.deleted && it.ownerId == snapshot.ownerId } ?: return MissingRecord(vm)
            // State is keyed by case id, so each case keeps its own scroll and field state and
            // never inherits another case's.
            saveableState.SaveableStateProvider("case-${record.id}") {
                CaseDetails(record, state, vm, initialSection = parts.getOrNull(2))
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
            // With no live record, a new case is started under this id. Leaving the editor, a new
            // case returns home and an existing one reopens its page.
            CaseEditor(
                record = existing ?: CaseRecord(id = id, ownerId = snapshot.ownerId, sourceUrl = source),
                snapshot = snapshot,
                state = state,
                vm = vm,
                onBack = remember(vm, existing, id) {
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
                    instance = caseRecord.instance,
                ),
                snapshot = snapshot,
                state = state,
                vm = vm,
                onBack = remember(vm, caseRecord) {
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
                onBack = remember(vm, caseRecord) {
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
                record = snapshot.definitions.firstOrNull { it.id == definitionId && !it.deleted }
                    ?: FieldDefinition(id = definitionId, ownerId = snapshot.ownerId, order = snapshot.definitions.size),
                snapshot = snapshot,
                state = state,
                vm = vm,
                onBack = remember(vm) { { vm.navigate("home") } },
            )
        }

        "guest-import" -> GuestImportPage(state, vm)

        "profile-edit" -> ProfileEditor(
            profile = snapshot.profile,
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
                tab = tab,
                focusDate = focus,
                vm = vm,
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomePage(
    state: ScreenState,
    tab: Int,
    focusDate: String?,
    vm: TalsanorViewModel,
) {
    // Back on the custom-fields page returns to the profile tab, matching the toolbar back arrow,
    // instead of leaving the screen.
    if (tab == 2) BackHandler { vm.chooseTab(3) }
    // The search text lives here rather than in CasesPage so the calendar search can set it too.
    // It also survives tab switches and recreation.
    val queryState = rememberSaveable { mutableStateOf("") }
    val addMenu = rememberSaveable { mutableStateOf(false) }
    val pickKind = rememberSaveable { mutableStateOf<String?>(null) }
    val snapshot = state.snapshot
    val holder = rememberSaveableStateHolder()
    Scaffold(
        modifier = Modifier.imePadding(),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (tab) {
                            // These titles override the tab names. Any other tab must be a valid
                            // index into workspaceTabs.
                            1 -> "Мои дела"
                            2 -> "Дополнительные поля"
                            4 -> "Изменения"
                            5 -> "Исполнение"
                            else -> workspaceTabs[tab].first
                        },
                        fontWeight = FontWeight.SemiBold
                    )
                },
                navigationIcon = {
                    if (tab == 2) SymbolButton(Symbol.Back, "К профилю") { vm.chooseTab(3) }
                }
            )
        },
        floatingActionButton = { homePageFab(tab, addMenu, vm) },
        bottomBar = {
            WorkspaceNavigation(tab, pendingReviewCount(state.sync)) { vm.chooseTab(it) }
        }
    ) { pad ->
        Crossfade(targetState = tab, label = "home-page") { page ->
            // Each page keeps its own saveable state while switching tabs.
            homePageContent(holder, page, snapshot, queryState, vm, focusDate, state, pickKind, pad)
        }
    }
    HomePageDialogs(vm, snapshot, addMenu, pickKind)
}

// Floating add button of the home screen; shown only on the calendar, cases and fields tabs.
@Composable
private fun homePageFab(tab: Int, addMenu: MutableState<Boolean>, vm: TalsanorViewModel) {
    when (tab) {
        0, 1, 2 -> {
            // Keyed on every captured value so the click lambda stays the same object across
            // recompositions. The else branch cannot run because the outer when admits only 0 to
            // 2.
            val open: () -> Unit = remember(tab, addMenu, vm) { { when (tab) {
                    0 -> addMenu.value = true
                    // newId() runs on each click, so every tap opens an editor for a fresh id.
                    1 -> vm.navigate("case-edit/${newId()}")
                    2 -> vm.navigate("field-edit/${newId()}")
                    else -> {}
                } } }
            val addDescription = when (tab) { 0 -> "Добавить дело или событие"; 1 -> "Добавить дело"; else -> "Добавить поле" }
            // Keying on tab alone is enough because addDescription depends only on tab.
            val addSemantics: SemanticsPropertyReceiver.() -> Unit = remember(tab) { { contentDescription = addDescription } }
            FloatingActionButton(
                onClick = open,
                modifier = Modifier.testTag("add").semantics(properties = addSemantics),
                shape = RoundedCornerShape(14.dp)
            ) { Icon(Icons.Filled.Add, null) }
        }
        else -> {}
    }
}

// Content of the selected home tab; each tab keeps its own saveable state.
@Composable
private fun homePageContent(
    holder: SaveableStateHolder,
    tab: Int,
    snapshot: AppSnapshot,
    queryState: MutableState<String>,
    vm: TalsanorViewModel,
    focusDate: String?,
    state: ScreenState,
    pickKindState: MutableState<String?>,
    padding: PaddingValues
) {
    Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
        // The key holds each tab's rememberSaveable state apart, so returning to a tab restores
        // it. Changing the key format drops what was saved.
        holder.SaveableStateProvider("tab-${tab}") {
            when (tab) {
                0 -> {
                    // Calendar and cases read and write the same queryState, so a search typed on
                    // one tab also shows on the other.
                    val query = queryState.value
                    CalendarPage(snapshot, query, remember(queryState) { { value: String -> queryState.value = value } }, vm, focusDate, state, remember(vm) { { vm.navigate("case-edit/${newId()}") } })
                }
                1 -> {
                    val query = queryState.value
                    CasesPage(state, query, remember(queryState) { { value: String -> queryState.value = value } }, vm)
                }
                2 -> FieldsPage(snapshot, vm, state)
                3 -> ProfilePage(state, vm)
                4 -> SyncPage(state, vm, true)
                // Adding from the register only sets the pending kind to "enforcement".
                5 -> EnforcementRegister(snapshot, remember(vm) { { id: String -> vm.navigate("case/$id/enforcements") } }, remember(vm) { { rec: EnforcementRecord -> vm.navigate("enforcement-edit/${rec.caseId}/${rec.id}/register") } }, remember(pickKindState) { { pickKindState.value = "enforcement" } })
            }
        }
    }
}

// The home add menu (opened by the calendar FAB) and the case picker (opened by the menu or the
// enforcement register).
@Composable
private fun HomePageDialogs(
    vm: TalsanorViewModel,
    snapshot: AppSnapshot,
    addMenuState: MutableState<Boolean>,
    pickKindState: MutableState<String?>,
) {
    var addMenu by addMenuState
    // Kind of entry ("hearing", "event" or "enforcement") waiting for the user to pick its case
    var pickKind by pickKindState
    if (addMenu) {
        AlertDialog(
            onDismissRequest = { addMenu = false },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // newId() runs on every tap, so each new case opens under its own route.
                    TextButton(
                        onClick = {
                            addMenu = false
                            vm.navigate("case-edit/" + newId())
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Новое дело")
                    }
                    // Hearings and events need an existing case to attach to
                    if (snapshot.cases.any { !it.deleted }) {
                        // Each choice closes this menu before setting pickKind, so only one dialog
                        // is open at a time.
                        TextButton(
                            onClick = {
                                addMenu = false
                                pickKind = "hearing"
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Судебное заседание")
                        }
                        TextButton(
                            onClick = {
                                addMenu = false
                                pickKind = "event"
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("другое")
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { addMenu = false }) {
                    Text("Отмена")
                }
            }
        )
    }
    if (pickKind != null) {
        // The list is capped at 440dp high, so a long case list scrolls inside the dialog.
        AlertDialog(
            onDismissRequest = { pickKind = null },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 440.dp)) {
                    // Only non-deleted cases are listed, the same filter that decides whether the
                    // hearing and event buttons appear. Rows are keyed by case id so they keep
                    // their identity when the list changes. The tap handler reads pickKind into a
                    // local before clearing it, so the route is built from the chosen kind, e.g.
                    // "hearing-edit/<case id>/<new id>". An enforcement record added from the
                    // register carries "/register", so saving it returns home.
                    items(snapshot.cases.filter { !it.deleted }, key = { it.id }) { case ->
                        TextButton(
                            onClick = {
                                val kind = pickKind
                                pickKind = null
                                vm.navigate("$kind-edit/${case.id}/${newId()}" + if (kind == "enforcement") "/register" else "")
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(case.title)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { pickKind = null }) {
                    Text("Отмена")
                }
            }
        )
    }
}

// The workspace navigation bar: tab items with their labels, change badge and
// symbols. Narrow screens with enlarged fonts get short labels and other weights.
@Composable
private fun WorkspaceNavigation(tab: Int, changes: Int, onSelect: (Int) -> Unit) {
    BoxWithConstraints {
        // Compact mode needs both conditions: a narrow screen at normal font size, or large fonts
        // on a wide screen, keep full labels and normal weights.
        val compact = maxWidth < 360.dp && LocalDensity.current.fontScale > 1.1f
        NavigationBar {
            Row(Modifier.fillMaxWidth()) {
                // Tabs in display order; tab 3 also stays selected while tab 2 is open.
                for (index in listOf(0, 1, 5, 4, 3)) {
                    val (title, key, symbol) = workspaceTabs[index]
                    // Only tabs 0 and 5 get shortened labels. Other titles fit, or wrap onto the
                    // second allowed line.
                    val label = if (compact) {
                        when (index) {
                            0 -> "Даты"
                            5 -> "Исполн."
                            else -> title
                        }
                    } else {
                        title
                    }
                    // Weights are relative shares of the bar. In compact mode, in display order
                    // 27, 24, 42, 51, 40 sum to 184, so tab 4 gets 51/184, about 28% of the width.
                    val weight = if (compact) {
                        when (index) {
                            0 -> 27f
                            1 -> 24f
                            4 -> 51f
                            5 -> 42f
                            else -> 40f
                        }
                    } else {
                        when (index) {
                            0 -> 39f
                            1 -> 24f
                            4 -> 42f
                            5 -> 43f
                            else -> 31f
                        }
                    }
                    // This Row takes the weight in the bar's Row and supplies the RowScope that
                    // NavigationBarItem requires.
                    Row(Modifier.weight(weight)) {
                        NavigationBarItem(
                            selected = tab == index || index == 3 && tab == 2,
                            onClick = { onSelect(index) },
                            icon = {
                                BadgedBox(
                                    badge = {
                                        if (index == 4 && changes > 0) {
                                            // The badge shows only on tab 4 and only for a
                                            // positive count. Counts above 99 are capped in the
                                            // text, so 150 shows as "99+".
                                            Badge {
                                                Text(
                                                    if (changes > 99) "99+" else changes.toString(),
                                                    modifier = Modifier.testTag("changes_count")
                                                )
                                            }
                                        }
                                    }
                                ) {
                                    if (symbol != null) {
                                        AppSymbol(symbol)
                                    } else {
                                        // A tab with no symbol gets a 24dp outlined box with "!"
                                        // so the icon slot stays filled.
                                        Box(
                                            Modifier
                                                .size(24.dp)
                                                .border(1.8.dp, LocalContentColor.current, RoundedCornerShape(6.dp)),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text("!", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                        }
                                    }
                                }
                            },
                            modifier = Modifier
                                .testTag("tab_$key")
                                .semantics {
                                    // The spoken description for tab 4 carries the exact count,
                                    // even when the badge shows "99+". Other tabs use the full
                                    // title, even when compact mode shortens the visible label.
                                    contentDescription =
                                        if (index == 4) "Изменения. Требуют проверки: $changes" else title
                                },
                            label = {
                                Text(
                                    label,
                                    modifier = Modifier.fillMaxWidth().testTag("tab_label_$key"),
                                    textAlign = TextAlign.Center,
                                    maxLines = 2,
                                    style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 0.sp)
                                )
                            }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CasesPage(
    state: ScreenState,
    query: String,
    onQuery: (String) -> Unit,
    vm: TalsanorViewModel,
) {
    // Read once so the search and the page items use the same snapshot.
    val snapshot = state.snapshot
    // rememberSaveable keeps the chosen filter across configuration changes and restored state, so
    // a new page starts on "active".
    val filterState = rememberSaveable { mutableStateOf("active") }
    var filter by filterState
    // "active" keeps unfinished cases, "archive" keeps completed ones, any other value keeps all
    val items = snapshot.matchingCases(query).filter {
        when (filter) {
            "active" -> it.workStatus != WorkStatus.COMPLETED
            "archive" -> it.workStatus == WorkStatus.COMPLETED
            else -> true
        }
    }
    LazyColumn(
        modifier = Modifier.widthIn(max = 840.dp).fillMaxSize().testTag("cases_list"),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The filter state lets the page items switch the filter, and each change recomposes this
        // page and filters the list again.
        casesPageContent(state, vm, filterState, snapshot, items, query, onQuery)
    }
}

// Cases list content: the sync banner, search box, court drafts, filter chips, the count label,
// the empty-state message and the case items.
private fun LazyListScope.casesPageContent(
    state: ScreenState,
    vm: TalsanorViewModel,
    filterState: MutableState<String>,
    snapshot: AppSnapshot,
    records: List<CaseRecord>,
    query: String,
    onQuery: (String) -> Unit,
) {
    // The sync banner appears only while the bridge is attached.
    if (state.bridgeAttached) item { SyncStatusBanner(state, vm) }
    item { SearchBox(query = query, onChange = onQuery) }
    // Court previews not yet turned into a case, consumed by a request or recorded in history.
    val visibleDrafts = state.sync.courtPreviews.filterKeys { id ->
        snapshot.cases.none { it.id == id } &&
            snapshot.courtRequests.none { it.caseId == id && it.kind == "preview" && it.phase == "consumed" } &&
            snapshot.history.none { it.entityKind == "case" && it.entityId == id }
    }
    // The "court-draft-" prefix keeps these keys apart from the case items below, which are keyed
    // by the bare record id; keys in one lazy list must be unique.
    items(visibleDrafts.entries.toList(), key = { "court-draft-${it.key}" }) { (id, preview) ->
        Card(Modifier.fillMaxWidth()) { ResumeCourtCard(preview, vm, id) }
    }
    item {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("active" to "В работе", "archive" to "Архив", "all" to "Все").forEach { (value, label) ->
                FilterChip(selected = filterState.value == value, onClick = { filterState.value = value }, label = { Text(label) })
            }
        }
    }
    item { Text("Дел: ${records.size}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge) }
    if (records.isEmpty()) {
        // A non-blank query takes priority, so "Архив пока пуст" shows only when nothing is being
        // searched.
        item { EmptyMessage(if (query.isNotBlank()) "Совпадений нет" else if (filterState.value == "archive") "Архив пока пуст" else "Дела пока не добавлены", if (query.isNotBlank()) "Попробуйте часть номера, название суда, заметку или значение дополнительного поля." else "Нажмите «+», чтобы создать дело. Ссылка на сайт суда необязательна.") }
    }
    items(records, key = { it.id }) { record ->
        // Tapping the card navigates to the case route built from the record's id.
        Card(onClick = { vm.navigate("case/${record.id}") }, modifier = Modifier.fillMaxWidth().testTag("case_${record.id}")) {
            CaseRecordDetails(record, state, snapshot)
        }
    }
}

// Fields screen: the list of non-deleted field definitions, sorted by scope,
// order and label, with a checkbox that reveals hidden fields and a sync
// banner shown while the bridge is attached.
@Composable
private fun FieldsPage(snapshot: AppSnapshot, vm: TalsanorViewModel, state: ScreenState) {
    // Saveable, so the toggle survives configuration changes.
    var showHidden by rememberSaveable { mutableStateOf(false) }
    // Deleted definitions are always dropped, even with the checkbox on; hidden ones pass only
    // when it is on.
    val records = snapshot.definitions
        .filter { !it.deleted && (showHidden || !it.hidden) }
        .sortedWith(compareBy<FieldDefinition> { it.scope }.thenBy { it.order }.thenBy { it.label })
    LazyColumn(
        modifier = Modifier.widthIn(max = 840.dp).fillMaxSize().testTag("fields_list"),
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (state.bridgeAttached) item { SyncStatusBanner(state, vm) }
        item { Text("Поля", style = MaterialTheme.typography.titleLarge) }
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Checkbox(
                    checked = showHidden,
                    onCheckedChange = { showHidden = it },
                )
                Text("Показывать скрытые поля")
            }
        }
        // This also shows when fields exist but all are hidden and the checkbox is off.
        if (records.isEmpty()) item { Text("Полей пока нет.", style = MaterialTheme.typography.bodyLarge) }
        // Keys must be unique among the shown records, since LazyColumn rejects duplicate keys;
        // keying by id keeps each item's state when the sort reorders it.
        items(records, key = { it.id }) { FieldItem(it, vm, state) }
    }
}

@Composable
private fun ProfilePage(state: ScreenState, vm: TalsanorViewModel) {
    val snapshot = state.snapshot
    val session = state.session
    // The logout confirmation is forgotten when the workspace, the owner or the server changes.
    val showLogoutConfirm = rememberSaveable(state.workspaceKey, session.ownerId, session.serverUrl) { mutableStateOf(false) }
    // Width is capped at 840 dp so rows do not stretch across wide screens. The tag lets UI tests
    // find the list.
    LazyColumn(Modifier.widthIn(max = 840.dp).fillMaxSize().testTag("profile_list"), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The list scope is passed explicitly so the helper adds its items to this list.
        profileItems(state, session, vm, showLogoutConfirm, snapshot, this)
    }
    // The dialog exists only while the flag is true. Dismissing by back or an outside tap clears
    // the flag, so the dialog is not rebuilt on the next recomposition.
    if (logoutConfirmShown(showLogoutConfirm)) AlertDialog(
        onDismissRequest = { setLogoutConfirmShown(showLogoutConfirm, false) },
        confirmButton = { logoutConfirmButton(session, showLogoutConfirm, vm, state) },
        dismissButton = { logoutDismissButton(showLogoutConfirm) },
        title = { Text(stringResource(R.string.sign_out), fontWeight = FontWeight.Bold) },
        text = { logoutDialogText(state) }
    )
}

private fun logoutConfirmShown(showLogoutConfirm: MutableState<Boolean>): Boolean =
    showLogoutConfirm.value

/**
 * Writing the flag recomposes ProfilePage, which shows or hides the dialog.
 */
private fun setLogoutConfirmShown(
    showLogoutConfirm: MutableState<Boolean>,
    value: Boolean
) {
    showLogoutConfirm.value = value
}

// Dialog parts of the logout confirmation. A pendingCount of zero shows the generic message.
// Confirm clears the flag before calling logout with the current workspaceKey. Dismissing never
// logs out. Confirm is disabled while the session is busy, so logout cannot start during another
// session operation.
@Composable
private fun logoutConfirmButton(session: SessionUiState, showLogoutConfirm: MutableState<Boolean>, vm: TalsanorViewModel, state: ScreenState) {
    TextButton({ setLogoutConfirmShown(showLogoutConfirm, false); vm.logout(state.workspaceKey) }, Modifier.testTag("logout_confirm"), enabled = !session.busy) { Text("Выйти") }
}

@Composable
private fun logoutDismissButton(showLogoutConfirm: MutableState<Boolean>) {
    TextButton({ setLogoutConfirmShown(showLogoutConfirm, false) }) { Text("Отмена") }
}

@Composable
private fun logoutDialogText(state: ScreenState) {
    Text(if (state.sync.pendingCount > 0) "На телефоне осталось неотправленных изменений: ${state.sync.pendingCount}. Они сохранятся отдельно для этого аккаунта; отправка продолжится после повторного входа. Локальные дела без входа доступны отдельно." else "Сессия будет завершена. Сохранённые данные этого аккаунта останутся отдельно на телефоне и станут доступны после входа в тот же аккаунт.")
}
