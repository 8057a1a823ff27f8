/*
 * Validates and normalizes domain records before they are used. Each function checks ids with
 * requireUuid, enforces length limits through limited, and rejects bad input with a
 * ValidationException whose Russian message is shown to the user. It stops at the first rule that
 * fails. On success it returns a copy with trimmed text and normalized schedules or dates. custom
 * judges a field value against its FieldDefinition's type and options.
 */
package ru.talsanor.cases.domain

import java.math.BigDecimal
import java.net.URI
import java.time.LocalDate

object RecordRules {
    fun case(value: CaseRecord): CaseRecord {
        requireUuid(value.id)
        // The title is trimmed before the check, so surrounding spaces don't count toward 300 and
        // a whitespace-only title is treated as empty.
        val title = limited(value.title.trim(), 300, "Название")
        checkValue(title.isNotEmpty(), "Укажите название дела")
        // These fields are measured untrimmed but stored trimmed in the returned copy.
        limited(value.number, 200, "Номер дела")
        limited(value.court, 500, "Суд")
        limited(value.instance, 200, "Инстанция")
        limited(value.notes, 50_000, "Примечания")
        // A blank link becomes null, so an empty optional link is dropped rather than rejected.
        val source = value.sourceUrl?.trim()?.takeIf { it.isNotEmpty() }
        source?.let {
            limited(it, 3000, "Ссылка")
            val uri = try { URI(it) } catch (_: Exception) { throw ValidationException("Некорректная ссылка") }
            checkValue(
                uri.scheme in listOf("http", "https") && !uri.rawAuthority.isNullOrBlank() && uri.rawUserInfo == null,
                "Допустима только обычная HTTP(S)-ссылка без пароля",
            )
        }
        // plaintiffs and defendants have their own list fields, so they may not also appear as
        // role keys.
        checkValue(
            value.partyRoles.keys.all { it !in setOf("plaintiffs", "defendants") && it in PARTY_LABELS },
            "Неизвестная роль участника",
        )
        // numberAliases passes 100 to names; the other lists use its default.
        return value.copy(
            title = title,
            number = value.number.trim(),
            court = value.court.trim(),
            instance = value.instance.trim(),
            sourceUrl = source,
            plaintiffs = names(value.plaintiffs),
            defendants = names(value.defendants),
            numberAliases = names(value.numberAliases, 100),
            partyRoles = value.partyRoles.mapValues { names(it.value) },
        )
    }

    fun hearing(value: HearingRecord): HearingRecord {
        requireUuid(value.id)
        requireUuid(value.caseId)
        limited(value.court, 500, "Суд")
        limited(value.instance, 200, "Инстанция")
        limited(value.place, 500, "Место")
        limited(value.notes, 50_000, "Примечания")
        limited(value.resultText, 20_000, "Результат")
        return value.copy(
            court = value.court.trim(),
            instance = value.instance.trim(),
            place = value.place.trim(),
            schedule = ScheduleRules.normalize(value.schedule),
        )
    }

    fun event(value: CaseEventRecord): CaseEventRecord {
        requireUuid(value.id)
        requireUuid(value.caseId)
        val title = limited(value.title.trim(), 300, "Название события")
        checkValue(title.isNotEmpty(), "Укажите название события")
        limited(value.notes, 50_000, "Примечания")
        val schedule = ScheduleRules.normalize(value.schedule)
        // The date is checked after normalization, so it must survive ScheduleRules.normalize.
        checkValue(schedule.localDate != null, "Укажите дату события")
        return value.copy(title = title, schedule = schedule)
    }

    fun definition(value: FieldDefinition): FieldDefinition {
        requireUuid(value.id)
        val label = limited(value.label.trim(), 200, "Название поля")
        checkValue(label.isNotEmpty(), "Укажите название поля")
        // For example, two options sharing one id make the distinct count smaller than the size,
        // and the definition is rejected.
        checkValue(
            value.options.size <= 100 && value.options.map { it.id }.distinct().size == value.options.size,
            "Варианты должны иметь разные идентификаторы",
        )
        // Only a CHOICE field may carry options.
        checkValue(
            value.type == FieldType.CHOICE || value.options.isEmpty(),
            "Варианты доступны только для поля «Выбор»",
        )
        val options = value.options.map {
            requireUuid(it.id)
            val optionLabel = limited(it.label.trim(), 200, "Вариант")
            checkValue(optionLabel.isNotEmpty(), "Название варианта не может быть пустым")
            it.copy(label = optionLabel)
        }
        return value.copy(label = label, options = options)
    }

    fun custom(definition: FieldDefinition, value: FieldValueData): FieldValueData {
        // Empty is accepted for every type, so clearing a field never fails validation.
        if (value == FieldValueData.Empty) return value
        when (definition.type) {
            FieldType.TEXT, FieldType.LONG_TEXT -> {
                checkValue(value is FieldValueData.Text, "Ожидается текст")
                // The cast is reached only because checkValue has already rejected any other
                // subtype.
                val text = value as FieldValueData.Text
                limited(text.value, if (definition.type == FieldType.TEXT) 1000 else 50_000, "Значение поля")
            }
            FieldType.NUMBER -> {
                checkValue(value is FieldValueData.NumberValue, "Ожидается число")
                val number = value as FieldValueData.NumberValue
                limited(number.value, 100, "Число")
                // BigDecimal is used only to validate, and the original string is kept; "1e3"
                // passes and is stored as typed.
                try { BigDecimal(number.value) }
                catch (_: Exception) { throw ValidationException("Введите точное десятичное число") }
            }
            FieldType.DATE -> {
                checkValue(value is FieldValueData.DateValue, "Ожидается дата")
                val date = value as FieldValueData.DateValue
                // The returned copy holds the ISO form of the parsed date. "0000-01-01" parses but
                // fails the year rule. The first catch rethrows that message so the generic one
                // doesn't replace it.
                return try {
                    val parsed = LocalDate.parse(date.value)
                    checkValue(parsed.year in 1..9999, "Год должен быть от 1 до 9999")
                    date.copy(parsed.toString())
                } catch (exception: ValidationException) {
                    throw exception
                } catch (_: Exception) {
                    throw ValidationException("Некорректная дата дополнительного поля")
                }
            }
            FieldType.DATETIME -> {
                checkValue(value is FieldValueData.DateTimeValue, "Ожидаются дата и время")
                val dateTime = value as FieldValueData.DateTimeValue
                return dateTime.copy(ScheduleRules.normalize(dateTime.value))
            }
            FieldType.CHOICE -> {
                checkValue(value is FieldValueData.ChoiceValue, "Выберите вариант")
                val choice = value as FieldValueData.ChoiceValue
                // The option id must exist among the definition's current options.
                checkValue(definition.options.any { it.id == choice.optionId }, "Этот вариант отсутствует в поле")
            }
            FieldType.BOOLEAN -> checkValue(value is FieldValueData.BooleanValue, "Ожидается флажок")
        }
        // TEXT, NUMBER, CHOICE and BOOLEAN values come back unchanged once checked.
        return value
    }
}
