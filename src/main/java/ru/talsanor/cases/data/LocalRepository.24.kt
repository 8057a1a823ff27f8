package ru.talsanor.cases.data

import android.content.Context
import androidx.room.withTransaction
import java.net.URI
import java.security.MessageDigest
import ru.talsanor.cases.domain.CourtRequest
import ru.talsanor.cases.domain.FieldDefinition
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.SyncAccount
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.requireUuid

class LocalRepository(
    context: Context,
    databaseName: String = "talsanor.db",
    ownerIdOverride: String? = null,
    private val clock: () -> Long = System::currentTimeMillis,
    private val syncAccount: SyncAccount? = null,
    private val onPendingChanged: () -> Unit = {}
) : AutoCloseable {
    private val database = LocalDatabase.open(context, databaseName)
    private val dao = database.dao()
    // The store stays null for a local-only space, and requiredSync then throws.
    private val syncStore = syncAccount?.let {
        LocalSyncStore(database, it, ownerIdOverride, onPendingChanged, clock)
    }

    private suspend fun nextCourtTime(owner: String): Long {
        val now = clock()
        val latest = dao.courtRequests(owner).maxOfOrNull { it.createdAtMillis } ?: 0L
        // Keeps creation times strictly increasing per owner even if the clock stalls or goes
        // back: now=1000, latest=1000 gives 1001.
        return maxOf(now, latest + 1)
    }

    private fun CourtRequestEntity.domain() = CourtRequest(
        id = id,
        caseId = caseId,
        kind = kind,
        generation = generation,
        url = sourceUrl,
        body = bodyJson,
        phase = phase,
        remoteId = remoteId,
        responseJson = responseJson,
        error = error,
        createdAtMillis = createdAtMillis,
        updatedAtMillis = updatedAtMillis,
        draftJson = draftJson
    )

    suspend fun invalidateSyncCursor() {
        val owner = currentOwner()
        // The transaction keeps the read and the revision increment atomic.
        database.withTransaction {
            val meta = dao.syncMeta(owner)
                ?: throw ValidationException("Это локальное пространство без синхронизации")
            // Drops the stored cursor and completion flag and bumps the revision.
            dao.putSyncMeta(meta.copy(cursor = null, initialSyncDone = false, revision = meta.revision + 1))
        }
    }

    override fun close() {
        database.close()
    }

    private fun requiredSync(): LocalSyncStore =
        syncStore ?: throw ValidationException("Это локальное пространство без синхронизации")

    private data class CustomChange(
        val definition: FieldDefinition,
        val before: FieldValueEntity?,
        val value: FieldValueData
    )

    companion object {
        fun forAccount(
            context: Context,
            origin: String,
            ownerId: String,
            onPendingChanged: () -> Unit = {}
        ): LocalRepository {
            // Normalized once so the database name and the sync account share the same origin
            // string.
            val normalized = canonicalOrigin(origin)
            return LocalRepository(
                context,
                accountDatabaseName(normalized, ownerId),
                ownerId,
                syncAccount = SyncAccount(normalized, ownerId),
                onPendingChanged = onPendingChanged
            )
        }

        fun accountDatabaseName(origin: String, ownerId: String): String {
            requireUuid(ownerId)
            val bytes = MessageDigest.getInstance("SHA-256")
                .digest("${canonicalOrigin(origin)}\u0000$ownerId".toByteArray())
            // SHA-256 yields 32 bytes, so the name carries 64 hex characters.
            val hash = bytes.joinToString("") { "%02x".format(it) }
            return "talsanor-account-$hash.db"
        }

        fun canonicalOrigin(origin: String): String {
            val uri = try {
                URI(origin.trim())
            } catch (error: Exception) {
                throw ValidationException("Некорректный адрес сервера")
            }
            // Brackets are stripped so an IPv6 host compares as "::1" in the loopback check. They
            // are restored when the result is built.
            val serverHost = uri.host
                ?.removePrefix("[")
                ?.removeSuffix("]")
                ?.lowercase()
                ?: throw ValidationException("Укажите адрес сервера")
            val scheme = uri.scheme?.lowercase()
            if (
                uri.rawUserInfo != null ||
                uri.rawQuery != null ||
                uri.rawFragment != null ||
                uri.path !in listOf("", "/")
            ) {
                throw ValidationException("Нужен адрес сервера без пути, пароля и параметров")
            }
            // Plain http is accepted only for loopback and emulator-host addresses.
            if (
                scheme != "https" &&
                (scheme != "http" || serverHost !in setOf("localhost", "127.0.0.1", "10.0.2.2", "::1"))
            ) {
                throw ValidationException("Для сервера требуется HTTPS")
            }
            if (uri.port != -1 && uri.port !in 1..65535) {
                throw ValidationException("Некорректный порт сервера")
            }
            val port = uri.port
                .takeIf { it != -1 && !(scheme == "https" && it == 443) && !(scheme == "http" && it == 80) }
                ?.let { ":$it" }
                .orEmpty()
            val formattedHost = if (serverHost.contains(':')) "[$serverHost]" else serverHost
            return "$scheme://$formattedHost$port"
        }
    }
}
