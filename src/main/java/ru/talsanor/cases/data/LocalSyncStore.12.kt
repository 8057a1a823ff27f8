package ru.talsanor.cases.data

import ru.talsanor.cases.domain.RemoteEntity
import ru.talsanor.cases.domain.SyncOperation
import ru.talsanor.cases.domain.ValidationException

class LocalSyncStore(
    private val dao: LocalDao,
    private val owner: String,
    private val terminal: Set<String>,
) {
    suspend fun replaceCollection(kind:String, items:List<RemoteEntity>){
        // Checked before clearing, so a mixed or unknown batch leaves the cache untouched; an
        // empty list empties it.
        if(kind !in setOf("source_proposal","source_conflict","edit_conflict") || items.any { it.kind !=kind }) throw ValidationException("Эта коллекция не является кэшем предложений")
        dao.clearShadowKind(owner,kind);items.forEach{putRemote(it,false)};rebuild();touch()
    }
    /**
     * Throws if a pending entry has no frozen JSON.
     */
    suspend fun pendingActions()=dao.outbox(owner).filter { it.requestPath != null && it.status !in terminal }.map { SyncOperation(it.operationId,it.kind,it.entityId,it.parentId,it.action,requireNotNull(it.frozenJson),emptyList(),it.requestPath,it.expectedGeneration) }
    // Marks the entity (and, for cases and enforcements, its children, their payments and field values) as deleted.
    private suspend fun discardProjection(kind:String,id:String){
        if(kind=="field_value"){dao.values(owner).firstOrNull{it.id==id}?.let{dao.putValue(it.copy(revision=it.revision+1,deleted=true))};return}
        val records=dao.records(owner)
        var rows=records.filter{it.id==id||(kind in setOf("case","enforcement")&&it.parentId==id)}
        val ids=rows.map{it.id}.toSet()
        // Adds payments one level below the matched rows, so deleting a case also reaches payments
        // of its enforcements.
        rows=rows+records.filter{it.kind=="enforcement_payment"&&it.parentId in ids&&it.id !in ids}
        rows.filterNot{it.deleted}.forEach{dao.putRecord(it.copy(revision=it.revision+1,deleted=true))}
        // Already-deleted rows stay in this set, so their remaining live field values are still
        // marked deleted.
        val affected=rows.map{it.id}.toSet()
        dao.values(owner).filter{it.targetId in affected&&!it.deleted}.forEach{dao.putValue(it.copy(revision=it.revision+1,deleted=true))}
    }
}
