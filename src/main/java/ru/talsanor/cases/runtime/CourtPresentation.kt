package ru.talsanor.cases.runtime

import ru.talsanor.cases.ui.CourtPreviewUi
import ru.talsanor.cases.ui.CourtUpdateUi
import ru.talsanor.cases.ui.SourceCaseReviewUi
import ru.talsanor.cases.ui.SourceEventUi

/**
 * Reviews and lastSuccessAt default to empty, so a presentation can be built from the four keyed
 * maps alone.
 */
data class CourtPresentation(
    val previews: Map<String, CourtPreviewUi>,
    val updates: Map<String, CourtUpdateUi>,
    val events: Map<String, List<SourceEventUi>>,
    val facts: Map<String, List<Pair<String, String>>>,
    val reviews: List<SourceCaseReviewUi> = emptyList(),
    val lastSuccessAt: Map<String, Long> = emptyMap()
)
