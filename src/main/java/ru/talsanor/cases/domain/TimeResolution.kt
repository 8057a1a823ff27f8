/*
 * Three-valued enum, declared in the order UNRESOLVED, RESOLVED, AMBIGUOUS, which sets their
 * ordinals.
 */
package ru.talsanor.cases.domain

enum class TimeResolution {
    UNRESOLVED,
    RESOLVED,
    AMBIGUOUS,
}
