/*
 * Two modes for picking a proceeding type: automatic or manual.
 */
package ru.talsanor.cases.domain

enum class ProceedingChoice {
    AUTO,
    MANUAL
}
