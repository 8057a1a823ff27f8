/*
 * SyncPage either renders the list directly when embedded or wraps it in a Scaffold with its own
 * top bar and back handling. Both paths draw SyncPageList. That list reads the snapshot and sync
 * state from ScreenState and lays out one lazy column: an optional status banner, a pending-count
 * header, five families of review items, a no-changes note and a paged history of applied updates.
 * Actions reach TalsanorViewModel through the item helpers and navigate calls.
 */
package ru.talsanor.cases.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Changes page: sync state, everything that waits for a decision, and the court updates applied
// automatically. Embedded, it is the home tab "Изменения" under the home bars; on its own route
// it brings its top bar and back.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SyncPage(state: ScreenState, vm: TalsanorViewModel, embedded: Boolean = false) {
    // In embedded mode the page registers no BackHandler and draws no top bar.
    if (embedded) {
        SyncPageList(state, vm)
        return
    }
    // System back and the top-bar arrow both navigate to "home".
    BackHandler { vm.navigate("home") }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Изменения") },
                navigationIcon = { SymbolButton(Symbol.Back, "Назад") { vm.navigate("home") } },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) { SyncPageList(state, vm) }
    }
}

@Composable
private fun SyncPageList(state: ScreenState, vm: TalsanorViewModel) {
    val snapshot = state.snapshot
    val sync = state.sync
    // The header and the no-changes note both use this count.
    val pending = pendingReviewCount(sync)
    val applied = appliedSourceHistory(snapshot)
    // Applied updates are paged like the case history: 20 more per tap.
    var appliedLimit by rememberSaveable { mutableIntStateOf(20) }
    // Width is capped at 840dp, and the bottom padding of 96dp keeps the last item clear of
    // overlapping content.
    LazyColumn(
        modifier = Modifier.widthIn(max = 840.dp).fillMaxSize().testTag("sync_list"),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The banner is added only while the bridge is attached.
        if (state.bridgeAttached) item { SyncStatusBanner(state, vm) }
        item { Text("Изменения требуют проверки · $pending", style = MaterialTheme.typography.titleLarge) }
        // Key prefixes match the case page, so keys stay unique across the families.
        items(sync.conflicts, key = { "sync-conflict-${it.operationId}" }) { conflict ->
            syncConflictItem(conflict, snapshot, state, vm)
        }
        // The version is part of the key, so a new version of a proposal becomes a new item and
        // loses any state remembered in the old one.
        items(sync.proposals, key = { "source-proposal-${it.id}:${it.version}" }) { proposal ->
            sourceProposalItem(proposal, snapshot, state, vm)
        }
        items(sync.matches, key = { "source-match-${it.id}" }) { match ->
            sourceMatchItem(match, snapshot, state, vm)
        }
        items(sync.guestReviews, key = { "guest-review-${it.id}" }) { review ->
            guestReviewItem(review, snapshot, state, vm)
        }
        // baseRevision in the key resets the card when its base changes. The case passed is the
        // first non-deleted match, and the court update may be null.
        items(sync.caseReviews, key = { "case-source-review-${it.id}:${it.baseRevision}" }) { review ->
            caseSourceReviewItem(
                review,
                snapshot,
                state,
                vm,
                snapshot.cases.firstOrNull { it.id == review.caseId && !it.deleted },
                sync.courtUpdates[review.caseId],
                onOpenCase = { vm.navigate("case/${review.caseId}") },
            )
        }
        // The note shows only when pending is zero.
        if (pending == 0) item { NoChangesNote() }
        if (applied.isNotEmpty()) {
            item { SectionTitle("Автоматически применены сведения сайта суда · ${applied.size}") }
            // With 45 entries, the list shows 20, then 40, then all 45, and the button disappears.
            items(applied.take(appliedLimit), key = { "applied-${it.id}" }) { entry ->
                AppliedSourceHistoryCard(entry, snapshot)
            }
            // The button appears only while some entries are still hidden.
            if (applied.size > appliedLimit) item {
                TextButton(onClick = { appliedLimit += 20 }) { Text("Показать ещё") }
            }
        }
    }
}
