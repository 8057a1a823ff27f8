/*
 * Immutable set of six integer counts, all defaulting to zero.
 */
package ru.talsanor.cases.ui

internal data class DayMarkers(
    val hearings: Int = 0,
    val events: Int = 0,
    val completed: Int = 0,
    val cancelled: Int = 0,
    val allHearings: Int = 0,
    val allEvents: Int = 0
)
