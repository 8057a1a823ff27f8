package ru.talsanor.cases.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.ProfileRecord
import ru.talsanor.cases.domain.SourceUpdateMode

internal suspend fun LocalRepository.saveProfileRecord(
    profile: ProfileRecord,
    revision: MutableLongState,
    zone: MutableState<String>,
    mode: MutableState<String>
) {
    // The revision, zone and mode come from the live UI states and replace the profile's own
    // values. A blank zone is stored as null.
    saveProfile(
        profile.copy(
            revision = revision.longValue,
            defaultTimezone = zone.value.ifBlank { null },
            sourceUpdateMode = SourceUpdateMode.fromKey(mode.value)
        )
    )
}
