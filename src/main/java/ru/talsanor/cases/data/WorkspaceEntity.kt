/*
 * Room table holding one row that binds the workspace to an owner; rows that keep the default slot
 * all share one key.
 */
package ru.talsanor.cases.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "workspace")
data class WorkspaceEntity(
    @PrimaryKey val slot: Int = singletonId,
    val ownerId: String,
) {
    companion object {
        // The slot that LocalDao.workspace() reads.
        const val singletonId = 1
    }
}
