/*
 * Deletes a case link by handing the repository its id and revision.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.CaseLinkRecord

internal suspend fun LocalRepository.deleteCaseLink(link: CaseLinkRecord) {
    deleteCaseLink(link.id, link.revision)
}
