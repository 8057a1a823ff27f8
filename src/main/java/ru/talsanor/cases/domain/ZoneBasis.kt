/*
 * Three-valued enum whose first constant, UNKNOWN, has ordinal zero.
 */
package ru.talsanor.cases.domain

enum class ZoneBasis {
    UNKNOWN,
    SOURCE,
    OWNER_CONFIRMED,
}
