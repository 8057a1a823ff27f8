package ru.talsanor.cases.domain

/** Судебное заседание, назначенное в деле. */
data class HearingRecord(
    val id: String = newId(),
    val ownerId: String = "",
    val revision: Long = 0,
    val deleted: Boolean = false,
    val caseId: String,
    val court: String = "",
    val instance: String = "",
    val schedule: Schedule = Schedule(),
    val status: HearingStatus = HearingStatus.PLANNED,
    val place: String = "",
    val notes: String = "",
    val resultText: String = ""
)
