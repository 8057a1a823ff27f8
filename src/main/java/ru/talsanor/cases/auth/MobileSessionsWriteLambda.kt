package ru.talsanor.cases.auth

private class MobileSessionsWriteLambda(
    private val sessions: MobileSessions,
    private val next: VaultState?,
) : () -> Unit {
    override fun invoke() {
        // Unreadable data is dropped once, and the flag cleared, before writing.
        if (sessions.corruptVault) {
            sessions.storage.forgetUnreadableCredentials()
            sessions.corruptVault = false
        }
        sessions.storage.write(next)
    }
}
