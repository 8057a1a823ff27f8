package ru.talsanor.cases.ui

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun CaseDetails(
    caseId: String,
    stores: AppStores,
    onBack: () -> Unit,
) {
    val workspaceRepository = stores.caseWorkspaceRepository()
    val scrollScope = rememberCoroutineScope()
    val currentTab by workspaceRepository.currentTab.collectAsState()
    val caseTrail by workspaceRepository.caseTrail.collectAsState()
    var menu by remember { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<String?>(null) }
    var historyLimit by remember { mutableIntStateOf(10) }
    var chronologyLimit by remember { mutableIntStateOf(24) }
    var showParties by remember { mutableStateOf(true) }
    var showChanges by remember { mutableStateOf(true) }
    var showHearings by remember { mutableStateOf(true) }
    var showEvents by remember { mutableStateOf(false) }
    var showRelated by remember { mutableStateOf(false) }
    var showEnforcement by remember { mutableStateOf(false) }
    var showSource by remember { mutableStateOf(false) }
    var showHistory by remember { mutableStateOf(false) }
    var showNotes by remember { mutableStateOf(true) }
    var hearingFilter by remember { mutableStateOf("открытые") }
    var now by remember { mutableStateOf(Instant.now()) }
    var observedActiveRequest by remember { mutableStateOf<String?>(null) }
    var finishedRequest by remember { mutableStateOf<String?>(null) }
    var notifiedRequest by remember { mutableStateOf<String?>(null) }
    var reviewDialog by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Waits for the list to have items, then pages through it until the item with the
    // given key is laid out and animates to it.
    suspend fun scrollToSection(key: String) {
        // Suspends until the list has items; with a count of zero the loop would exit at once.
        snapshotFlow { listState.layoutInfo.totalItemsCount }
            .first { it > 0 }
        var index = 0
        while (index < listState.layoutInfo.totalItemsCount) {
            // Lazy list layout info covers only visible items, so the list is jumped there to lay
            // out that window.
            listState.scrollToItem(index)
            listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == key }?.let { section ->
                listState.animateScrollToItem(section.index)
                // If no item has the key, the loop ends and the list stays at the last scanned
                // position.
                return
            }
            // Paging resumes after the last visible item; with items 0..7 visible, the next jump
            // goes to 8.
            val nextIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index?.plus(1) ?: (index + 1)
            // maxOf forces at least one step forward even when nothing is visible, so the loop
            // always ends.
            index = maxOf(index + 1, nextIndex)
        }
    }

    // The scroll runs in the remembered scope, which is cancelled when CaseDetails leaves
    // composition.
    fun openChanges() {
        showChanges = true
        scrollScope.launch { scrollToSection("case-changes-header") }
    }
}
