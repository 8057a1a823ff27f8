/*
 * Names the two places a custom field can apply, each with a display label.
 */
package ru.talsanor.cases.domain

enum class FieldScope(val label: String) {
    CASE("Дело"),
    HEARING("Заседание")
}
