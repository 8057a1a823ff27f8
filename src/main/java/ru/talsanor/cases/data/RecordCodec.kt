/*
 * Converts each domain record to and from the JSON payload string kept in a RecordEntity row, and
 * turns two payload versions into readable history changes. Each record type has a payload writer
 * and a reader that takes identity fields (id, ownerId, revision, deleted and, for child records,
 * parentId) from the row and everything else from the JSON. Schedule and proceeding-assignment
 * objects have their own encode/decode pairs, which are reused by the writers, by extra-field
 * values and by history rendering. changes() diffs two payloads key by key and renders both sides
 * with human(), which parses enums from the same names or keys the writers emit, so the writers
 * and human()'s key switch must stay in step.
 */
package ru.talsanor.cases.data

import org.json.JSONArray
import org.json.JSONObject
import ru.talsanor.cases.domain.CaseEventRecord
import ru.talsanor.cases.domain.CaseEventStatus
import ru.talsanor.cases.domain.CaseLinkRecord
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
import ru.talsanor.cases.domain.FieldValueRecord
import ru.talsanor.cases.domain.HearingRecord
import ru.talsanor.cases.domain.HearingStatus
import ru.talsanor.cases.domain.HistoryChange
import ru.talsanor.cases.domain.HistoryEntry
import ru.talsanor.cases.domain.PARTY_LABELS
import ru.talsanor.cases.domain.ProceedingAssignment
import ru.talsanor.cases.domain.ProceedingOrigin
import ru.talsanor.cases.domain.ProceedingType
import ru.talsanor.cases.domain.ProfileRecord
import ru.talsanor.cases.domain.ReminderRuleRecord
import ru.talsanor.cases.domain.ReminderScope
import ru.talsanor.cases.domain.Rubles
import ru.talsanor.cases.domain.Schedule
import ru.talsanor.cases.domain.SourceUpdateMode
import ru.talsanor.cases.domain.TimeResolution
import ru.talsanor.cases.domain.WorkStatus
import ru.talsanor.cases.domain.ZoneBasis
import ru.talsanor.cases.domain.displaySchedule

/**
 * Схемы JSON payload записей и человеко-читаемые значения для истории изменений.
 */
object RecordCodec {

    /**
     * Payload key to Russian label for history entries; changes() looks here first, so shared keys
     * such as "status" or "notes" get the same label for every record kind.
     */
    private val labels = mapOf(
        "title" to "Название",
        "number" to "Номер дела",
        "court" to "Суд",
        "instance" to "Инстанция",
        "notes" to "Примечания",
        "sourceUrl" to "Ссылка на суд",
        "monitoringEnabled" to "Обновления суда",
        "plaintiffs" to "Истцы",
        "defendants" to "Ответчики",
        "numberAliases" to "Прежние номера",
        "workStatus" to "Статус работы",
        "proceedingType" to "Вид судопроизводства",
        "partyRoles" to "Участники",
        "schedule" to "Дата, время и часовой пояс",
        "status" to "Статус",
        "place" to "Место",
        "resultText" to "Результат",
        "scope" to "Область поля",
        "label" to "Название поля",
        "type" to "Тип поля",
        "order" to "Порядок",
        "hidden" to "Скрыто",
        "options" to "Варианты",
        "defaultTimezone" to "Часовой пояс по умолчанию"
    )

    /**
     * Second label lookup, used only when a key is absent from labels; keys missing from both fall
     * through to the when in changes() and finally to the raw key.
     */
    private val enforcementLabels = mapOf(
        "effectiveDate" to "Вступление в силу",
        "documentSeries" to "Серия документа",
        "documentNumber" to "Номер документа",
        "documentDate" to "Дата документа",
        "creditors" to "Взыскатели",
        "debtors" to "Должники",
        "debtorDetails" to "Данные должников",
        "debtorDetailsConflict" to "Требуется сверка должников",
        "authority" to "Орган исполнения",
        "proceedingNumber" to "Номер производства",
        "proceedingDate" to "Дата производства",
        "requirementType" to "Характер требований",
        "debtAmount" to "Сумма долга",
        "paymentDate" to "Дата выплаты",
        "amount" to "Выплата",
        "currency" to "Валюта",
        "caseId" to "Дело",
        "enforcementId" to "Исполнительное производство"
    )

