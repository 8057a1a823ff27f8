/*
 * Holds a schedule's optional local date, time, IANA zone and minute offset, plus how trustworthy
 * they are.
 */
package ru.talsanor.cases.domain

data class Schedule(
    val localDate: String? = null,
    val localTime: String? = null,
    val zoneId: String? = null,
    val offsetMinutes: Int? = null,
    val zoneBasis: ZoneBasis = ZoneBasis.UNKNOWN,
    val resolution: TimeResolution = TimeResolution.UNRESOLVED,
)
