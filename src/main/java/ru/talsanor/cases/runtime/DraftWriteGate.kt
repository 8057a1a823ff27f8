/*
 * Lets only the newest pending write for each key go through. capture bumps the key's counter and
 * returns a ticket, and commit runs the write under that key's mutex only if no later capture has
 * happened since; otherwise it returns false.
 */
package ru.talsanor.cases.runtime

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DraftWriteGate {
    private val versions = ConcurrentHashMap<String, AtomicLong>()
    private val locks = ConcurrentHashMap<String, Mutex>()

    fun capture(key: String): Ticket =
        Ticket(key, versions.getOrPut(key) { AtomicLong() }.incrementAndGet())

    /**
     * A capture made while write is already running does not stop that write.
     */
    suspend fun commit(ticket: Ticket, write: suspend () -> Unit): Boolean {
        val lock = locks.getOrPut(ticket.key) { Mutex() }
        lock.withLock {
            // A newer ticket for this key makes this write stale.
            if (versions[ticket.key]?.get() != ticket.sequence) return false
            write()
            return true
        }
    }

    data class Ticket(val key: String, val sequence: Long)
}