    /**
     * org.json treats both a missing key and an explicit JSONObject.NULL as null here, so older
     * payloads without the key read as null too.
     */
    private fun JSONObject.nullText(key: String): String? = if (isNull(key)) null else getString(key)

    /**
     * Same missing-or-null rule as nullText, for integer fields such as offsetMinutes.
     */
    private fun JSONObject.nullInt(key: String): Int? = if (isNull(key)) null else getInt(key)

    private fun List<String>.json(): JSONArray = JSONArray(this)

    /**
     * Keeps array order; index i of the JSON array becomes element i of the list.
     */
    private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

    /**
     * A missing key, or a value that is not an array, reads as an empty list instead of throwing.
     */
    private fun JSONObject.strings(key: String): List<String> = optJSONArray(key)?.strings() ?: emptyList()

    // put(key, null) удаляет ключ, поэтому null записывается как JSONObject.NULL
    private fun JSONObject.set(key: String, value: Any?): JSONObject = put(key, value ?: JSONObject.NULL)

    /**
     * Nullable parts go through set, so every key is always present, as null when unset; the two
     * enums are stored by constant name, so renaming a constant breaks already stored schedules.
     */
    fun schedule(value: Schedule): JSONObject = JSONObject()
        .set("localDate", value.localDate)
        .set("localTime", value.localTime)
        .set("zoneId", value.zoneId)
        .set("offsetMinutes", value.offsetMinutes)
        .put("zoneBasis", value.zoneBasis.name)
        .put("resolution", value.resolution.name)

    /**
     * Missing zoneBasis or resolution fall back to UNKNOWN and UNRESOLVED; a stored name with no
     * matching constant makes valueOf throw IllegalArgumentException.
     */
    fun schedule(value: JSONObject): Schedule = Schedule(
        localDate = value.nullText("localDate"),
        localTime = value.nullText("localTime"),
        zoneId = value.nullText("zoneId"),
        offsetMinutes = value.nullInt("offsetMinutes"),
        zoneBasis = ZoneBasis.valueOf(value.optString("zoneBasis", "UNKNOWN")),
        resolution = TimeResolution.valueOf(value.optString("resolution", "UNRESOLVED"))
    )

    /**
     * Only sourceUrl uses set, so a null URL is stored as JSON null and nullText reads it back as
     * null rather than as text. partyRoles becomes an object mapping each role key to an array of
     * names.
     */
    fun payload(value: CaseRecord): String = JSONObject()
        .put("title", value.title)
        .put("number", value.number)
        .put("court", value.court)
        .put("instance", value.instance)
        .put("notes", value.notes)
        .set("sourceUrl", value.sourceUrl)
        .put("monitoringEnabled", value.monitoringEnabled)
        .put("plaintiffs", value.plaintiffs.json())
        .put("defendants", value.defendants.json())
        .put("numberAliases", value.numberAliases.json())
        .put("workStatus", value.workStatus.name)
        .put("proceedingType", value.proceedingType.name)
        .put("proceedingAssignment", assignment(value.proceedingAssignment))
        .put("partyRoles", JSONObject().also { roles ->
            value.partyRoles.forEach { (role, names) -> roles.put(role, names.json()) }
        })
        .toString()

