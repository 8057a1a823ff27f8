package ru.talsanor.cases.runtime

import ru.talsanor.cases.data.LocalRepository

/**
 * keepLocal picks which side survives; revision is forwarded unchanged.
 */
private suspend fun resolveConflict(
    repository: LocalRepository,
    operationId: String,
    keepLocal: Boolean,
    revision: Long,
) = repository.resolveSyncConflict(operationId, keepLocal, revision)
