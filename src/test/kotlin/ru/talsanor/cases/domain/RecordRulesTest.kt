/*
 * Tests RecordRules for cases, events, custom field definitions and custom values. It covers the
 * trimming and collapsing they do on save and the ValidationException message for each refused
 * input.
 */
package ru.talsanor.cases.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RecordRulesTest {
    /**
     * Padded title and number, reused by every case test.
     */
    private val case = CaseRecord(title = "  Иск о взыскании ", number = " А40-1/2024 ")

    @Test
    fun caseIsTrimmedAndItsNamesCollapsed() {
        // A blank sourceUrl becomes null, and plaintiffs that are equal after trimming collapse to
        // one.
        val saved = RecordRules.case(case.copy(sourceUrl = "  ", plaintiffs = listOf(" ООО «Ромашка»", "ООО «Ромашка»")))
        assertEquals("Иск о взыскании", saved.title)
        assertEquals("А40-1/2024", saved.number)
        assertNull(saved.sourceUrl)
        assertEquals(listOf("ООО «Ромашка»"), saved.plaintiffs)
    }

    @Test
    fun caseErrors() {
        rejects("Укажите название дела") { RecordRules.case(case.copy(title = "   ")) }
        // A non-UUID id and an uppercased UUID are refused with different messages; the second
        // needs the standard lowercase form.
        rejects("Некорректный идентификатор записи") { RecordRules.case(case.copy(id = "case-1")) }
        rejects("Ожидается UUID v4 в стандартной записи") { RecordRules.case(case.copy(id = case.id.uppercase())) }
        rejects("Допустима только обычная HTTP(S)-ссылка без пароля") {
            // User info in the source link is refused.
            RecordRules.case(case.copy(sourceUrl = "https://user:pw@court.example/card"))
        }
        // Party role keys must be known ones, and this key is not accepted.
        rejects("Неизвестная роль участника") { RecordRules.case(case.copy(partyRoles = mapOf("plaintiffs" to listOf("Иванов")))) }
        // A blank defendant is refused rather than dropped, unlike the blank sourceUrl above.
        rejects("Список содержит пустое или слишком длинное значение") { RecordRules.case(case.copy(defendants = listOf(" "))) }
    }

    @Test
    fun eventNeedsTitleAndDate() {
        val event = CaseEventRecord(caseId = case.id, title = " Подать отзыв ", schedule = Schedule(localDate = "2024-05-01"))
        assertEquals("Подать отзыв", RecordRules.event(event).title)
        rejects("Укажите название события") { RecordRules.event(event.copy(title = "")) }
        // An empty Schedule has no date, so the event is refused.
        rejects("Укажите дату события") { RecordRules.event(event.copy(schedule = Schedule())) }
    }

    @Test
    fun definitionOptions() {
        val option = ChoiceOption(label = " Да ")
        val choice = FieldDefinition(label = " Исход ", type = FieldType.CHOICE, options = listOf(option))
        // Option labels are trimmed.
        assertEquals(listOf("Да"), RecordRules.definition(choice).options.map { it.label })
        // The same option twice repeats its id.
        rejects("Варианты должны иметь разные идентификаторы") { RecordRules.definition(choice.copy(options = listOf(option, option))) }
        // Options on a non-choice type are refused, not discarded.
        rejects("Варианты доступны только для поля «Выбор»") { RecordRules.definition(choice.copy(type = FieldType.TEXT)) }
        rejects("Название варианта не может быть пустым") { RecordRules.definition(choice.copy(options = listOf(ChoiceOption(label = " ")))) }
    }

    @Test
    fun customValuesFollowTheFieldType() {
        val date = FieldDefinition(label = "Срок", type = FieldType.DATE)
        // Empty is accepted and returned as is.
        assertEquals(FieldValueData.Empty, RecordRules.custom(date, FieldValueData.Empty))
        rejects("Ожидается дата") { RecordRules.custom(date, FieldValueData.Text("завтра")) }
        rejects("Некорректная дата дополнительного поля") { RecordRules.custom(date, FieldValueData.DateValue("2024-02-30")) }
        // A year above 9999 in extended form gets its own message.
        rejects("Год должен быть от 1 до 9999") { RecordRules.custom(date, FieldValueData.DateValue("+10000-01-01")) }
        val number = FieldDefinition(label = "Цена иска", type = FieldType.NUMBER)
        // The number keeps its written form, trailing zero included.
        assertEquals(FieldValueData.NumberValue("1.50"), RecordRules.custom(number, FieldValueData.NumberValue("1.50")))
        // A comma as decimal separator is refused.
        rejects("Введите точное десятичное число") { RecordRules.custom(number, FieldValueData.NumberValue("1,5")) }
        val choice = FieldDefinition(label = "Исход", type = FieldType.CHOICE, options = listOf(ChoiceOption(label = "Да")))
        // A fresh id is not among the field's options.
        rejects("Этот вариант отсутствует в поле") { RecordRules.custom(choice, FieldValueData.ChoiceValue(newId())) }
    }
}