    /**
     * title is the only required text (getString throws when it is absent); the other strings
     * default to "", monitoringEnabled to true, workStatus to IN_PROGRESS, proceedingType to
     * UNSPECIFIED, and a missing partyRoles to an empty map.
     */
    fun case(row: RecordEntity): CaseRecord {
        val value = JSONObject(row.payload)
        return CaseRecord(
            row.id, row.ownerId, row.revision, row.deleted,
            title = value.getString("title"),
            number = value.optString("number"),
            court = value.optString("court"),
            instance = value.optString("instance"),
            notes = value.optString("notes"),
            sourceUrl = value.nullText("sourceUrl"),
            monitoringEnabled = value.optBoolean("monitoringEnabled", true),
            plaintiffs = value.strings("plaintiffs"),
            defendants = value.strings("defendants"),
            numberAliases = value.strings("numberAliases"),
            workStatus = WorkStatus.valueOf(value.optString("workStatus", "IN_PROGRESS")),
            proceedingType = ProceedingType.valueOf(value.optString("proceedingType", "UNSPECIFIED")),
            partyRoles = value.optJSONObject("partyRoles")?.let { roles ->
                roles.keys().asSequence().associateWith { roles.getJSONArray(it).strings() }
            } ?: emptyMap(),
            proceedingAssignment = assignment(value.optJSONObject("proceedingAssignment"))
        )
    }

    /**
     * origin is written by its key, not its enum name, and the version field uses the snake_case
     * key "rule_version", which the reader below must match.
     */
    fun assignment(value: ProceedingAssignment): JSONObject = JSONObject()
        .put("origin", value.origin.key)
        .set("number", value.number)
        .set("rule_version", value.ruleVersion)

    /**
     * A payload with no proceedingAssignment object yields a default ProceedingAssignment(); when
     * the object exists, origin is required and number and rule_version may be null.
     */
    fun assignment(value: JSONObject?): ProceedingAssignment = value?.let {
        ProceedingAssignment(
            ProceedingOrigin.fromKey(it.getString("origin")),
            it.nullText("number"),
            it.nullText("rule_version")
        )
    } ?: ProceedingAssignment()

    /**
     * Holds only the two case ids; the link itself has no parent row.
     */
    fun payload(value: CaseLinkRecord): String = JSONObject()
        .put("caseAId", value.caseAId)
        .put("caseBId", value.caseBId)
        .toString()

    /**
     * Both ids are required, and getString throws if either is missing.
     */
    fun caseLink(row: RecordEntity): CaseLinkRecord {
        val value = JSONObject(row.payload)
        return CaseLinkRecord(
            row.id, row.ownerId, row.revision, row.deleted,
            value.getString("caseAId"),
            value.getString("caseBId")
        )
    }

    /**
     * The owning case id is not in the JSON; it lives in the row's parentId, which hearing()
     * requires.
     */
    fun payload(value: HearingRecord): String = JSONObject()
        .put("court", value.court)
        .put("instance", value.instance)
        .put("schedule", schedule(value.schedule))
        .put("status", value.status.name)
        .put("place", value.place)
        .put("notes", value.notes)
        .put("resultText", value.resultText)
        .toString()

    /**
     * requireNotNull throws IllegalArgumentException for a hearing row without parentId; schedule
     * and status are required, and status is parsed by enum name.
     */
    fun hearing(row: RecordEntity): HearingRecord {
        val value = JSONObject(row.payload)
        return HearingRecord(
            row.id, row.ownerId, row.revision, row.deleted, requireNotNull(row.parentId),
            court = value.optString("court"),
            instance = value.optString("instance"),
            schedule = schedule(value.getJSONObject("schedule")),
            status = HearingStatus.valueOf(value.getString("status")),
            place = value.optString("place"),
            notes = value.optString("notes"),
            resultText = value.optString("resultText")
        )
    }

    /**
     * Like hearings, the parent case id is kept in the row, not in this JSON.
     */
    fun payload(value: CaseEventRecord): String = JSONObject()
        .put("title", value.title)
        .put("schedule", schedule(value.schedule))
        .put("status", value.status.name)
        .put("notes", value.notes)
        .toString()

