/*
 * Holds one reminder rule as an immutable value. Its defaults describe an enabled rule for the
 * whole owner, firing one day, one hour and fifteen minutes ahead.
 */
package ru.talsanor.cases.domain

data class ReminderRuleRecord(
    val id: String = newId(),
    val ownerId: String = "",
    val revision: Long = 0,
    val deleted: Boolean = false,
    val fieldRevisions: Map<String, Long> = emptyMap(),
    val scope: ReminderScope = ReminderScope.OWNER,
    val targetId: String? = null,
    val enabled: Boolean = true,
    val offsetsSeconds: List<Int> = listOf(86400, 3600, 900),
    val dateOnlyPolicy: DateOnlyPolicy = DateOnlyPolicy.DISABLED,
)
