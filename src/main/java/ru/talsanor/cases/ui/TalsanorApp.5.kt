package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.EnforcementRecord
import ru.talsanor.cases.domain.newId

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