    /**
     * title, schedule and status are required; only notes defaults to "".
     */
    fun event(row: RecordEntity): CaseEventRecord {
        val value = JSONObject(row.payload)
        return CaseEventRecord(
            row.id, row.ownerId, row.revision, row.deleted, requireNotNull(row.parentId),
            title = value.getString("title"),
            schedule = schedule(value.getJSONObject("schedule")),
            status = CaseEventStatus.valueOf(value.getString("status")),
            notes = value.optString("notes")
        )
    }

    /**
     * status is written by its key through set, so an unset status is stored as null; debtAmount
     * is a nullable string, and debtorDetails becomes an array of per-debtor objects.
     */
    fun payload(value: EnforcementRecord): String = JSONObject()
        .set("effectiveDate", value.effectiveDate)
        .put("documentSeries", value.documentSeries)
        .put("documentNumber", value.documentNumber)
        .set("documentDate", value.documentDate)
        .put("creditors", value.creditors.json())
        .put("debtors", value.debtors.json())
        .put("authority", value.authority)
        .put("proceedingNumber", value.proceedingNumber)
        .set("proceedingDate", value.proceedingDate)
        .set("status", value.status?.key)
        .put("requirementType", value.requirementType.key)
        .put("currency", value.currency)
        .set("debtAmount", value.debtAmount)
        .put("notes", value.notes)
        .put("debtorDetails", JSONArray().also { array ->
            value.debtorDetails.forEach {
                // birthDate and inn go through set so each debtor object always has both keys,
                // null when unknown.
                array.put(JSONObject()
                    .put("id", it.id)
                    .put("kind", it.kind.key)
                    .put("name", it.name)
                    .set("birthDate", it.birthDate)
                    .set("inn", it.inn))
            }
        })
        .put("debtorDetailsConflict", value.debtorDetailsConflict)
        .toString()

    /**
     * Arguments are positional and must follow the EnforcementRecord constructor order. Defaults
     * for older payloads: requirementType "property", currency "RUB", status null, no debtor
     * details, debtorDetailsConflict false.
     */
    fun enforcement(row: RecordEntity): EnforcementRecord {
        val value = JSONObject(row.payload)
        return EnforcementRecord(
            row.id, row.ownerId, row.revision, row.deleted, requireNotNull(row.parentId),
            value.nullText("effectiveDate"),
            value.optString("documentSeries"),
            value.optString("documentNumber"),
            value.nullText("documentDate"),
            value.strings("creditors"),
            value.strings("debtors"),
            value.optString("authority"),
            value.optString("proceedingNumber"),
            value.nullText("proceedingDate"),
            value.nullText("status")?.let(EnforcementStatus::fromKey),
            EnforcementRequirement.fromKey(value.optString("requirementType", "property")),
            value.optString("currency", "RUB"),
            value.nullText("debtAmount"),
            value.optString("notes"),
            value.optJSONArray("debtorDetails")?.let { array ->
                (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    // id, kind and name are required per debtor; kind is resolved through
                    // DebtorKind.fromKey.
                    DebtorDetails(
                        item.getString("id"),
                        DebtorKind.fromKey(item.getString("kind")),
                        item.getString("name"),
                        item.nullText("birthDate"),
                        item.nullText("inn")
                    )
                }
            } ?: emptyList(),
            value.optBoolean("debtorDetailsConflict")
        )
    }

    /**
     * Both caseId and enforcementId are written, but the reader takes the enforcement id from
     * row.parentId and reads only caseId from JSON; enforcementId in the JSON still shows up in
     * history diffs.
     */
    fun payload(value: EnforcementPaymentRecord): String = JSONObject()
        .put("caseId", value.caseId)
        .put("enforcementId", value.enforcementId)
        .put("paymentDate", value.paymentDate)
        .put("amount", value.amount)
        .put("notes", value.notes)
        .toString()

