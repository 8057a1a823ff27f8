package ru.talsanor.cases.data

/**
 * Every record lookup here is scoped to this single owner.
 */
class LocalSyncStore(private val dao: LocalDao, private val owner: String) {
    suspend fun error(message: String) = touch(message)
    suspend fun success() = touch(success = true)

    // Raises the stored revision of the owner's record, if it exists.
    private suspend fun bumpTarget(id: String) {
        // Copy keeps other fields unchanged; revision 4 is stored as 5.
        dao.record(owner, id)?.let { dao.putRecord(it.copy(revision = it.revision + 1)) }
    }
}
