/*
 * Sorts court requests from most to least recently updated.
 */
package ru.talsanor.cases.data

class GuestCourtStorePreviousValuesComparator : Comparator<CourtRequestEntity> {
    /**
     * Equal timestamps compare as 0, so a stable sort such as sortedWith keeps those requests in
     * their incoming order.
     */
    override fun compare(a: CourtRequestEntity, b: CourtRequestEntity): Int =
        compareValues(b.updatedAtMillis, a.updatedAtMillis)
}