    /**
     * paymentDate and amount are required strings; amount stays text, and human() formats it with
     * Rubles.display.
     */
    fun enforcementPayment(row: RecordEntity): EnforcementPaymentRecord {
        val value = JSONObject(row.payload)
        return EnforcementPaymentRecord(
            row.id, row.ownerId, row.revision, row.deleted, value.getString("caseId"), requireNotNull(row.parentId),
            value.getString("paymentDate"), value.getString("amount"), value.optString("notes")
        )
    }

    /**
     * offsetsSeconds is stored as a JSON array of integers; scope and dateOnlyPolicy are stored by
     * key.
     */
    fun payload(value: ReminderRuleRecord): String = JSONObject()
        .put("scope", value.scope.key)
        .set("targetId", value.targetId)
        .put("enabled", value.enabled)
        .put("offsetsSeconds", JSONArray(value.offsetsSeconds))
        .put("dateOnlyPolicy", value.dateOnlyPolicy.key)
        .toString()

    /**
     * offsetsSeconds is required; enabled defaults to true and dateOnlyPolicy to "disabled" when
     * absent.
     */
    fun reminderRule(row: RecordEntity): ReminderRuleRecord {
        val value = JSONObject(row.payload)
        val offsets = value.getJSONArray("offsetsSeconds")
        return ReminderRuleRecord(
            row.id, row.ownerId, row.revision, row.deleted,
            scope = ReminderScope.fromKey(value.getString("scope")),
            targetId = value.nullText("targetId"),
            enabled = value.optBoolean("enabled", true),
            offsetsSeconds = (0 until offsets.length()).map { offsets.getInt(it) },
            dateOnlyPolicy = DateOnlyPolicy.fromKey(value.optString("dateOnlyPolicy", "disabled"))
        )
    }

    /**
     * scope and type are stored by enum name; each option becomes an {id, label} object, and
     * human() later renders such arrays by their labels.
     */
    fun payload(value: FieldDefinition): String = JSONObject()
        .put("scope", value.scope.name)
        .put("label", value.label)
        .put("type", value.type.name)
        .put("order", value.order)
        .put("hidden", value.hidden)
        .put("options", JSONArray().also { array ->
            value.options.forEach { array.put(JSONObject().put("id", it.id).put("label", it.label)) }
        })
        .toString()

    /**
     * The options array is required even when empty; order defaults to 0 and hidden to false.
     */
    fun definition(row: RecordEntity): FieldDefinition {
        val value = JSONObject(row.payload)
        val options = value.getJSONArray("options")
        return FieldDefinition(
            row.id, row.ownerId, row.revision, row.deleted,
            FieldScope.valueOf(value.getString("scope")),
            value.getString("label"),
            FieldType.valueOf(value.getString("type")),
            value.optInt("order"),
            value.optBoolean("hidden"),
            options = (0 until options.length()).map {
                options.getJSONObject(it).let { option -> ChoiceOption(option.getString("id"), option.getString("label")) }
            }
        )
    }

    /**
     * Only two settings are stored; defaultTimezone uses set so an unset zone stays present as
     * null.
     */
    fun payload(value: ProfileRecord): String = JSONObject()
        .set("defaultTimezone", value.defaultTimezone)
        .put("sourceUpdateMode", value.sourceUpdateMode.key)
        .toString()

    /**
     * Takes only ownerId and revision from the row, so id and deleted are not used for profiles;
     * sourceUpdateMode defaults to "auto".
     */
    fun profile(row: RecordEntity): ProfileRecord {
        val value = JSONObject(row.payload)
        return ProfileRecord(
            row.ownerId,
            row.revision,
            value.nullText("defaultTimezone"),
            SourceUpdateMode.fromKey(value.optString("sourceUpdateMode", "auto"))
        )
    }

