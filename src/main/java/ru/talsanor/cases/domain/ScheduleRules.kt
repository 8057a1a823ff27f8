/*
 * Validates and canonicalises schedules and turns fully resolved ones into instants. Raw input
 * passes through manual or directly through normalize, which parses each part, checks the parts
 * against each other and the zone's rules, and sets the resolution. instant relies on that
 * resolution and returns an absolute time only for schedules marked RESOLVED.
 */
package ru.talsanor.cases.domain

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object ScheduleRules {
    /**
     * Blank inputs become null. Any non-blank zone marks the basis OWNER_CONFIRMED. No offset is
     * passed, so normalize can only infer one from the zone.
     */
    fun manual(date: String?, time: String?, zone: String?): Schedule =
        normalize(
            Schedule(
                localDate = date.valueOrNull(),
                localTime = time.valueOrNull(),
                zoneId = zone.valueOrNull(),
                zoneBasis = if (zone.isNullOrBlank()) ZoneBasis.UNKNOWN else ZoneBasis.OWNER_CONFIRMED,
            )
        )

    fun normalize(value: Schedule): Schedule {
        val localDate = value.localDate?.trim()?.takeIf { it.isNotEmpty() }
        val localTime = value.localTime?.trim()?.takeIf { it.isNotEmpty() }
        val parsedDate = localDate?.let {
            try { LocalDate.parse(it) } catch (_: Exception) { throw ValidationException("Дата должна быть в формате ГГГГ-ММ-ДД") }
        }
        checkValue(parsedDate == null || parsedDate.year in 1..9999, "Год должен быть от 1 до 9999")
        val parsedTime = localTime?.let {
            // The ValidationException from the format check is rethrown as is, so the generic
            // catch below does not replace its message. The pattern accepts hours up to 29, so a
            // value like "25:00" fails in LocalTime.parse and gets the generic message.
            try { checkValue(Regex("[0-2]\\d:[0-5]\\d(?::[0-5]\\d)?").matches(it), "Время должно быть в формате ЧЧ:мм"); LocalTime.parse(it) }
            catch (exception: ValidationException) { throw exception }
            catch (_: Exception) { throw ValidationException("Некорректное время") }
        }
        checkValue(parsedTime == null || parsedDate != null, "Время можно указать только вместе с датой")
        val zoneId = value.zoneId?.trim()?.takeIf { it.isNotEmpty() }
        // Only region IDs from the available set pass, so an offset-style ID such as "+03:00" is
        // rejected here; such a value belongs in offsetMinutes.
        checkValue(zoneId == null || zoneId in ZoneId.getAvailableZoneIds(), "Выберите часовой пояс IANA; фиксированное смещение хранится отдельно")
        val zone = zoneId?.let {
            try { ZoneId.of(it) } catch (_: Exception) { throw ValidationException("Неизвестный часовой пояс") }
        }
        val offset = value.offsetMinutes
        // The allowed range is -840 to 840 minutes.
        checkValue(offset == null || offset in -14 * 60..14 * 60, "Некорректное смещение часового пояса")
        checkValue(offset == null || value.zoneBasis != ZoneBasis.UNKNOWN, "У смещения должно быть подтверждённое основание")
        var confirmed = offset
        var resolution = TimeResolution.UNRESOLVED
        if (parsedDate != null && parsedTime != null) {
            if (zone != null) {
                // A local time in a spring-forward gap has no valid offsets and is rejected. One
                // in a fall-back overlap has two, for example 60 and 120.
                val offsets = zone.rules.getValidOffsets(LocalDateTime.of(parsedDate, parsedTime))
                checkValue(offsets.isNotEmpty(), "Такого местного времени нет в выбранном часовом поясе")
                // Historical offsets with leftover seconds cannot be stored in offsetMinutes
                // without losing precision.
                checkValue(offsets.all { it.totalSeconds % 60 == 0 }, "Историческое смещение этого пояса нельзя точно выразить минутами")
                val validMinutes = offsets.map { it.totalSeconds / 60 }
                checkValue(confirmed == null || confirmed in validMinutes, "Смещение не соответствует выбранному часовому поясу")
                if (value.zoneBasis != ZoneBasis.UNKNOWN) {
                    // An offset is inferred only when exactly one is valid. In an overlap with no
                    // confirmed offset, the result stays AMBIGUOUS.
                    if (confirmed == null && validMinutes.size == 1) confirmed = validMinutes.single()
                    resolution = if (confirmed == null) TimeResolution.AMBIGUOUS else TimeResolution.RESOLVED
                }
            } else if (confirmed != null && value.zoneBasis != ZoneBasis.UNKNOWN) {
                resolution = TimeResolution.RESOLVED
            }
        }
        return value.copy(
            localDate = parsedDate?.toString(),
            localTime = parsedTime?.format(DateTimeFormatter.ofPattern(if (parsedTime.second == 0) "HH:mm" else "HH:mm:ss")),
            zoneId = zoneId,
            offsetMinutes = confirmed,
            resolution = resolution,
        )
    }

    /**
     * Returns null unless every part is present and the schedule is RESOLVED. For example, "10:00"
     * with offset 180 yields 07:00 UTC on the same date.
     */
    fun instant(value: Schedule): Instant? {
        if (value.resolution != TimeResolution.RESOLVED || value.zoneBasis == ZoneBasis.UNKNOWN ||
            value.offsetMinutes == null || value.localDate == null || value.localTime == null) return null
        return try {
            val local = LocalDateTime.of(LocalDate.parse(value.localDate), LocalTime.parse(value.localTime))
            local.toInstant(ZoneOffset.ofTotalSeconds(value.offsetMinutes * 60))
        } catch (_: Exception) { null }
    }

    private fun String?.valueOrNull(): String? = this?.takeIf { it.isNotBlank() }
}
