package ru.talsanor.cases.runtime

import ru.talsanor.cases.data.LocalRepository

/**
 * Passes the draft JSON through unparsed; all handling is left to the repository.
 */
private suspend fun previewCourt(
    repository: LocalRepository,
    caseId: String,
    sourceUrl: String,
    draftJson: String,
) = repository.queueCourtPreview(caseId, sourceUrl, draftJson)
