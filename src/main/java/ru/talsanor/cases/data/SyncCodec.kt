/*
 * Converts stored record payloads, which use camelCase JSON, to the snake_case wire objects used
 * for sync and back, and builds Russian labels for changed values. toWire and fromWire handle the
 * entity kinds, and the record-level codecs call scheduleToWire and scheduleFromWire for nested
 * schedules. fieldToWire and fieldFromWire do the same for custom field values. canonical gives an
 * order-independent text form, which same, sameRevisionEntity and changed use to compare values.
 * changed finds the differing keys, patch turns them into sorted path/value entries, and apply
 * merges a delta into a copy; label and display render those paths and values.
 */
package ru.talsanor.cases.data

import org.json.JSONArray
import org.json.JSONObject
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.CaseEventStatus
import ru.talsanor.cases.domain.CaseLinkRecord
import ru.talsanor.cases.domain.CaseLinkRules
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.ChoiceOption
import ru.talsanor.cases.domain.DateOnlyPolicy
import ru.talsanor.cases.domain.DebtorDetails
import ru.talsanor.cases.domain.DebtorKind
import ru.talsanor.cases.domain.EnforcementPaymentRecord
import ru.talsanor.cases.domain.EnforcementRecord
import ru.talsanor.cases.domain.EnforcementRequirement
import ru.talsanor.cases.domain.EnforcementStatus
import ru.talsanor.cases.domain.FieldDefinition
import ru.talsanor.cases.domain.FieldScope
import ru.talsanor.cases.domain.FieldType
import ru.talsanor.cases.domain.FieldValueData
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.HearingStatus
import ru.talsanor.cases.domain.ProceedingAssignment
import ru.talsanor.cases.domain.ProceedingType
import ru.talsanor.cases.domain.ProfileRecord
import ru.talsanor.cases.domain.ReminderRuleRecord
import ru.talsanor.cases.domain.ReminderScope
import ru.talsanor.cases.domain.Rubles
import ru.talsanor.cases.domain.Schedule
import ru.talsanor.cases.domain.ScheduleRules
import ru.talsanor.cases.domain.SourceUpdateMode
import ru.talsanor.cases.domain.TimeResolution
import ru.talsanor.cases.domain.ValidationException
import ru.talsanor.cases.domain.WorkStatus
import ru.talsanor.cases.domain.ZoneBasis
import ru.talsanor.cases.domain.displaySchedule

object SyncCodec {
    /**
     * Lists ten wire kinds. fromWire has no "field_value" branch and throws for it; field values
     * are converted by fieldToWire and fieldFromWire.
     */
    val supported = setOf("case", "case_link", "hearing", "case_event", "enforcement", "enforcement_payment", "reminder_rule", "field_definition", "field_value", "profile")

    /**
     * Used by toWire only as the last rename step; a key missing here and from toWire's inline
     * cases keeps its name, so "title" stays "title".
     */
    private val names = mapOf("sourceUrl" to "source_url", "monitoringEnabled" to "monitoring_enabled", "numberAliases" to "number_aliases", "workStatus" to "work_status", "proceedingType" to "proceeding_type", "partyRoles" to "party_roles", "resultText" to "result_text", "defaultTimezone" to "default_timezone", "sourceUpdateMode" to "source_update_mode", "effectiveDate" to "effective_date", "documentSeries" to "document_series", "documentNumber" to "document_number", "documentDate" to "document_date", "proceedingNumber" to "proceeding_number", "proceedingDate" to "proceeding_date", "requirementType" to "requirement_type", "debtAmount" to "debt_amount", "paymentDate" to "payment_date", "debtorDetails" to "debtor_details")

