/*
 * Supplies the fixed guest-import state that ConnectionBridge uses by default.
 */
package ru.talsanor.cases.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

val emptyGuestImports: StateFlow<GuestImportUi> = MutableStateFlow(GuestImportUi()).asStateFlow()
