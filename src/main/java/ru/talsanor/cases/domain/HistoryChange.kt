/*
 * One field's before and after values; either may be null.
 */
package ru.talsanor.cases.domain

data class HistoryChange(val field: String, val label: String, val before: String?, val after: String?)
