package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.talsanor.cases.domain.CaseRecord

/**
 * Top bar for one case. The caller owns menu and deleteCase, so it sees whether the overflow menu
 * is open and which case is pending deletion.
 */
@Composable
internal fun CaseDetailsAppBar(vm: TalsanorViewModel, state: ScreenState, record: CaseRecord, caseTrail: State<ArrayList<String>>, selectedTab: State<Int>, menu: MutableState<Boolean>, deleteCase: MutableState<CaseRecord?>) {
    TopAppBar(
        title = { Text("Дело", maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            // Back label depends on where the case was opened from
            val target = when {
                // Checked first, so a non-empty trail wins over any selected tab.
                caseTrail.value.isNotEmpty() -> "К предыдущему делу"
                // Reached only when the trail is empty.
                selectedTab.value == 4 -> "К изменениям"
                else -> "К списку"
            }
            SymbolButton(Symbol.Back, target) { vm.backFromCase(state.workspaceKey) }
        },
        actions = {
            TextButton(onClick = { vm.navigate("case-edit/${record.id}") }, modifier = Modifier.testTag("edit_case")) { Icon(Icons.Default.Edit, null); Text("Редактировать") }
            Box {
                TextButton(onClick = { menu.value = true }) { Icon(Icons.Default.MoreVert, null); Text("ещё") }
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    // Each item closes the menu before running its action, so the menu never stays
                    // open over the result.
                    DropdownMenuItem(text = { Text("Экспорт PDF") }, onClick = { menu.value = false; vm.exportPdf(record, state.userKey) }, leadingIcon = { Icon(Icons.Default.Download, null) })
                    Divider()
                    DropdownMenuItem(text = { Text("В архив") }, onClick = { menu.value = false; vm.archiveCase(record, state) }, leadingIcon = { Icon(Icons.Default.Archive, null) })
                    // Nothing is deleted here; the record is only stored in deleteCase for the
                    // caller to act on.
                    DropdownMenuItem(text = { Text("Удалить") }, onClick = { menu.value = false; deleteCase.value = record }, leadingIcon = { Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error) }, colors = MenuDefaults.itemColors(textColor = MaterialTheme.colorScheme.error))
                }
            }
        }
    )
}

// Expands the hearings section and scrolls to its header
internal fun revealHearings(scope: CoroutineScope, showHearings: MutableState<Boolean>, listState: LazyListState) {
    // Set synchronously; the scroll runs later in the launched coroutine, after this function
    // returns.
    showHearings.value = true
    scope.launch {
        scrollToSection(listState, "case-hearings-header")
    }
}
