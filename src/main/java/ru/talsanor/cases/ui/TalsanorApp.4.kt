package ru.talsanor.cases.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomePage(
    state: ScreenState,
    tab: Int,
    focusDate: String,
    vm: TalsanorViewModel,
) {
    // Back on the custom-fields page returns to the profile tab, matching the toolbar back arrow,
    // instead of leaving the screen.
    if (tab == 2) BackHandler { vm.chooseTab(3) }
    // The search text lives here rather than in CasesPage so the workspace search can set it
    // before switching to tab 1. It also survives tab switches and recreation.
    val (query, setQuery) = rememberSaveable { mutableStateOf("") }
    val (addMenu, setAddMenu) = rememberSaveable { mutableStateOf(false) }
    val (pickKind, setPickKind) = rememberSaveable { mutableStateOf<String?>(null) }
    val s = state.snapshot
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
        floatingActionButton = {
            when (tab) {
                // Only the cases and workspace tabs get a button. On the workspace tab it just
                // jumps to the cases list.
                1 -> FloatingActionButton(onClick = { setAddMenu(true) }) {
                    SymbolIcon(Symbol.Add, "Добавить")
                }
                0 -> FloatingActionButton(onClick = { vm.chooseTab(1) }) {
                    SymbolIcon(Symbol.Folder, "Мои дела")
                }
            }
        },
        bottomBar = {
            WorkspaceNavigation(tab, pendingReviewCount(state.sync)) { vm.chooseTab(it) }
        }
    ) { pad ->
        Crossfade(targetState = tab, label = "home-page") { page ->
            // Each page keeps its own saveable state while switching tabs.
            holder.SaveableStateProvider(page) {
                // The Scaffold padding is applied inside each crossfading page so content clears
                // both bars during the transition.
                Box(Modifier.padding(pad).fillMaxSize()) {
                // Tab 0 and any unlisted index fall through to WorkspacePage.
                when (page) {
                    1 -> CasesPage(
                        state,
                        initialQuery = query,
                        onQueryChange = setQuery,
                        onShowAll = vm::showAllMatters,
                        onChooseActive = vm::chooseDefaultFilters,
                        onShowHidden = vm::includeHiddenMatters,
                        onSelect = vm::selectCase,
                        onDelete = vm::deleteCase,
                        onRestore = vm::restoreCase,
                        onPermanentlyDelete = vm::permanentlyDeleteCase,
                        showHidden = state.filters.includeHidden,
                    )
                    2 -> CustomFieldsPage(state, vm::addCustomField, vm::archiveCustomField, vm::restoreCustomField)
                    3 -> ProfilePage(
                        state,
                        onLogin = vm::login,
                        onRegister = vm::register,
                        onForgotPassword = vm::forgotPassword,
                        onResetPassword = vm::resetPassword,
                        onLogout = vm::logout,
                        onTab = vm::chooseTab,
                        onManageFields = { vm.chooseTab(2) },
                        onImport = vm::importFromMirror,
                        onSaveDownloads = { vm.setDownloadsEnabled(it) },
                        onRunRetention = vm::applyRetentionPolicy,
                        onDeleteAccount = vm::deleteAccount,
                    )
                    4 -> ChangesPage(state, vm::reviewSource, vm::reviewGroup, vm::applyCaseMatch)
                    // The execution page reuses the same add dialog rather than creating records
                    // itself.
                    5 -> ExecutionPage(state, vm) { setAddMenu(true) }
                    6 -> IntakePage(state, onAnalyze = vm::analyzeIntake, onDraft = vm::draftMatterFromIntake)
                    else -> WorkspacePage(
                        snapshot = s,
                        hearings = state.hearings,
                        focusDate = focusDate,
                        onSearch = { setQuery(it); vm.chooseTab(1) },
                        onOpenTomorrow = { date -> vm.playToday(date); vm.chooseTab(1) },
                        onQuickCapture = vm::quickCapture,
                        onProcessInbox = vm::processInbox,
                        onPlayToday = { date -> vm.playToday(date); vm.chooseTab(1) },
                    )
                }
                }
            }
        }
    }
    // Records are never created without a case. Each choice either creates a new matter with a
    // dated item or opens the case list, and every button closes the dialog.
    if (addMenu) {
        AlertDialog(
            onDismissRequest = { setAddMenu(false) },
            confirmButton = { TextButton({ setAddMenu(false) }) { Text("Закрыть") } },
            title = { Text("Добавить запись") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Сначала создайте дело. Дедлайн, событие или исполнительное действие нужно добавить внутри нужного дела, чтобы Juristum не мог оставить его вне контекста.", color = Ink2)
                    Button({ vm.createMatterWithDate("deadline"); setAddMenu(false) }, Modifier.fillMaxWidth()) {
                        SymbolText(Symbol.Alert, "Новое дело · дедлайн")
                    }
                    Button({ vm.createMatterWithDate("event"); setAddMenu(false) }, Modifier.fillMaxWidth()) {
                        SymbolText(Symbol.Calendar, "Новое дело · событие")
                    }
                    Button({ setAddMenu(false); vm.chooseTab(1) }, Modifier.fillMaxWidth()) {
                        SymbolText(Symbol.Folder, "Открыть список дел")
                    }
                }
            }
        )
    }
    // The chosen record kind is created inside whichever case is tapped, then the picker closes.
    if (pickKind != null) {
        AlertDialog(
            onDismissRequest = { setPickKind(null) },
            confirmButton = { TextButton({ setPickKind(null) }) { Text("Закрыть") } },
            title = { Text("Куда добавить") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Archived cases are never offered, and at most the first 8 are shown. With no
                    // active cases, only the hint appears.
                    val cases = s.cases.filter { !it.isArchived }
                    if (cases.isEmpty()) Text("Сначала создайте дело, затем добавляйте дедлайны, события и исполнительные действия.", color = Ink2)
                    else cases.take(8).forEach { c ->
                        Button({ vm.createRecordInCase(pickKind, c.id); setPickKind(null) }, Modifier.fillMaxWidth()) {
                            SymbolText(Symbol.Folder, c.title)
                        }
                    }
                }
            }
        )
    }
}

@Composable
fun WorkspaceNavigation(tab: Int, changes: Int, onSelect: (Int) -> Unit) {
    NavigationBar {
        // The bar order differs from the index order. Tabs 2 and 6 have no item, so nothing is
        // highlighted while either is open.
        val indexes = listOf(0, 1, 5, 4, 3)
        indexes.forEach { index ->
            val item = workspaceTabs[index]
            NavigationBarItem(
                selected = tab == index,
                onClick = { onSelect(index) },
                icon = { SymbolIcon(item.third, item.first) },
                label = { Text(item.first, maxLines = 1) },
                badge = {
                    if (index == 4 && changes > 0) {
                        // The badge appears only on the changes tab and only for a positive count.
                        // Counts above 99 are capped, so 150 shows "99+" and 42 shows "42".
                        Badge {
                            Text(
                                text = if (changes > 99) "99+" else changes.toString(),
                                maxLines = 1,
                            )
                        }
                    }
                },
            )
        }
    }
}