    /**
     * Encodes a tagged object whose "kind" string selects the variant, e.g. Text("abc") gives
     * {"kind":"text","value":"abc"}; datetime nests a full schedule object and Empty has no value.
     * Because the when is an expression, every FieldValueData subtype needs a branch here.
     */
    fun fieldData(value: FieldValueData): String {
        val encoded = when (value) {
            is FieldValueData.Text -> JSONObject().put("kind", "text").put("value", value.value)
            is FieldValueData.NumberValue -> JSONObject().put("kind", "number").put("value", value.value)
            is FieldValueData.DateValue -> JSONObject().put("kind", "date").put("value", value.value)
            is FieldValueData.DateTimeValue -> JSONObject().put("kind", "datetime").put("value", schedule(value.value))
            is FieldValueData.ChoiceValue -> JSONObject().put("kind", "choice").put("value", value.optionId)
            is FieldValueData.BooleanValue -> JSONObject().put("kind", "boolean").put("value", value.value)
            FieldValueData.Empty -> JSONObject().put("kind", "empty")
        }
        return encoded.toString()
    }

    /**
     * Numbers are read back as strings, mirroring how they are written; an unknown kind makes
     * error() throw IllegalStateException instead of returning a value.
     */
    fun fieldData(raw: String): FieldValueData {
        val value = JSONObject(raw)
        return when (value.getString("kind")) {
            "text" -> FieldValueData.Text(value.getString("value"))
            "number" -> FieldValueData.NumberValue(value.getString("value"))
            "date" -> FieldValueData.DateValue(value.getString("value"))
            "datetime" -> FieldValueData.DateTimeValue(schedule(value.getJSONObject("value")))
            "choice" -> FieldValueData.ChoiceValue(value.getString("value"))
            "boolean" -> FieldValueData.BooleanValue(value.getBoolean("value"))
            "empty" -> FieldValueData.Empty
            else -> error("Неподдерживаемый формат дополнительного поля; исходные данные сохранены")
        }
    }

    /**
     * targetKind must hold a FieldScope constant name, or valueOf throws.
     */
    fun fieldValue(row: FieldValueEntity): FieldValueRecord = FieldValueRecord(
        row.id,
        row.ownerId,
        row.revision,
        row.deleted,
        row.definitionId,
        FieldScope.valueOf(row.targetKind),
        row.targetId,
        fieldData(row.valueJson)
    )

