/*
 * Pairs a sync origin with the owner identifier it belongs to.
 */
package ru.talsanor.cases.domain

data class SyncAccount(val origin: String, val ownerId: String)
