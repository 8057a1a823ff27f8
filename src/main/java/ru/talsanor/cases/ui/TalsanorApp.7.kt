package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import ru.talsanor.cases.domain.WorkStatus
import ru.talsanor.cases.domain.matchingCases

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
    var filter by rememberSaveable { mutableStateOf("active") }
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
        // The setter lambda lets the page items switch the filter, and each change recomposes this
        // page and filters the list again.
        casesPageItems(state, items, vm, query, onQuery, snapshot, filter, { filter = it }, this)
    }
}
