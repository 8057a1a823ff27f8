/*
 * Immutable summary holding a nullable nearest HearingRecord, an Int count and a list of
 * HearingRecord values.
 */
package ru.talsanor.cases.ui

import ru.talsanor.cases.domain.HearingRecord

data class NextHearingSummary(val nearest: HearingRecord?, val futureCount: Int, val incomplete: List<HearingRecord>)
