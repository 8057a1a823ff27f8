/*
 * Holds one conflicting field's path, label, and local versus server values.
 */
package ru.talsanor.cases.ui

data class ConflictFieldUi(val path: String, val label: String, val localValue: String, val serverValue: String)
