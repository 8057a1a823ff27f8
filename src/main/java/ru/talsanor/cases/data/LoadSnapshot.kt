/*
 * Extension that delegates to the repository's snapshot lookup for one owner.
 */
package ru.talsanor.cases.data

import ru.talsanor.cases.domain.AppSnapshot

internal suspend fun LocalRepository.loadSnapshot(ownerId: String): AppSnapshot = snapshot(ownerId)
