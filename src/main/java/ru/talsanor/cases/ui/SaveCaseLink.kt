/*
 * Saves a case link from the record's id and the other string given.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.CaseRecord

internal suspend fun LocalRepository.saveCaseLink(record: CaseRecord, other: String) {
    saveCaseLink(record.id, other)
}
