package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.newId

@Composable
private fun HomePage(
    vm: TalsanorViewModel,
    snapshot: AppSnapshot
) {
    var addMenu by remember { mutableStateOf(false) }
    // Kind of entry ("hearing" or "event") waiting for the user to pick its case
    var pickKind by remember { mutableStateOf<String?>(null) }
    TextButton(onClick = { addMenu = true }, modifier = Modifier.fillMaxWidth()) {
        Text("Добавить")
    }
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
                    // "hearing-edit/<case id>".
                    items(snapshot.cases.filter { !it.deleted }, key = { it.id }) { case ->
                        TextButton(
                            onClick = {
                                val kind = pickKind
                                pickKind = null
                                vm.navigate("$kind-edit/${case.id}")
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

@Composable
fun WorkspaceNavigation(tab: Int, changes: Int, onSelect: (Int) -> Unit) {
    // Passes the constraints scope on, so the navigation content can depend on the available
    // width.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        workspaceNavigationContent(tab, changes, onSelect, this)
    }
}
