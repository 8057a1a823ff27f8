/*
 * Lists the input kinds a custom field can take, each with a user-facing label.
 */
package ru.talsanor.cases.domain

enum class FieldType(val label: String) {
    TEXT("Короткий текст"),
    LONG_TEXT("Длинный текст"),
    NUMBER("Число"),
    DATE("Дата"),
    DATETIME("Дата и время"),
    CHOICE("Выбор"),
    BOOLEAN("Флажок")
}
