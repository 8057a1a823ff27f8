/*
 * Contract for reading, writing and discarding unreadable stored VaultState credentials.
 */
package ru.talsanor.cases.auth

interface CredentialStorage {
    fun read(): VaultState
    fun write(value: VaultState?)
    fun forgetUnreadableCredentials()
}
