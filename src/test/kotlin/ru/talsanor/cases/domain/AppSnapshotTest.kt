/*
 * Checks the read-side queries of AppSnapshot on one fixed snapshot: case search, the calendar
 * list and the next-hearing lookups. The snapshot holds three cases, one of them deleted, four
 * hearings and one event. The deleted case and its hearing show that deleted records stay out of
 * every result.
 */
package ru.talsanor.cases.domain

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Instant
import java.time.LocalDate

class AppSnapshotTest {
    private val supply = CaseRecord(title = "Поставка", number = "А40-123/24", plaintiffs = listOf("ООО «Семёрка»"))
    private val lease = CaseRecord(title = "аренда", workStatus = WorkStatus.COMPLETED)
    /**
     * Its hearing is dated earliest, yet it must never appear in search or calendar results.
     */
    private val gone = CaseRecord(title = "Удалённое", deleted = true)
    private val snapshot = AppSnapshot(
        cases = listOf(supply, lease, gone),
        hearings = listOf(
            HearingRecord(caseId = lease.id, court = "Тверской суд", schedule = Schedule("2024-05-02", "10:00")),
            HearingRecord(caseId = supply.id, schedule = Schedule("2024-05-02"), status = HearingStatus.HELD),
            HearingRecord(caseId = supply.id, schedule = Schedule()),
            HearingRecord(caseId = gone.id, schedule = Schedule("2024-05-01")),
        ),
        events = listOf(CaseEventRecord(caseId = supply.id, title = "Отзыв", schedule = Schedule("2024-05-01"))),
    )

    @Test
    fun searchFoldsLettersAndNumberSeparators() {
        // Deleted cases are dropped, and the result is not in input order: the lowercase title
        // comes before the capitalised one, which a plain code-point comparison of Cyrillic
        // letters would reverse.
        assertEquals(listOf(lease, supply), snapshot.matchingCases(""))
        // Matches through a plaintiff name with ё folded to е, and through the case number with
        // its dash and slash removed.
        assertEquals(listOf(supply), snapshot.matchingCases("семерка а4012324"))
        // This case is found only through the court named on its hearing.
        assertEquals(listOf(lease), snapshot.matchingCases("тверской"))
        // Leaving out archived cases drops the completed one.
        assertEquals(listOf(supply), snapshot.matchingCases("", includeArchived = false))
    }

    @Test
    fun calendarSortsByDateAndTimeWithUndatedLast() {
        val entries = snapshot.calendarEntries()
        // Dated entries come first by date. Within one day the timed hearing precedes the untimed
        // one, and the undated hearing comes last. The event's title is joined with its case
        // title.
        assertEquals(listOf("Отзыв · Поставка", "аренда", "Поставка", "Поставка"), entries.map { it.title })
        // The event without a time, the time without a zone and the hearing without a date each
        // carry a clarification; the held hearing without a time carries none.
        assertEquals(listOf("Уточните время события", "Уточните часовой пояс", null, "Дата не назначена"), entries.map { it.clarification })
        // Three entries: the undated hearing counts, the deleted case's hearing does not.
        assertEquals(3, snapshot.calendarEntries(onlyHearings = true).size)
        assertEquals(listOf("аренда"), snapshot.calendarEntries(query = "аренда").map { it.title })
    }

    @Test
    fun nextHearingSkipsDeletedOnes() {
        val deleted = HearingRecord(caseId = supply.id, deleted = true, schedule = Schedule("2030-01-10", "10:00", "Europe/Moscow", 180, ZoneBasis.OWNER_CONFIRMED, TimeResolution.RESOLVED))
        val withDeleted = snapshot.copy(hearings = snapshot.hearings + deleted)
        // Null here also means the held hearing dated after the reference day is not counted; only
        // the deleted hearing has a resolvable instant, so nearestHearing finds nothing either.
        assertEquals(null, withDeleted.nextDatedHearing(supply.id, LocalDate.parse("2024-05-01")))
        assertEquals(null, withDeleted.nearestHearing(supply.id, Instant.parse("2024-05-01T00:00:00Z")))
    }
}
