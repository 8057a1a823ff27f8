/*
 * Tests ScheduleRules. manual turns date, time and zone text into a normalised Schedule. instant
 * gives a moment only for a fully resolved Schedule. normalize checks a stored Schedule's offset
 * against its zone and basis.
 */
package ru.talsanor.cases.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import java.time.Instant
import org.junit.Test

class ScheduleRulesTest {
    @Test
    fun confirmedZoneResolvesToAnInstant() {
        // A padded date and seconds in the time are accepted; the seconds are dropped.
        val value = ScheduleRules.manual(" 2024-03-10 ", "09:05:00", "Europe/Moscow")
        // The zone gives an offset of 180 minutes, so 09:05 local time is 06:05 UTC on the next
        // line.
        assertEquals(Schedule("2024-03-10", "09:05", "Europe/Moscow", 180, ZoneBasis.OWNER_CONFIRMED, TimeResolution.RESOLVED), value)
        assertEquals(Instant.parse("2024-03-10T06:05:00Z"), ScheduleRules.instant(value))
    }

    @Test
    fun blankInputsAndUnknownZoneStayUnresolved() {
        // A blank time and an empty zone leave a date-only Schedule with no instant.
        val value = ScheduleRules.manual("2024-03-10", " ", "")
        assertEquals(Schedule(localDate = "2024-03-10"), value)
        assertNull(ScheduleRules.instant(value))
    }

    @Test
    fun fallBackOverlapWithoutOffsetIsAmbiguous() {
        // 02:30 occurs twice on the autumn changeover day in that zone, so without an offset the
        // time is ambiguous.
        assertEquals(TimeResolution.AMBIGUOUS, ScheduleRules.manual("2024-10-27", "02:30", "Europe/Berlin").resolution)
    }

    @Test
    fun scheduleErrors() {
        rejects("Дата должна быть в формате ГГГГ-ММ-ДД") { ScheduleRules.manual("10.03.2024", null, null) }
        // The hour needs two digits.
        rejects("Время должно быть в формате ЧЧ:мм") { ScheduleRules.manual("2024-03-10", "9:05", null) }
        rejects("Некорректное время") { ScheduleRules.manual("2024-03-10", "25:00", null) }
        rejects("Время можно указать только вместе с датой") { ScheduleRules.manual(null, "09:00", null) }
        // A fixed offset is not accepted as a zone name.
        rejects("Выберите часовой пояс IANA; фиксированное смещение хранится отдельно") { ScheduleRules.manual("2024-03-10", null, "+03:00") }
        // 02:30 falls in the spring gap in that zone and does not exist.
        rejects("Такого местного времени нет в выбранном часовом поясе") { ScheduleRules.manual("2024-03-31", "02:30", "Europe/Berlin") }
        // An offset without a basis is refused.
        rejects("У смещения должно быть подтверждённое основание") { ScheduleRules.normalize(Schedule("2024-03-10", offsetMinutes = 180)) }
        rejects("Смещение не соответствует выбранному часовому поясу") {
            // 120 minutes does not match the 180 the zone gives.
            ScheduleRules.normalize(Schedule("2024-03-10", "09:00", "Europe/Moscow", 120, ZoneBasis.OWNER_CONFIRMED))
        }
    }
}
