/*
 * Display data for one source event; facts default to no string pairs.
 */
package ru.talsanor.cases.ui

data class SourceEventUi(
    val key: String, val title: String, val dateText: String, val notes: String,
    val facts: List<Pair<String, String>> = emptyList()
)
