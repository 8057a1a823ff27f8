/*
 * Holds one page of remote entities, a cursor for the next page and a more-items flag that
 * defaults to false.
 */
package ru.talsanor.cases.domain

data class SyncPage(
    val items: List<RemoteEntity>,
    val nextCursor: String?,
    val hasMore: Boolean = false,
)
