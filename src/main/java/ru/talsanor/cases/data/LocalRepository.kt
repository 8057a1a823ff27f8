package ru.talsanor.cases.data

import android.content.Context
import androidx.room.Room
import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.ProfileRecord
import ru.talsanor.cases.domain.SyncAccount
import ru.talsanor.cases.domain.newId
import ru.talsanor.cases.domain.requireUuid

class LocalRepository(
    context: Context,
    databaseName: String = "talsanor-offline-v1.db",
    private val ownerIdOverride: String? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val syncAccount: SyncAccount? = null,
    private val onPendingChanged: () -> Unit = {},
) : AutoCloseable {
    init {
        // Only letters, digits, "_", "." and "-" ending in ".db", so the name cannot contain a
        // path separator.
        require(databaseName.matches(Regex("[A-Za-z0-9_.-]+\\.db"))) { "Некорректное имя локальной базы" }
        ownerIdOverride?.let(::requireUuid)
    }
    private val database = Room.databaseBuilder(
        context.applicationContext,
        LocalDatabase::class.java,
        databaseName,
    )
        .addMigrations(LOCAL_MIGRATION_1_2, LOCAL_MIGRATION_2_3, LOCAL_MIGRATION_3_4)
        .enableMultiInstanceInvalidation()
        .build()
    private val dao = database.dao()
    private val syncStore = syncAccount?.let {
        // A sync account is accepted only when its ownerId equals ownerIdOverride, so the sync
        // store never works on another workspace's records.
        require(it.ownerId == ownerIdOverride)
        LocalSyncStore(database, dao, it, clock)
    }
    private val owner = MutableStateFlow<String?>(null)
    private val initialization = Mutex()
    // Nothing is emitted until initialize sets the owner, and an owner change cancels the previous
    // query; equal consecutive snapshots are dropped.
    val snapshots: Flow<AppSnapshot> = owner.filterNotNull().flatMapLatest { value ->
        dao.observe(value).map { rows ->
            val byId = rows.associateBy { it.id }
            // Any row with a pending mutation counts, deleted rows included.
            val pendingTypes = rows.asSequence()
                .filter { it.pendingMutationSeq != null }
                .map { it.type }
                .toSet()
            AppSnapshot(
                profile = dao.profile(value)?.let(RecordCodec::profile),
                clients = rows.filter { it.type == "client" }.mapNotNull { RecordCodec.client(it, it.deleted) },
                cases = rows.filter { it.type == "case" }.mapNotNull { RecordCodec.case(it, it.deleted) },
                documents = rows.filter { it.type == "document" }.mapNotNull { RecordCodec.document(it, it.deleted) },
                events = rows.filter { it.type == "event" }.mapNotNull { RecordCodec.event(it, it.deleted) },
                expenses = rows.filter { it.type == "expense" }.mapNotNull { RecordCodec.expense(it, it.deleted) },
                files = rows.filter { it.type == "file" }.mapNotNull { RecordCodec.file(it, it.deleted) },
                payments = rows.filter { it.type == "payment" }.mapNotNull { RecordCodec.payment(it, it.deleted) },
                pendingLocalEntityTypes = pendingTypes,
                workCarryovers = rows.filter { it.type == "work_carryover" }.mapNotNull {
                    RecordCodec.workCarryover(it, it.deleted)
                },
                conflicts = rows.filter { it.type == "conflict" }.mapNotNull {
                    RecordCodec.syncConflict(it, it.deleted)
                },
                laws = rows.filter { it.type == "law" }.mapNotNull {
                    RecordCodec.law(it, it.deleted)
                },
                signedLaws = rows.filter { it.type == "signed_law" }.mapNotNull {
                    RecordCodec.signedLaw(it, it.deleted)
                },
                courtPractice = rows.filter { it.type == "court_practice" }.mapNotNull {
                    RecordCodec.courtPractice(it, it.deleted)
                },
                knowledgeRequests = rows.filter { it.type == "knowledge_request" }.mapNotNull {
                    RecordCodec.knowledgeRequest(it, it.deleted)
                },
            )
        }
    }.distinctUntilChanged()
    suspend fun initialize() {
        initialization.withLock {
            // Checked under the mutex, so concurrent callers run setup once and later calls return
            // at once.
            if (owner.value != null) return
            val current = database.withTransaction {
                // The override wins, then the stored workspace; otherwise a new id is saved in the
                // same transaction.
                val workspace = ownerIdOverride ?: dao.workspace()?.ownerId ?: newId().also {
                    dao.insertWorkspace(WorkspaceEntity(ownerId = it))
                }
                requireUuid(workspace)
                // The profile is seeded at version 1 only when missing, and an existing profile is
                // never overwritten.
                if (dao.record(workspace, workspace) == null) dao.putRecord(
                    RecordEntity(
                        workspace,
                        workspace,
                        "profile",
                        null,
                        1L,
                        false,
                        RecordCodec.payload(ProfileRecord(workspace, 1L, null)),
                    ),
                )
                syncStore?.initialize()
                workspace
            }
            // The owner is published only after the transaction commits, so snapshots never
            // observe a workspace whose profile row is not yet written.
            owner.value = current
        }
    }
    private suspend fun currentOwner(): String {
        // Any caller triggers lazy setup, so no separate initialize call is needed first.
        initialize()
        return requireNotNull(owner.value)
    }
}
