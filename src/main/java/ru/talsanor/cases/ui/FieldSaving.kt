/*
 * Suspending extension that passes a field definition straight to the repository's saveDefinition.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.FieldDefinition

internal suspend fun LocalRepository.saveFieldDefinition(value: FieldDefinition) {
    saveDefinition(value)
}
