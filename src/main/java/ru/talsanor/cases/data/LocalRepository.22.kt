package ru.talsanor.cases.data

import androidx.room.withTransaction
import org.json.JSONObject
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.GuestCourtReview
import ru.talsanor.cases.domain.GuestSourceTransfer
import ru.talsanor.cases.domain.RemoteEntity
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.requireUuid

class LocalRepository(private val database: LocalDatabase, private val dao: LocalDao,
    private val clock: () -> Long, private val syncStore: LocalSyncStore?) : AutoCloseable {

    suspend fun completeGuestCourtRefresh(id:String,responseJson:String){
        val owner=currentOwner()
        // With a sync store, these guest-only calls refuse or return empty.
        if(syncStore!=null)throw ValidationException("Это запрос аккаунта")
        database.withTransaction{
            val row=dao.courtRequest(owner,requireUuid(id))?.domain()
                ?: throw ValidationException("Запрос не найден")
            // A request that already succeeded returns quietly, so repeating the completion does
            // not ingest the response a second time.
            if(row.phase=="succeeded")return@withTransaction
            if(row.kind!="refresh"||!row.active){
                throw ValidationException("Запрос уже не актуален")
            }
            val case=RecordCodec.case(live(owner,row.caseId,"case"))
            GuestCourtStore(dao,owner,clock).ingest(
                case,row,JSONObject(responseJson))
            // Ingest and this status update share one transaction, so a parse or ingest failure
            // leaves the row unfinished. The completion time stays after the last update even if
            // the clock lags: clock 1000 with update 1200 gives 1201.
            putCourt(owner,row.copy(
                phase="succeeded",responseJson=responseJson,errorMessage=null,
                completedAtMillis=maxOf(clock(),row.updatedAtMillis+1)
            ))
        }
    }
    suspend fun guestCourtDetails():List<RemoteEntity>{
        val owner=currentOwner()
        return if(syncStore!=null)emptyList()
        else database.withTransaction{GuestCourtStore(dao,owner,clock).details()}
    }
    suspend fun guestSourceTransfer(source:AppSnapshot):GuestSourceTransfer{
        val owner=currentOwner()
        return if(syncStore!=null)throw ValidationException("Источник должен быть локальными делами телефона")
        else database.withTransaction{GuestCourtStore(dao,owner,clock).transfer(source)}
    }
    suspend fun guestCourtReviews(caseId:String?=null):List<GuestCourtReview>{
        val owner=currentOwner()
        return if(syncStore!=null)emptyList()
        else database.withTransaction{GuestCourtStore(dao,owner,clock).reviews(caseId)}
    }

}
