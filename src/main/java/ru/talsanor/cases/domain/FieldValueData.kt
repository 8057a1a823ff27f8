/*
 * Holds a custom field's value as a closed set of variants, with Empty meaning no value; numbers
 * and plain dates are kept as strings, and choices are kept by option id.
 */
package ru.talsanor.cases.domain

sealed interface FieldValueData {
    data object Empty : FieldValueData
    data class Text(val value: String) : FieldValueData
    data class NumberValue(val value: String) : FieldValueData
    data class DateValue(val value: String) : FieldValueData
    data class DateTimeValue(val value: Schedule) : FieldValueData
    data class ChoiceValue(val optionId: String) : FieldValueData
    data class BooleanValue(val value: Boolean) : FieldValueData
}
