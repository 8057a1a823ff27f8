package ru.talsanor.cases.runtime

import kotlinx.coroutines.flow.first

import ru.talsanor.cases.data.LocalRepository
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.ui.kadNumberUrl

private suspend fun refreshCourt(repository: LocalRepository, caseId: String) {
    // A deleted case counts as not found.
    val current = repository.snapshots.first()
        .cases.firstOrNull { it.id == caseId && !it.deleted }
        ?: throw ValidationException("Дело не найдено")
    // With no source link, derive one from the case number and save it before queueing the
    // refresh.
    if (current.sourceUrl.isNullOrBlank()) {
        val sourceUrl = kadNumberUrl(current.number)
            ?: throw ValidationException("Добавьте ссылку на карточку суда или номер арбитражного дела")
        repository.saveCase(current.copy(sourceUrl = sourceUrl))
    }
    repository.queueCourtRefresh(caseId)
}