    /**
     * org.json removes a key when put is given null, so null becomes JSONObject.NULL; the key then
     * stays on the wire as an explicit null.
     */
    fun JSONObject.set(key: String, value: Any?): JSONObject = put(key, value ?: JSONObject.NULL)
    /**
     * Returns null both when the key is absent and when it holds JSON null, unlike optString,
     * which returns an empty string.
     */
    fun JSONObject.text(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null
    /**
     * The extension above and this function compile to the same JVM signature, (JSONObject,
     * String), inside the object, so this one needs its own JVM name.
     */
    @JvmName("textOf")
    fun text(value: JSONObject, key: String): String? = value.text(key)
    /**
     * Parses a JSON array held in a string; text that is not a valid array makes JSONArray throw a
     * JSONException.
     */
    fun arrayStrings(value: String): List<String> = JSONArray(value).let { array -> (0 until array.length()).map { array.getString(it) } }

    /**
     * Sorts object keys at every level, so {"b":1,"a":"x"} and {"a":"x","b":1} both give
     * {"a":"x","b":1}. Array order is kept. Other values use toString, so the numbers 1 and 1.0
     * give "1" and "1.0" and compare unequal. Kotlin null and JSONObject.NULL both give "null".
     */
    fun canonical(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(prefix = "{", postfix = "}") { "${JSONObject.quote(it)}:${canonical(value.get(it))}" }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }
    /**
     * Structural equality built on canonical text, so key order never affects the result.
     */
    fun same(a: Any?, b: Any?): Boolean = canonical(a) == canonical(b)

    /**
     * Works on a copy re-parsed from text, so the removals never change a or b. Kinds other than
     * "case" and "enforcement" are compared whole.
     */
    fun sameRevisionEntity(kind: String, a: JSONObject, b: JSONObject): Boolean {
        // Drops derived fields that are not part of the entity's own revision.
        fun revisionFields(value: JSONObject): JSONObject = JSONObject(value.toString()).also { item ->
            if (kind == "case") listOf("custom_fields", "events", "hearings", "related_cases", "source_check", "enforcement_summaries").forEach(item::remove)
            // These are balance and payment totals carried on the enforcement object. Differences
            // in them alone do not count as a revision change.
            if (kind == "enforcement") listOf("payments", "payment_count", "collected_amount", "remaining_amount", "overpaid_amount", "balance_state", "unclassified_debtors", "debtor_details_conflict").forEach(item::remove)
        }
        return same(revisionFields(a), revisionFields(b))
    }

    /**
     * isNull is also true for a missing key, so an absent offsetMinutes becomes an explicit null.
     * Missing zoneBasis and resolution default to UNKNOWN and UNRESOLVED, and the enum names are
     * lowercased, e.g. "UNKNOWN" becomes "unknown".
     */
    fun scheduleToWire(j: JSONObject): JSONObject = JSONObject()
        .set("local_date", j.text("localDate"))
        .set("local_time", j.text("localTime"))
        .set("zone_id", j.text("zoneId"))
        .set("offset_minutes", if (j.isNull("offsetMinutes")) null else j.getInt("offsetMinutes"))
        .put("zone_basis", j.optString("zoneBasis", "UNKNOWN").lowercase())
        .put("resolution", j.optString("resolution", "UNRESOLVED").lowercase())

    /**
     * Uppercases the wire enums back to constant names; valueOf throws for an unknown name. The
     * values pass through ScheduleRules.normalize before being written back in the stored schedule
     * shape, so a round trip may not return the exact wire input.
     */
    fun scheduleFromWire(j: JSONObject): JSONObject = RecordCodec.schedule(
        ScheduleRules.normalize(Schedule(j.text("local_date"), j.text("local_time"), j.text("zone_id"), if (j.isNull("offset_minutes")) null else j.getInt("offset_minutes"), ZoneBasis.valueOf(j.optString("zone_basis", "unknown").uppercase()), TimeResolution.valueOf(j.optString("resolution", "unresolved").uppercase())))
    )

    /**
     * Copies each top-level key of the payload with a renamed key and a converted value. Keys not
     * matched by the when below pass through unchanged.
     */
    fun toWire(kind: String, payload: String): JSONObject {
        val source = JSONObject(payload)
        val result = JSONObject()
        source.keys().forEach { key ->
            if (key in setOf("caseId", "enforcementId", "debtorDetailsConflict", "proceedingAssignment")) return@forEach
            val value = source.get(key)
            val mapped = when {
                // Enum constant name to its wire key; a name that is not a WorkStatus constant
                // throws.
                key == "workStatus" -> WorkStatus.valueOf(value.toString()).key
                // The status key is shared by several kinds: a present value is lowercased, e.g.
                // "PLANNED" becomes "planned", and JSON null stays null.
                key == "status" && value != JSONObject.NULL -> value.toString().lowercase()
                key == "status" -> JSONObject.NULL
                key == "schedule" -> scheduleToWire(value as JSONObject)
                key == "proceedingType" -> ProceedingType.valueOf(value.toString()).key
                // LONG_TEXT and TEXT both go out as "text"; fromWire restores which one it was
                // from the previous definition.
                key == "type" -> if (value == "LONG_TEXT") "text" else value.toString().lowercase()
                key == "scope" -> value.toString().lowercase()
                // Each debtor entry is copied, and its birthDate is moved to birth_date, written
                // as explicit null when missing, before the camelCase key is removed.
                key == "debtorDetails" -> JSONArray().also { out -> val array = value as JSONArray; for (index in 0 until array.length()) out.put(JSONObject(array.getJSONObject(index).toString()).also { item -> item.set("birth_date", array.getJSONObject(index).text("birthDate")); item.remove("birthDate") }) }
                else -> value
            }
            // Renames in order: explicit cases here, then the names map, then the key unchanged.
            result.put(when(key) { "targetId" -> "target_id"; "offsetsSeconds" -> "offsets_seconds"; "caseAId" -> "case_a_id"; "caseBId" -> "case_b_id"; "dateOnlyPolicy" -> "date_only_policy"; else -> names[key] ?: key }, mapped)
        }
        return result
    }

    /**
     * Builds the typed domain record for the kind and stores it through RecordCodec.payload.
     * Required keys read with getString throw if missing, and optString fields default to empty
     * strings. For field_definition, a wire "text" keeps the previous definition's TEXT or
     * LONG_TEXT type and otherwise becomes LONG_TEXT. reminder_rule defaults to enabled, with
     * offsets 86400 and 3600 seconds and the "disabled" date-only policy.
     */
    fun fromWire(kind: String, j: JSONObject, previous: RecordEntity? = null): String {
        // An absent or non-array key gives an empty list, not an error.
        fun strings(key: String): List<String> = j.optJSONArray(key)?.let { array -> (0 until array.length()).map { array.getString(it) } } ?: emptyList()
        // For "case", workStatus and proceedingType use single over the key, so a wire key that no
        // entry has throws. monitoring_enabled defaults to true. proceedingAssignment is taken
        // from the wire, else from the previous record, else a default. Hearing and event
        // schedules go through scheduleFromWire and are normalized.
        return when(kind) {
        "case" -> RecordCodec.payload(CaseRecord(title = j.getString("title"), number = j.optString("number"), court = j.optString("court"), instance = j.optString("instance"), notes = j.optString("notes"), sourceUrl = j.text("source_url"), monitoringEnabled = j.optBoolean("monitoring_enabled", true), plaintiffs = strings("plaintiffs"), defendants = strings("defendants"), numberAliases = strings("number_aliases"), workStatus = WorkStatus.entries.single { it.key == j.optString("work_status", "in_progress") }, proceedingType = ProceedingType.entries.single { it.key == j.optString("proceeding_type", "unspecified") }, partyRoles = j.optJSONObject("party_roles")?.let { roles -> roles.keys().asSequence().associateWith { key -> roles.getJSONArray(key).let { array -> (0 until array.length()).map { array.getString(it) } } } } ?: emptyMap(), proceedingAssignment = j.optJSONObject("proceeding_assignment")?.let { RecordCodec.assignment(it) } ?: previous?.let { RecordCodec.case(it) }?.proceedingAssignment ?: ProceedingAssignment()))
        "case_link" -> RecordCodec.payload(CaseLinkRules.normalize(CaseLinkRecord(id = j.getString("id"), caseAId = j.getString("case_a_id"), caseBId = j.getString("case_b_id"))))
        "hearing" -> RecordCodec.payload(HearingRecord(caseId = j.getString("case_id"), court = j.optString("court"), instance = j.optString("instance"), schedule = RecordCodec.schedule(scheduleFromWire(j.getJSONObject("schedule"))), status = HearingStatus.valueOf(j.optString("status", "planned").uppercase()), place = j.optString("place"), notes = j.optString("notes"), resultText = j.optString("result_text")))
        "case_event" -> RecordCodec.payload(CaseEventRecord(caseId = j.getString("case_id"), title = j.getString("title"), schedule = RecordCodec.schedule(scheduleFromWire(j.getJSONObject("schedule"))), status = CaseEventStatus.valueOf(j.optString("status", "planned").uppercase()), notes = j.optString("notes")))
        "enforcement" -> RecordCodec.payload(EnforcementRecord(caseId = j.getString("case_id"), effectiveDate = j.text("effective_date"), documentSeries = j.optString("document_series"), documentNumber = j.optString("document_number"), documentDate = j.text("document_date"), creditors = strings("creditors"), debtors = strings("debtors"), authority = j.optString("authority"), proceedingNumber = j.optString("proceeding_number"), proceedingDate = j.text("proceeding_date"), status = j.text("status")?.let { EnforcementStatus.fromKey(it) }, requirementType = EnforcementRequirement.fromKey(j.optString("requirement_type", "property")), currency = j.optString("currency", "RUB"), debtAmount = j.text("debt_amount"), notes = j.optString("notes"), debtorDetails = j.optJSONArray("debtor_details")?.let { array ->
            (0 until array.length()).map { index ->
                val detail = array.getJSONObject(index)
                // kind must be a known DebtorKind key, and birth_date and inn become null when
                // absent or JSON null.
                DebtorDetails(
                    id = detail.getString("id"),
                    kind = DebtorKind.fromKey(detail.getString("kind")),
                    name = detail.getString("name"),
                    birthDate = detail.text("birth_date"),
                    inn = detail.text("inn")
                )
            }
        } ?: emptyList(), debtorDetailsConflict = j.optBoolean("debtor_details_conflict")))
        "enforcement_payment" -> RecordCodec.payload(EnforcementPaymentRecord(caseId = j.getString("case_id"), enforcementId = j.getString("enforcement_id"), paymentDate = j.getString("payment_date"), amount = j.getString("amount"), notes = j.optString("notes")))
        "reminder_rule" -> RecordCodec.payload(ReminderRuleRecord(scope = ReminderScope.fromKey(j.getString("scope")), targetId = j.text("target_id"), enabled = j.optBoolean("enabled", true), offsetsSeconds = j.optJSONArray("offsets_seconds")?.let { array -> (0 until array.length()).map(array::getInt) } ?: listOf(86_400, 3_600), dateOnlyPolicy = DateOnlyPolicy.fromKey(j.optString("date_only_policy", "disabled"))))
        "field_definition" -> RecordCodec.payload(FieldDefinition(scope = FieldScope.valueOf(j.getString("scope").uppercase()), label = j.getString("label"), type = j.getString("type").let { type -> if (type == "text") previous?.let { RecordCodec.definition(it) }?.type?.takeIf { it == FieldType.TEXT || it == FieldType.LONG_TEXT } ?: FieldType.LONG_TEXT else FieldType.valueOf(type.uppercase()) }, order = j.optInt("order"), hidden = j.optBoolean("hidden"), options = j.optJSONArray("options")?.let { array -> (0 until array.length()).map { optionIndex -> val option = array.getJSONObject(optionIndex); ChoiceOption(option.getString("id"), option.getString("label")) } } ?: emptyList()))
        "profile" -> RecordCodec.payload(ProfileRecord(defaultTimezone = j.text("default_timezone"), sourceUpdateMode = SourceUpdateMode.fromKey(j.optString("source_update_mode", "auto"))))
        else -> throw ValidationException("Неподдерживаемая проекция $kind")
        }
    }

    /**
     * Unwraps the stored value into the plain JSON type of its variant. targetKind is lowercased,
     * and fieldFromWire uppercases it again.
     */
    fun fieldToWire(row: FieldValueEntity): JSONObject = JSONObject()
        .put("definition_id", row.definitionId)
        .put("target_kind", row.targetKind.lowercase())
        .put("target_id", row.targetId)
        .put("value", when (val value = RecordCodec.fieldData(row.valueJson)) {
            // An empty value is sent as explicit null, and fieldFromWire reads it back as Empty.
            FieldValueData.Empty -> JSONObject.NULL
            is FieldValueData.Text -> value.value
            is FieldValueData.NumberValue -> value.value
            is FieldValueData.DateValue -> value.value
            is FieldValueData.DateTimeValue -> scheduleToWire(RecordCodec.schedule(value.value))
            is FieldValueData.ChoiceValue -> value.optionId
            is FieldValueData.BooleanValue -> value.value
        })

    /**
     * The value is decoded by the definition's type, not by the JSON type it arrived with, so a
     * mismatch, such as an object where text is expected, throws. The revision comes from the
     * caller, and a missing "deleted" means false.
     */
    fun fieldFromWire(owner: String, j: JSONObject, definition: FieldDefinition, revision: Long): FieldValueEntity {
        val value = if (j.isNull("value")) FieldValueData.Empty else when (definition.type) {
            // Both text types share one variant, so the stored value does not record which one it
            // is.
            FieldType.TEXT, FieldType.LONG_TEXT -> FieldValueData.Text(j.getString("value"))
            FieldType.NUMBER -> FieldValueData.NumberValue(j.getString("value"))
            FieldType.DATE -> FieldValueData.DateValue(j.getString("value"))
            // Date-time values pass through scheduleFromWire, so they are normalized on the way
            // in.
            FieldType.DATETIME -> FieldValueData.DateTimeValue(RecordCodec.schedule(scheduleFromWire(j.getJSONObject("value"))))
            FieldType.CHOICE -> FieldValueData.ChoiceValue(j.getString("value"))
            FieldType.BOOLEAN -> FieldValueData.BooleanValue(j.getBoolean("value"))
        }
        // All string ids are required and throw if missing.
        return FieldValueEntity(ownerId = owner, id = j.getString("id"), definitionId = j.getString("definition_id"), targetKind = j.getString("target_kind").uppercase(), targetId = j.getString("target_id"), revision = revision, deleted = j.optBoolean("deleted"), valueJson = RecordCodec.fieldData(value))
    }

    /**
     * With before null, every key is returned. Keys present only in before are never reported.
     * Example: before {"a":1,"b":2} and after {"a":1,"b":3} give {"b":3}.
     */
    fun changed(before: JSONObject?, after: JSONObject): JSONObject = JSONObject().also { result -> after.keys().forEach { key -> if (before == null || !same(before.opt(key), after.get(key))) result.put(key, after.get(key)) } }
    /**
     * Sorted by key so the entry order is fixed. {"b":3,"a":1} becomes
     * [{"path":"a","value":1},{"path":"b","value":3}].
     */
    fun patch(values: JSONObject): JSONArray = JSONArray().also { array -> values.keys().asSequence().sorted().forEach { array.put(JSONObject().put("path", it).put("value", values.get(it))) } }
    /**
     * Overwrites keys in a copy, so values is left unchanged. A delta entry holding JSON null is
     * kept as an explicit null rather than removing the key.
     */
    fun apply(values: JSONObject, delta: JSONObject): JSONObject = JSONObject(values.toString()).also { next -> delta.keys().forEach { next.put(it, delta.get(it)) } }

    /**
     * Unknown paths are returned unchanged as their own label.
     */
    fun label(path: String): String = mapOf("title" to "Название", "number" to "Номер дела", "notes" to "Примечания", "court" to "Суд", "instance" to "Инстанция", "schedule" to "Дата, время и часовой пояс", "status" to "Статус", "place" to "Место", "result_text" to "Результат", "default_timezone" to "Часовой пояс", "value" to "Значение поля", "_deleted" to "Удаление", "effective_date" to "Вступление акта в силу", "document_series" to "Серия документа", "document_number" to "Номер документа", "document_date" to "Дата документа", "creditors" to "Взыскатели", "debtors" to "Должники", "debtor_details" to "Реквизиты должников", "authority" to "Орган исполнения", "proceeding_number" to "Номер производства", "proceeding_date" to "Дата производства", "requirement_type" to "Характер требований", "currency" to "Валюта", "debt_amount" to "Сумма долга", "amount" to "Сумма выплаты", "payment_date" to "Дата выплаты", "scope" to "Область напоминания", "target_id" to "Запись", "enabled" to "Напоминания включены", "offsets_seconds" to "Когда напоминать", "date_only_policy" to "Дата без времени")[path] ?: path
    /**
     * Case order matters. "_deleted" with a null value must be checked before the general null
     * case, and the Boolean case comes after the path-specific ones.
     */
    fun display(path: String, value: Any?): String = when {
        path == "_deleted" && (value == null || value == JSONObject.NULL) -> "Запись сохранена на сервере"
        value == null || value == JSONObject.NULL -> "Не заполнено"
        // If the schedule cannot be parsed, for example because of an unknown enum name, the raw
        // JSON text is shown.
        path == "schedule" && value is JSONObject -> value.toString().let { raw -> runCatching { displaySchedule(RecordCodec.schedule(scheduleFromWire(value))) }.getOrDefault(raw) }
        path in setOf("debt_amount", "amount") -> Rubles.display(value.toString())
        path == "requirement_type" -> value.toString().let { raw -> runCatching { EnforcementRequirement.fromKey(value.toString()).label }.getOrDefault(raw) }
        // Enforcement status keys are tried first, then lowercased hearing status names, and the
        // first match wins; an unmatched value is shown as it is.
        path == "status" -> EnforcementStatus.entries.firstOrNull { it.key == value.toString() }?.label ?: HearingStatus.entries.firstOrNull { it.name.lowercase() == value.toString() }?.label ?: value.toString()
        // Any value other than "day_before" shows the no-reminder text.
        path == "date_only_policy" -> if (value.toString() == "day_before") "За день до даты" else "Не напоминать без времени"
        path == "scope" -> mapOf("owner" to "Все дела", "case" to "Дело", "hearing" to "Заседание")[value.toString()] ?: value.toString()
        value is Boolean -> if (value) "Да" else "Нет"
        // Offsets without a named text show the seconds count, so 7200 appears as "За 7200
        // секунд".
        path == "offsets_seconds" && value is JSONArray -> (0 until value.length()).joinToString("; ") { index -> when(value.getInt(index)) { 0 -> "В момент заседания"; 900 -> "За 15 минут"; 3_600 -> "За час"; 86_400 -> "За сутки"; else -> "За ${value.getInt(index)} секунд" } }
        // One line per debtor, with its parts joined by " · ". A missing birth date or INN is left
        // out rather than shown empty.
        path == "debtor_details" && value is JSONArray -> (0 until value.length()).joinToString("\n") { index ->
            val detail = value.getJSONObject(index)
            listOf(
                DebtorKind.fromKey(detail.getString("kind")).label,
                detail.getString("name"),
                detail.text("birth_date")?.let { "Дата рождения: $it" },
                detail.text("inn")?.let { "ИНН: $it" }
            ).filterNotNull().joinToString(" · ")
        }
        // Arrays not handled above are shown one element per line.
        value is JSONArray -> (0 until value.length()).joinToString("\n") { index -> value.get(index).toString() }
        else -> value.toString()
    }
}
