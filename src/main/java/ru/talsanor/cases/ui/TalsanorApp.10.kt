package ru.talsanor.cases.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable private fun ProfilePage(state: ScreenState, vm: TalsanorViewModel) {
    val session = state.session
    // Only opens the confirmation dialog; logout itself runs from the dialog's confirm button.
    // Kept with remember, so it is not restored after the composition is recreated.
    var logout by remember { mutableStateOf(false) }
    LazyColumn {
        // Выбор источника данных: смена передаёт workspaceKey текущего рабочего пространства.
        item { DataSourcePicker(session = session, busy = state.guestImport.busy || state.saving, onSelect = { local -> vm.selectDataSource(local, state.workspaceKey) }, onLogin = { vm.navigate("login") }) }
        // Disabled while the session is busy, so logout cannot start during another session
        // operation.
        item { Card { Text("Корпоративный вход: фамилия + 6-значный PIN на этом устройстве. Роль не меняется из интерфейса.", color = MaterialTheme.colorScheme.onSurfaceVariant); OutlinedButton({ logout = true }, Modifier.testTag("profile_logout"), enabled = !session.busy) { Text("Выйти из аккаунта") } } }
    }
    // A pendingCount of zero shows the generic message. Confirm clears the flag before calling
    // logout with the current workspaceKey. Dismissing never logs out.
    if (logout) AlertDialog(onDismissRequest = { logout = false }, text = { Text(if (state.sync.pendingCount > 0) "На телефоне осталось неотправленных изменений: ${state.sync.pendingCount}. Они сохранятся отдельно для этого аккаунта; отправка продолжится после повторного входа. Локальные дела без входа доступны отдельно." else "Сессия будет завершена. Сохранённые данные этого аккаунта останутся отдельно на телефоне и станут доступны после входа в тот же аккаунт.") }, confirmButton = { TextButton({ logout = false; vm.logout(state.workspaceKey) }, Modifier.testTag("logout_confirm"), enabled = !session.busy) { Text("Выйти") } }, dismissButton = { TextButton({ logout = false }) { Text("Отмена") } })
}
