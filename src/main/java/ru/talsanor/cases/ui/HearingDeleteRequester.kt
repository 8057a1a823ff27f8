package ru.talsanor.cases.ui

import androidx.compose.runtime.MutableState
import ru.talsanor.cases.domain.HearingRecord

internal class HearingDeleteRequester(
    private val hearing: HearingRecord,
    private val deleteTarget: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // This only stores the key "hearing/<id>" as the pending delete target. It deletes nothing
        // itself.
        deleteTarget.value = "hearing/${hearing.id}"
    }
}
