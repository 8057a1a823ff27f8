/*
 * Turns an app snapshot into a list of reminder entries ordered by fire time, plus issues for
 * hearings that cannot be reminded. plan handles each planned, live hearing of a live case that
 * belongs to the snapshot owner. It asks ruleFor for the most specific rule and normalizes the
 * schedule. Then it either derives fire times from offsets before an exact instant or, for a
 * date-only hearing under the DAY_BEFORE policy, makes one reminder on the previous day. entry
 * hashes a key for each reminder, so callers can pass keys they already scheduled and keep those
 * reminders until they expire.
 */
package ru.talsanor.cases.reminders

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.DateOnlyPolicy
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.HearingStatus
import ru.talsanor.cases.domain.ReminderRuleRecord
import ru.talsanor.cases.domain.ReminderScope
import ru.talsanor.cases.domain.ScheduleRules
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.displayDate
import ru.talsanor.cases.domain.displaySchedule
import ru.talsanor.cases.domain.scheduleClarification

object ReminderPlanner {
    /**
     * Offsets in seconds (one day, one hour, fifteen minutes), used when no rule matches the
     * hearing.
     */
    val defaultOffsets: List<Int> = listOf(86_400, 3_600, 900)

    /**
     * Picks the owner's live rule of the most specific matching scope, or returns null when none
     * matches. A duplicate at the winning scope throws instead of being resolved. Example: one
     * HEARING rule and two CASE rules yield the HEARING rule, but two CASE rules with no HEARING
     * rule throw.
     */
    fun ruleFor(snapshot: AppSnapshot, hearing: HearingRecord): ReminderRuleRecord? {
        val candidates = snapshot.reminderRules.filter { !it.deleted && it.ownerId == snapshot.ownerId }
            .filter {
                when (it.scope) {
                    // An OWNER rule that carries a targetId never matches.
                    ReminderScope.OWNER -> it.targetId == null
                    ReminderScope.CASE -> it.targetId == hearing.caseId
                    ReminderScope.HEARING -> it.targetId == hearing.id
                }
            }
            // The most specific scope wins: hearing, then case, then owner.
            .sortedWith(compareByDescending<ReminderRuleRecord> {
                when (it.scope) {
                    ReminderScope.HEARING -> 2
                    ReminderScope.CASE -> 1
                    ReminderScope.OWNER -> 0
                }
            }.thenBy { it.id })
        val selected = candidates.firstOrNull() ?: return null
        // Sorting by id only makes the order deterministic; it does not settle a conflict.
        if (candidates.count { it.scope == selected.scope } != 1) {
            throw ValidationException("Найдены конфликтующие правила напоминаний; разрешите конфликт синхронизации")
        }
        return selected
    }

