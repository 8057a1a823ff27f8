/*
 * Validates a reminder rule and returns a copy with its offsets deduplicated and ordered. The
 * first broken rule throws ValidationException.
 */
package ru.talsanor.cases.domain

object ReminderRuleRules {
    fun normalize(value: ReminderRuleRecord): ReminderRuleRecord {
        requireUuid(value.id)
        if (value.scope == ReminderScope.OWNER && value.targetId != null) {
            throw ValidationException("Общее правило не привязано к делу")
        }
        // Case and hearing scopes need a target that passes requireUuid, and a null target fails
        // with its own message.
        if (value.scope != ReminderScope.OWNER) {
            requireUuid(value.targetId ?: throw ValidationException("Выберите дело или заседание"))
        }
        // Offsets may range from zero up to one year (365 days) in seconds
        if (
            value.offsetsSeconds.size > 20 ||
            value.offsetsSeconds.any { it < 0 || it > 365 * 86_400 }
        ) {
            throw ValidationException("Неверные интервалы напоминаний")
        }
        // Duplicates are dropped and the largest offset comes first, so [900, 86400, 900] becomes
        // [86400, 900].
        return value.copy(offsetsSeconds = value.offsetsSeconds.distinct().sortedDescending())
    }
}
