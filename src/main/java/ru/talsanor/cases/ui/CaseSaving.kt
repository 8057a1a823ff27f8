/*
 * Saves a case draft, its field values and proceeding choice, choosing the repository call by
 * whether a court preview is selected.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.ProceedingChoice

internal suspend fun LocalRepository.saveCaseDraft(
    selected: CourtPreviewUi?,
    draft: CaseRecord,
    values: Map<String, FieldValueData>,
    choice: ProceedingChoice
) {
    // Only the preview's requestId is forwarded; null takes the plain save.
    if (selected != null) {
        saveCaseWithCourtPreview(
            draft,
            values,
            selected.requestId,
            choice
        )
    } else {
        saveCase(
            draft,
            values,
            choice
        )
    }
}
