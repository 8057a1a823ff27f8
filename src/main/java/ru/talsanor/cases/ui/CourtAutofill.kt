/*
 * Turns a typed case number into a kad.arbitr.ru card link, renders buttons for opening that link
 * and for starting a court load on the server, and converts a court draft to and from a JSON
 * string. decodeCourtDraft reads back what encodeCourtDraft writes, fills defaults for missing
 * keys, and returns null when parsing fails. fillEmptyCourtFields copies a ready preview into the
 * draft without overwriting anything already entered.
 */
package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.json.JSONObject
import java.net.URLEncoder

fun kadNumberUrl(number: String): String? {
    // Normalizes input such as " № a40-123 /2024" to "А40-123/2024": it drops a leading №, removes
    // all whitespace, and replaces a leading Latin A/a or Cyrillic а with Cyrillic А so the
    // pattern below can match.
    val cleaned = number.trim()
        .replaceFirst(Regex("^№\\s*"), "")
        .replace(Regex("\\s+"), "")
        .replaceFirst(Regex("^[Aa\u0430]"), "А")
    // Returns null unless the number is Cyrillic А, one to three digits, a hyphen, digits, a slash
    // and exactly four digits.
    if (!Regex("^А\\d{1,3}-\\d+/\\d{4}$").matches(cleaned)) return null
    return "https://kad.arbitr.ru/Card?number=${URLEncoder.encode(cleaned, "UTF-8")}"
}

@Composable
fun KadNumberLink(
    number: String,
    tag: String,
    onOpen: (String) -> Unit
) {
    // Renders nothing when the number cannot be turned into a valid card link.
    val url = kadNumberUrl(number) ?: return
    TextButton(
        onClick = { onOpen(url) },
        modifier = Modifier.fillMaxWidth().testTag(tag)
    ) { Text("Открыть карточку на kad.arbitr.ru") }
}

@Composable
fun CourtSourceButton(
    state: ScreenState,
    sourceUrl: String,
    active: Boolean,
    label: String,
    tag: String,
    onClick: () -> Unit
) {
    // The button is disabled while the screen loads or saves, while the session is busy, when
    // there is no source URL, or while a load is active.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        enabled = !state.loading && !state.saving && !state.session.busy && sourceUrl.isNotBlank() && !active
    ) { Text(if (active) "Загрузка выполняется на сервере" else label) }
}

fun encodeCourtDraft(value: CourtDraftRecovery): String = JSONObject()
    .put("title", value.fields.title)
    .put("number", value.fields.number)
    .put("court", value.fields.court)
    .put("instance", value.fields.instance)
    .put("aliases", value.fields.aliases)
    .put("roles", JSONObject(value.fields.roles))
    .put("notes", value.notes)
    .put("source", value.source)
    .put("status", value.status)
    .put("proceeding", value.proceeding)
    .put("custom", JSONObject(value.custom))
    .put("applied_request_id", value.appliedRequestId ?: JSONObject.NULL)
    .put("import_calendar", value.importCalendar)
    .put("proceeding_touched", value.proceedingTouched)
    .toString()

/**
 * Malformed JSON or a bad nested map makes the whole result null, and a null input returns null
 * directly.
 */
fun decodeCourtDraft(value: String?): CourtDraftRecovery? = runCatching {
    if (value == null) return null
    val json = JSONObject(value)
    CourtDraftRecovery(
        fields = CourtDraftFields(
            title = json.optString("title"),
            number = json.optString("number"),
            court = json.optString("court"),
            instance = json.optString("instance"),
            aliases = json.optString("aliases"),
            roles = stringMap(json, "roles")
        ),
        notes = json.optString("notes"),
        source = json.optString("source"),
        status = json.optString("status", "IN_PROGRESS"),
        proceeding = json.optString("proceeding", "UNSPECIFIED"),
        custom = stringMap(json, "custom"),
        appliedRequestId = if (json.isNull("applied_request_id")) null else json.optString("applied_request_id").takeIf { it.isNotBlank() },
        importCalendar = json.optBoolean("import_calendar", true),
        proceedingTouched = json.optBoolean("proceeding_touched", false)
    )
}.getOrNull()

private fun stringMap(json: JSONObject, name: String): Map<String, String> {
    val nested = json.optJSONObject(name) ?: return emptyMap()
    // Any exception raised here is caught by the runCatching in decodeCourtDraft.
    return nested.keys().asSequence().associateWith { nested.getString(it) }
}

fun fillEmptyCourtFields(current: CourtDraftFields, preview: CourtPreviewUi): CourtDraftFields {
    // The draft is returned unchanged until the preview is ready.
    if (!preview.ready) return current
    return current.copy(
        title = current.title.ifBlank { preview.title },
        number = current.number.ifBlank { preview.number },
        court = current.court.ifBlank { preview.court },
        instance = current.instance.ifBlank { preview.instance },
        aliases = current.aliases.ifBlank { preview.aliases.joinToString("\n") },
        roles = current.roles.toMutableMap().also { target ->
            preview.roles.forEach { (role, names) -> if (target[role].isNullOrBlank()) target[role] = names.joinToString("\n") }
        }
    )
}
