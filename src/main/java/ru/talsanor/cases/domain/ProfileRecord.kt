/*
 * Per-owner settings: revision starting at 0, optional timezone, update mode defaulting to AUTO.
 */
package ru.talsanor.cases.domain

data class ProfileRecord(
    val ownerId: String = "",
    val revision: Long = 0,
    val defaultTimezone: String? = null,
    val sourceUpdateMode: SourceUpdateMode = SourceUpdateMode.AUTO
)
