package ru.talsanor.cases.data

import org.json.JSONObject
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.GuestEventTransferBinding
import ru.talsanor.cases.domain.GuestSourceTransfer
import ru.talsanor.cases.domain.RecordRules
import ru.talsanor.cases.domain.StaleRevisionException
import ru.talsanor.cases.domain.ValidationException

class GuestCourtStore(
    private val dao: LocalDao,
    private val owner: String
) {
    private fun transferPairs(root: JSONObject): List<Pair<String, String>> {
        val pairs = mutableListOf<Pair<String, String>>()
        val single = root.optString("source_key")
        val content = root.optJSONObject("source")?.optString("key").orEmpty()
        if (single.isNotBlank() && content.isNotBlank()) pairs += single to content
        root.optJSONArray("transfer_bindings")?.let { bindings ->
            for (i in 0 until bindings.length()) bindings.getJSONObject(i).let {
                pairs += it.optString("source_key") to it.optString("content_key")
            }
        }
        // The same pair given both singly and in the bindings counts once.
        return pairs.distinct()
    }

    suspend fun transfer(source: AppSnapshot): GuestSourceTransfer {
        if (source.ownerId != owner || source.syncSummary.connected) {
            throw ValidationException("Источник должен быть локальными делами телефона")
        }
        val localRecords = dao.records(owner).associateBy { it.id }
        // Every live event in the snapshot must still match its stored row in kind, revision and
        // payload, so a snapshot taken before any local edit is rejected as a whole.
        val fresh = source.events.filterNot { it.deleted }.all {
            val row = localRecords[it.id]
            row != null && !row.deleted && row.kind == "case_event" &&
                row.revision == it.revision && row.payload == RecordCodec.payload(it)
        }
        if (!fresh) throw StaleRevisionException("Локальные дела изменились. Откройте перенос заново")
        val events = source.events.filterNot { it.deleted }.associateBy { it.id }
        val cases = source.cases.associateBy { it.id }
        val activeRows = dao.guestSourceRows(owner).filter {
            it.kind == "case_event" && it.phase == "applied" && events.containsKey(it.targetId)
        }

        return GuestSourceTransfer(owner, activeRows.map { row ->
                val pairs = transferPairs(JSONObject(row.rawJson))
                // This is null both when there are no pairs and when there are several, so the
                // size check below must come before the null check.
                val pair = pairs.singleOrNull()
                val reason = when {
                    // A changed case link takes precedence over any binding problem.
                    cases[row.caseId]?.sourceUrl != row.sourceUrl ->
                        "Ссылка локального дела изменилась. Обновите дело с сайта суда перед переносом"
                    pairs.size > 1 ->
                        "Несколько событий суда сопоставлены одной записи. Уточните события перед переносом"
                    pair == null ->
                        "Обновите локальное дело с сайта суда перед переносом: у события нет подтверждённой привязки"
                    else -> null
                }
                GuestEventTransferBinding(row.caseId, requireNotNull(row.targetId),
                    row.sourceUrl, pair?.first, pair?.second, reason)
            }
        )
    }

    // Values of the newest completed court response for this case that is still bound to its source link.
    private suspend fun previousValues(record: CaseRecord, exclude: String? = null): JSONObject? {
        val url = record.sourceUrl ?: return null
        return dao.courtRequests(owner)
            .sortedByDescending { it.updatedAt }
            .asSequence()
            .filter {
            it.id != exclude && it.caseId == record.id && it.phase in setOf("succeeded", "consumed")
        }.mapNotNull { request ->
            val response = runCatching { request.responseJson?.let(::JSONObject) }.getOrNull()
            val calendar = response?.optJSONObject("calendar")
                ?.takeIf { it.optBoolean("complete") && response.optString("status") == "succeeded" }
                ?: return@mapNotNull null
            val values = response.optJSONObject("values") ?: return@mapNotNull null
            values.takeIf {
                guestSourceBound(url, response.optString("source_url"), values.optString("number"))
            }
        }.firstOrNull()
    }

    private fun metadataText(values: JSONObject, automatic: Boolean, previous: JSONObject?, key: String, fallback: String): String {
        // A blank value or the literal "null" keeps the local value.
        val value = values.optString(key).takeIf { it.isNotBlank() && it != "null" } ?: return fallback
        // In manual mode a non-blank local value that differs from what the previous response
        // supplied is treated as the user's edit and kept. For example, previous court "A", local
        // "B", incoming "C" keeps "B", while local "A" takes "C".
        return if (!automatic && fallback.isNotBlank() && fallback != previous?.optString(key)) fallback else value
    }

    private fun JSONObject?.stringArray(key: String): List<String>? {
        val array = this?.optJSONArray(key) ?: return null
        return List(array.length()) { array.getString(it) }
    }

    private fun People(values: JSONObject, automatic: Boolean, previous: JSONObject?, key: String, fallback: List<String>): List<String> {
        val value = values.stringArray(key).orEmpty()
        if (value.isEmpty()) return fallback
        // With no previous response the comparison is against null, so in manual mode any
        // non-empty local list is kept.
        val changed = !automatic && fallback.isNotEmpty() && fallback != previous.stringArray(key)
        return if (changed) fallback else value
    }

    private fun metadata(
        record: CaseRecord,
        values: JSONObject,
        previous: JSONObject?,
        automatic: Boolean
    ): CaseRecord {
        val roles = record.partyRoles.toMutableMap()
        val incomingRoles = values.optJSONObject("party_roles")
        val previousRoles = previous?.optJSONObject("party_roles")
        incomingRoles?.keys()?.forEach { key ->
            val current = roles[key].orEmpty()
            val incoming = incomingRoles.stringArray(key).orEmpty()
            // Each incoming role list follows the same rule as the text fields, and role keys
            // absent from the response stay untouched.
            if (incoming.isNotEmpty() && (automatic || current.isEmpty() || current == previousRoles.stringArray(key))) {
                roles[key] = incoming
            }
        }
        val number = metadataText(values, automatic, previous, "number", record.number)
        // If the number is replaced, the old one becomes an alias. The result never contains the
        // chosen number, blanks or duplicates.
        val aliases = (record.numberAliases + values.stringArray("number_aliases").orEmpty() +
            listOf(values.optString("number")) + listOfNotNull(record.number.takeIf { it.isNotBlank() && it != number }))
            .filter { it.isNotBlank() && it != number }
            .distinct()
        return RecordRules.case_(record.copy(
            number = number,
            court = metadataText(values, automatic, previous, "court", record.court),
            instance = metadataText(values, automatic, previous, "instance", record.instance),
            plaintiffs = People(values, automatic, previous, "plaintiffs", record.plaintiffs),
            defendants = People(values, automatic, previous, "defendants", record.defendants),
            numberAliases = aliases,
            partyRoles = roles
        ))
    }

}