    /**
     * Rebuilds the change list from changesJson; before and after may each be null, for example
     * when a field was added or removed.
     */
    fun history(value: HistoryEntity): HistoryEntry {
        val array = JSONArray(value.changesJson)
        return HistoryEntry(
            value.id,
            value.ownerId,
            value.entityKind,
            value.entityId,
            value.caseId,
            value.entityRevision,
            value.atMillis,
            value.operationId,
            value.summary,
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                HistoryChange(
                    item.getString("field"),
                    item.getString("label"),
                    item.nullText("before"),
                    item.nullText("after")
                )
            }
        )
    }

    /**
     * Inverse of the reader above; before and after go through set so a null side is stored as
     * explicit null and read back as null.
     */
    fun history(value: HistoryEntry): HistoryEntity {
        val array = JSONArray()
        value.changes.forEach { change ->
            array.put(JSONObject()
                .put("field", change.field)
                .put("label", change.label)
                .set("before", change.before)
                .set("after", change.after))
        }
        return HistoryEntity(
            ownerId = value.ownerId,
            id = value.id,
            entityKind = value.entityKind,
            entityId = value.entityId,
            caseId = value.caseId,
            entityRevision = value.entityRevision,
            atMillis = value.atMillis,
            operationId = value.operationId,
            summary = value.summary,
            changesJson = array.toString()
        )
    }

    /**
     * Compares two payload strings of one record kind; before is null for a new record, so every
     * non-null key in after becomes a change with before = null. Keys are the union of both
     * payloads, old keys first, duplicates removed. Values are compared after human() rendering,
     * so only visible differences count: with before {"title":"A","hidden":false} and after
     * {"title":"B","hidden":false}, the result is one change labelled "Название" from A to B. A
     * key present only in before gives after = null.
     */
    fun changes(kind: String, before: String?, after: String): List<HistoryChange> {
        val previous = before?.let(::JSONObject)
        val next = JSONObject(after)
        val keys = ((previous?.keys()?.asSequence()?.toList() ?: emptyList()) +
            next.keys().asSequence().toList()).distinct()
        return keys.mapNotNull { key ->
            val old = previous?.opt(key)
            val new = next.opt(key)
            val oldText = old.human(key, kind)
            val newText = new.human(key, kind)
            if (oldText == newText) null else HistoryChange(
                field = key,
                label = labels[key] ?: enforcementLabels[key] ?: when (key) {
                    "proceedingAssignment" -> "Происхождение вида судопроизводства"
                    "sourceUpdateMode" -> "Применение данных суда"
                    "caseAId", "caseBId" -> "Связанное дело"
                    else -> key
                },
                before = oldText,
                after = newText
            )
        }
    }

    /**
     * Renders one payload value as display text; null or JSON null gives null, which changes()
     * treats as "no value". Arrays are joined with newlines: debtor objects as kind · name · birth
     * date · INN, other objects by their "label" (field options), and plain items by toString.
     */
    private fun Any?.human(key: String, kind: String): String? {
        if (this == null || this == JSONObject.NULL) return null
        if (this is JSONArray) return (0 until length()).joinToString("\n") { index ->
            when (val item = get(index)) {
                is JSONObject -> if (key == "debtorDetails") listOfNotNull(
                    DebtorKind.fromKey(item.getString("kind")).label,
                    item.getString("name"),
                    item.nullText("birthDate")?.let { "Дата рождения: $it" },
                    item.nullText("inn")?.let { "ИНН: $it" }
                ).joinToString(" · ") else item.optString("label")
                else -> item.toString()
            }
        }
        // Only these three keys get special object rendering; any other JSONObject falls through
        // to the final toString().
        if (this is JSONObject) when (key) {
            "schedule" -> return displaySchedule(schedule(this))
            "partyRoles" -> return keys().asSequence().joinToString("\n") { role ->
                "${PARTY_LABELS[role] ?: role}: ${getJSONArray(role).strings().joinToString(", ")}"
            }
            "proceedingAssignment" -> return assignment(this).let {
                "${it.origin.label}${it.number?.let { number -> " · $number" }.orEmpty()}"
            }
        }
        // Checked before the key switch so flags such as hidden, enabled or monitoringEnabled show
        // "Да"/"Нет" whatever their key.
        if (this is Boolean) return if (this) "Да" else "Нет"
        // Enum values are parsed from their stored names or keys, so a stored value that no longer
        // matches a constant makes valueOf throw out of changes(). The kind argument separates
        // keys shared between record kinds: "status" means an enforcement, hearing or otherwise
        // case-event status, and "scope" means a reminder scope for "reminder_rule" or a field
        // scope for any other kind.
        return when (key) {
            "amount", "debtAmount" -> Rubles.display(toString())
            "workStatus" -> WorkStatus.valueOf(toString()).label
            "proceedingType" -> ProceedingType.valueOf(toString()).label
            "sourceUpdateMode" -> SourceUpdateMode.fromKey(toString()).label
            "status" -> when (kind) {
                "enforcement" -> EnforcementStatus.fromKey(toString()).label
                "hearing" -> HearingStatus.valueOf(toString()).label
                else -> CaseEventStatus.valueOf(toString()).label
            }
            "type" -> FieldType.valueOf(toString()).label
            "scope" -> when (kind) {
                "reminder_rule" -> when (ReminderScope.fromKey(toString())) {
                    // Reminder scope labels are written out here instead of read from the enum,
                    // and this inner when must list every ReminderScope constant.
                    ReminderScope.OWNER -> "Все дела"
                    ReminderScope.CASE -> "Дело"
                    ReminderScope.HEARING -> "Заседание"
                }
                else -> FieldScope.valueOf(toString()).label
            }
            "requirementType" -> EnforcementRequirement.fromKey(toString()).label
            else -> toString()
        }
    }
}
