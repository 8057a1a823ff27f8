package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.time.ZoneId
import ru.talsanor.cases.domain.ProfileRecord

@Composable
fun ProfileEditor(vm: TalsanorViewModel, profile: ProfileRecord?) {
    val clientState = vm.screenState.collectAsState()
    val state = clientState.value
    // A missing profile or time zone yields an empty string, never null.
    var zone by rememberSaveable { mutableStateOf(profile?.timezone.orEmpty()) }
    var mode by rememberSaveable { mutableStateOf(profile?.updateMode?.wireValue.orEmpty()) }
    // Starts from the profile's server revision, or 0 without a profile, and survives recreation
    // through rememberSaveable.
    var revision by rememberSaveable { mutableLongStateOf(profile?.serverRevision ?: 0L) }
    EditorScaffold(
        state = state,
        onSave = {
            vm.saveThen("home", state.workspaceKey) {
                // The returned revision replaces the held one, so a repeated save from this screen
                // sends the newest revision, not the one the profile was loaded with.
                revision = saveProfile(profile, revision, zone, mode)
            }
        },
    ) {
        Text("Для новых заседаний и событий", style = MaterialTheme.typography.titleMedium)
        TimezoneField(zone, "profile_zone", { zone = it })
        // The device's own time zone, offered as a one-tap choice.
        val phoneZone = remember { ZoneId.systemDefault().id }
        OutlinedButton(onClick = { zone = phoneZone }, modifier = Modifier.fillMaxWidth()) {
            Text("Как на телефоне: " + phoneZone)
        }
        Information("Изменение пояса профиля не изменит даты и пояса уже сохранённых заседаний.")
        SourceUpdateModeField(mode, { mode = it })
    }
}
