/*
 * Holds one workspace's UI state, which starts as a loading "guest" key with no repository, owner
 * or error.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.data.LocalRepository

data class WorkspaceUiHandle(
    val key: String = "guest",
    val repository: LocalRepository? = null,
    val ownerId: String? = null,
    val loading: Boolean = true,
    val error: String? = null,
)
