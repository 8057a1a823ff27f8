package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.talsanor.cases.R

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

private fun logoutConfirmShown(logoutDelegate: MutableState<Boolean>): Boolean =
    logoutDelegate.value

/**
 * Writing the flag recomposes ProfilePage, which shows or hides the dialog.
 */
private fun setLogoutConfirmShown(
    logoutDelegate: MutableState<Boolean>,
    value: Boolean
) {
    logoutDelegate.value = value
}