    fun plan(
        workspaceKey: String,
        snapshot: AppSnapshot,
        settings: ReminderDeviceSettings,
        nowMillis: Long,
        alreadyScheduledKeys: Set<String> = emptySet(),
    ): ReminderPlan {
        // Disabled settings give an empty plan with no issues either.
        if (!settings.enabled) return ReminderPlan(emptyList(), emptyList())
        val cases = snapshot.cases.filter { !it.deleted && it.ownerId == snapshot.ownerId }.associateBy { it.id }
        val entries = mutableListOf<ReminderEntry>()
        val issues = mutableListOf<ReminderIssue>()
        for (hearing in snapshot.hearings) {
            // Hearings whose case is missing, deleted or owned by someone else are skipped without
            // an issue.
            val case = cases[hearing.caseId] ?: continue
            if (hearing.ownerId != snapshot.ownerId || hearing.deleted || hearing.status != HearingStatus.PLANNED) continue
            val rule = try {
                ruleFor(snapshot, hearing)
            } catch (exception: ValidationException) {
                issues += ReminderIssue(case.id, hearing.id, exception.message ?: "Конфликт правил напоминаний", case.title, case.number)
                continue
            }
            // A matching but disabled rule silences the hearing, while having no rule at all means
            // default offsets.
            if (rule?.enabled == false) continue
            val schedule = try {
                ScheduleRules.normalize(hearing.schedule)
            } catch (exception: IllegalArgumentException) {
                issues += ReminderIssue(case.id, hearing.id, exception.message ?: "Уточните время и часовой пояс", case.title, case.number)
                continue
            }
            val instant = try {
                ScheduleRules.instant(schedule)
            } catch (exception: Exception) {
                // An instant that cannot be computed is treated as not exact, so the date-only or
                // clarification branch decides.
                null
            }
            if (instant != null) {
                // Past hearings are skipped only when no scheduled keys are given. Otherwise their
                // earlier entries may still be kept until they expire.
                if (instant.toEpochMilli() <= nowMillis && alreadyScheduledKeys.isEmpty()) continue
                // Offsets are limited to at most one year before the hearing.
                val offsets = (rule?.offsetsSeconds ?: defaultOffsets)
                    .filter { it in 0..31_536_000 }.distinct().sortedDescending()
                offsets.forEach { offset ->
                    val fire = instant.minusSeconds(offset.toLong()).toEpochMilli()
                    // Expiry is the earlier of one hour after firing and the hearing start, with a
                    // one-minute grace for offset 0. Example: offset 900 expires at the start,
                    // while 86400 fires 24 h before and expires 23 h before.
                    val expires = minOf(instant.toEpochMilli() + if (offset == 0) 60_000L else 0L, fire + 3_600_000L)
                    val entry = entry(workspaceKey, snapshot.ownerId, case, hearing, fire, expires, offset, displaySchedule(schedule), false)
                    // Keeps the entry if it still lies ahead, or was already scheduled and has not
                    // expired.
                    if ((fire > nowMillis || entry.key in alreadyScheduledKeys) && entry.expiresAtMillis > nowMillis) entries += entry
                }
            } else if (schedule.localDate != null && schedule.localTime == null && rule?.dateOnlyPolicy == DateOnlyPolicy.DAY_BEFORE) {
                // Hearing has only a date: remind on the previous day at the configured time and zone.
                val zone = settings.dateOnlyZoneId?.let { runCatching { ZoneId.of(it) }.getOrNull() }
                val time = settings.dateOnlyTime?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
                val date = runCatching { LocalDate.parse(schedule.localDate) }.getOrNull()
                if (zone == null || time == null || date == null) {
                    issues += ReminderIssue(case.id, hearing.id, "Для даты без времени выберите час напоминания и часовой пояс в настройках уведомлений", case.title, case.number)
                    continue
                }
                val local = date.minusDays(1).atTime(time)
                // This yields no offset in a daylight-saving gap and two in an overlap, and both
                // cases are reported.
                val offsets = zone.rules.getValidOffsets(local)
                if (offsets.size != 1) {
                    issues += ReminderIssue(case.id, hearing.id, "Время напоминания неоднозначно при переводе часов; выберите другое время", case.title, case.number)
                    continue
                }
                val fire = local.toInstant(offsets.single()).toEpochMilli()
                // Expires at the start of the day after the hearing date in the chosen zone. The
                // offset 86400 is recorded as the nominal one-day lead.
                val entry = entry(workspaceKey, snapshot.ownerId, case, hearing, fire, date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(), 86_400, "${displayDate(schedule.localDate)} · время заседания не указано", true)
                if ((fire > nowMillis || entry.key in alreadyScheduledKeys) && entry.expiresAtMillis > nowMillis) entries += entry
            } else {
                issues += ReminderIssue(
                    case.id,
                    hearing.id,
                    scheduleClarification(schedule) ?: "Уточните время и часовой пояс",
                    case.title,
                    case.number,
                )
            }
        }
        // Ties in fire time are ordered by key so the result is stable.
        return ReminderPlan(
            entries.sortedWith(compareBy<ReminderEntry> { it.fireAtMillis }.thenBy { it.key }),
            issues,
        )
    }

    private fun entry(
        workspace: String,
        owner: String,
        case: CaseRecord,
        hearing: HearingRecord,
        fire: Long,
        expires: Long,
        offset: Int,
        display: String,
        dateOnly: Boolean,
    ): ReminderEntry {
        // The key changes whenever the scope, hearing, fire time, expiry, offset or date-only flag
        // changes, so a moved hearing gets new keys. The revision is not part of the key.
        val key = reminderHash("${reminderScope(workspace, owner)}|${hearing.id}|$fire|$expires|$offset|$dateOnly")
        // A blank hearing court falls back to the case court.
        return ReminderEntry(key, case.id, hearing.id, hearing.revision, case.title, case.number, hearing.court.ifBlank { case.court }, display, fire, expires, offset, dateOnly)
    }

    /**
     * Maps each hearing id to a hash of the string forms of deleted, status, schedule, place and
     * court. Unlike plan, this keeps deleted and non-planned hearings of the owner's live cases.
     */
    fun acceptedSignatures(snapshot: AppSnapshot): Map<String, String> {
        val caseIds = snapshot.cases.filter { it.ownerId == snapshot.ownerId && !it.deleted }.map { it.id }.toSet()
        return snapshot.hearings.filter { it.ownerId == snapshot.ownerId }.filter { it.caseId in caseIds }
            .associate { it.id to reminderHash("${it.deleted}|${it.status}|${it.schedule}|${it.place}|${it.court}") }
    }
}
