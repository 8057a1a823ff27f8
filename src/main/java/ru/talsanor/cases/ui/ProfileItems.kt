/*
 * Builds the profile screen and its editor. profileItems fills a lazy list whose content branches
 * on the session phase, on viewingLocal and on whether a bridge is attached. The editor fields,
 * the read-back helpers and the save call all share the zone and mode MutableState objects owned
 * by the caller. profileContent writes the edits into those objects, profileZone and profileMode
 * read them back, and profileSave passes them with the revision holder to the view model's save.
 * The caller must therefore keep the same state instances alive between editing and saving, or the
 * save would see fresh values.
 */
package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.ProfileRecord
import java.time.ZoneId

// Items of the profile list: data source, account, calendar settings, reminders, fields and the
// storage note. The logout button only raises showLogoutConfirm; the dialog signs out.
internal fun profileItems(
    state: ScreenState,
    session: SessionUiState,
    vm: TalsanorViewModel,
    showLogoutConfirm: MutableState<Boolean>,
    snapshot: AppSnapshot,
    scope: LazyListScope,
) {
    // Every item call below adds to the caller's LazyListScope in this order, so the order of
    // these calls is the on-screen order.
    with(scope) {
        // Выбор источника данных: смена передаёт workspaceKey текущего рабочего пространства.
        item { DataSourcePicker(session = session, busy = state.guestImport.busy || state.saving, onSelect = { local -> vm.selectDataSource(local, state.workspaceKey) }, onLogin = { vm.navigate("login") }) }
        // The heading follows the same guest-or-local test as the storage note at the bottom, so
        // the two always describe the same data.
        item { Text(if (session.phase == SessionPhase.GUEST || session.viewingLocal) "На этом телефоне" else "Мой аккаунт", style = MaterialTheme.typography.headlineSmall) }
        // The sync banner is shown only while a bridge is attached.
        if (state.bridgeAttached) item { SyncStatusBanner(state, vm) }
        // Account details and account actions are shown only for a real (or expiring) sign-in.
        if (session.phase == SessionPhase.SIGNED_IN || session.phase == SessionPhase.REAUTH_REQUIRED) {
            // The name and server lines are skipped when blank, but the email and the remember
            // line always show, since tests look them up by tag.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (session.displayName.isNotBlank()) Text(session.displayName, style = MaterialTheme.typography.titleLarge)
                    Text(session.email, modifier = Modifier.testTag("session_email"), style = MaterialTheme.typography.bodyLarge)
                    if (session.serverUrl.isNotBlank()) Text(session.serverUrl, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(if (session.remembered) "Вход сохранён на этом телефоне" else "Сессия не сохраняется на устройстве", modifier = Modifier.testTag("session_remembered"), style = MaterialTheme.typography.bodyMedium)
                    Text("Пароль в приложении не хранится.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The tab is chosen before navigating home, so home opens on that tab rather than the
            // one selected earlier.
            item { OutlinedButton(onClick = { vm.chooseTab(4); vm.navigate("home") }, modifier = Modifier.fillMaxWidth().testTag("profile_sync")) { FontIcon(AppIcon.Sync); Text("Ð?Ð¾Ð´ÐºÐ»ÑÑÐ¸ÑÑ Ðº Ð²ÐµÐ±Ñ") } }
            // The count is the size of the guest import list; with an empty list the button is
            // left out entirely.
            if (state.guestImport.cases.isNotEmpty()) item {
                OutlinedButton(onClick = { vm.navigate("guest-import") }, modifier = Modifier.fillMaxWidth().testTag("profile_guest_cases")) { Text("Локальные дела на телефоне · ${state.guestImport.cases.size}") }
            }
            // Disabled while the session is busy, so no second confirmation can be raised during a
            // sign-in or sign-out in progress.
            item {
                OutlinedButton(onClick = { showLogoutConfirm.value = true }, modifier = Modifier.fillMaxWidth().testTag("session_logout"), enabled = !session.busy) { FontIcon(AppIcon.Logout); Text("ÐÑÐ¾Ð¹ÑÐ¸ Ð¸Ð· Ð°ÐºÐºÐ°ÑÐ½ÑÐ°") }
            }
        } else {
            // Reached in every phase other than signed-in or reauth-required; the text only varies
            // with bridgeAttached.
            item {
                Text(
                    if (state.bridgeAttached) "Локальные дела доступны без входа. Они хранятся отдельно и не добавляются в аккаунт автоматически." else "Дела доступны без интернета. Подключение к веб-кабинету пока не настроено.",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        item {
            SectionTitle("Календарь и обновления")
            // A null default timezone shows a placeholder instead of an empty line.
            val profile = snapshot.profile
            Text(profile.defaultTimezone ?: "Часовой пояс не выбран", style = MaterialTheme.typography.titleMedium)
            Text(snapshot.profile.sourceUpdateMode.label, style = MaterialTheme.typography.bodyLarge)
            OutlinedButton(onClick = { vm.navigate("profile-edit") }, modifier = Modifier.fillMaxWidth().testTag("edit_timezone")) { FontIcon(AppIcon.Edit); Text("Ð§Ð°ÑÐ¾Ð²Ð¾Ð¹ Ð¿Ð¾ÑÑ Ð¸ ÑÐµÐ¶Ð¸Ð¼ Ð¾Ð±Ð½Ð¾Ð²Ð»ÐµÐ½Ð¸Ð¹") }
        }
        item { OutlinedButton(onClick = { vm.navigate("reminders") }, modifier = Modifier.fillMaxWidth().testTag("open_reminders")) { FontIcon(AppIcon.Event); Text("ÐÐ¾Ð¼Ð½Ð¸ÑÐµÐ»Ñ Ð¸ ÑÐ²ÐµÐ´Ð¾Ð¼Ð»ÐµÐ½Ð¸Ñ") } }
        item {
            OutlinedButton(onClick = { vm.chooseTab(2) }, modifier = Modifier.fillMaxWidth().testTag("tab_fields")) { FontIcon(AppIcon.Favorite); Text("Ð?Ð¾Ð»Ñ ÐºÐ°ÑÑÐ¾ÑÐºÐ¸ Ð´ÐµÐ»Ð°") }
        }
        // Only records not marked as deleted are counted.
        item { Text("Дел: ${snapshot.cases.count { !it.deleted }} · заседаний: ${snapshot.hearings.count { !it.deleted }} · других событий: ${snapshot.events.count { !it.deleted }}", style = MaterialTheme.typography.bodyMedium) }
        // A guest or local view gets the warning about data loss on uninstall; an account view
        // gets the reminder to check that changes were sent.
        item { Information(if (session.phase == SessionPhase.GUEST || session.viewingLocal) "Локальные дела хранятся на телефоне. При удалении приложения эти данные удалятся; добавление в аккаунт выполняется только после вашего подтверждения." else "Сохранённые дела доступны без сети. Проверьте отправку изменений перед сменой телефона или удалением приложения.")
        }
    }
}

// Form of the profile editor: default zone for new hearings and events, and the court update mode.
@Composable
internal fun profileContent(zoneState: MutableState<String>, modeState: MutableState<String>, scope: ColumnScope) {
    // Delegating to the passed-in states means each edit updates the caller's objects, which
    // profileSave later reads.
    var zone by zoneState
    var mode by modeState
    with(scope) {
        Text("Для новых заседаний и событий", style = MaterialTheme.typography.titleMedium)
        // Typing in the field and tapping the phone-zone button both write the same zone state, so
        // the last action wins.
        TimezoneField(zone, "profile_zone", { zone = it })
        // The device's own time zone, offered as a one-tap choice.
        val phoneZone = remember { ZoneId.systemDefault().id }
        // phoneZone is remembered, so the button label and the value it sets stay fixed even if
        // the device zone changes while the form is open.
        OutlinedButton(onClick = { zone = phoneZone }, modifier = Modifier.fillMaxWidth()) {
            Text("Как на телефоне: " + phoneZone)
        }
        Information("Изменение пояса профиля не изменит даты и пояса уже сохранённых заседаний.")
        // The mode string is stored as the field gives it; no check is made here.
        SourceUpdateModeField(mode, { mode = it })
    }
}

/**
 * Returns whatever the form last wrote, for example the phone zone after the one-tap button.
 */
internal fun profileZone(zone: MutableState<String>): String = zone.value

internal fun profileMode(mode: MutableState<String>): String = mode.value

// Returns home once the profile is stored.
internal fun profileSave(
    vm: TalsanorViewModel,
    state: ScreenState,
    profile: ProfileRecord,
    revision: MutableLongState,
    zone: MutableState<String>,
    mode: MutableState<String>,
) {
    // After a successful save the view model navigates to "home" in this page's workspace; the
    // lambda hands the profile, revision holder and both edited states to saveProfileRecord.
    vm.saveThen("home", state.workspaceKey) { it.saveProfileRecord(profile, revision, zone, mode) }
}
