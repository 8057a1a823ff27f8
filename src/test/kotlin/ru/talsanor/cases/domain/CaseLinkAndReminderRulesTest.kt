/*
 * Checks the normalising rules for case links and reminder rules: what they rewrite and which
 * input they refuse, with the exact ValidationException message.
 */
package ru.talsanor.cases.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class CaseLinkAndReminderRulesTest {
    @Test
    fun linkEndsAreOrdered() {
        val (a, b) = listOf(newId(), newId()).sorted()
        // Ends given in reverse order come back swapped, so caseAId sorts before caseBId.
        val link = CaseLinkRules.normalize(CaseLinkRecord(caseAId = b, caseBId = a))
        assertEquals(a to b, link.caseAId to link.caseBId)
        rejects("Дело нельзя связать с самим собой") { CaseLinkRules.normalize(CaseLinkRecord(caseAId = a, caseBId = a)) }
        // An end that is not a UUID is refused.
        rejects("Некорректный идентификатор записи") { CaseLinkRules.normalize(CaseLinkRecord(caseAId = a, caseBId = "b")) }
    }

    @Test
    fun reminderOffsetsAreDistinctAndDescending() {
        val rule = ReminderRuleRecord(scope = ReminderScope.CASE, targetId = newId(), offsetsSeconds = listOf(900, 86_400, 900))
        // 900, 86 400, 900 become 86 400, 900: the duplicate goes and larger offsets come first.
        assertEquals(listOf(86_400, 900), ReminderRuleRules.normalize(rule).offsetsSeconds)
    }

    @Test
    fun reminderErrors() {
        // With the default scope a target is refused, with HEARING a missing target is refused,
        // and a negative offset is refused.
        rejects("Общее правило не привязано к делу") { ReminderRuleRules.normalize(ReminderRuleRecord(targetId = newId())) }
        rejects("Выберите дело или заседание") { ReminderRuleRules.normalize(ReminderRuleRecord(scope = ReminderScope.HEARING)) }
        rejects("Неверные интервалы напоминаний") { ReminderRuleRules.normalize(ReminderRuleRecord(offsetsSeconds = listOf(-1))) }
    }
}
