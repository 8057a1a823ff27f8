/*
 * Shows a court-name text field with a suggestion list under it, plus a separate settings block
 * that picks how court updates are applied. The court catalog loads once per context, or comes
 * straight from catalogOverride, and the result feeds suggestCourts together with the personal
 * names. dismissedQuery, local to the field, controls when the list hides: Escape, the hide button
 * or picking an option sets it, and any typed edit clears it. The list appears only while
 * courtQueryReady accepts the current text and that text is not the dismissed one.
 */
package ru.talsanor.cases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.talsanor.cases.data.CourtCatalog
import ru.talsanor.cases.domain.CourtSuggestion
import ru.talsanor.cases.domain.SourceUpdateMode
import ru.talsanor.cases.domain.courtQueryReady
import ru.talsanor.cases.domain.suggestCourts

/**
 * When catalogOverride is non-null it is used as the catalog and nothing loads. tag prefixes the
 * test tags of the field, the list, each option and the hide button.
 */
@Composable
fun CourtNameField(
    value: String,
    onValueChange: (String) -> Unit,
    personal: List<String>,
    label: String = "Наименование суда",
    tag: String = "court_name",
    catalogOverride: List<CourtSuggestion>? = null,
) {
    val context = LocalContext.current
    // The state is null only while loading; a thrown load error becomes a failed Result instead of
    // crashing the composition. Keying on catalogOverride restarts the producer whenever the
    // override changes.
    val loaded by
        produceState<kotlin.Result<List<CourtSuggestion>>?>(
            initialValue = catalogOverride?.let { kotlin.Result.success(it) },
            context,
            catalogOverride,
        ) {
            if (catalogOverride != null) {
                this.value = kotlin.Result.success(catalogOverride)
                return@produceState
            }
            this.value = runCatching { CourtCatalog.load(context) }
        }
    // This is null both while loading and after a failed load, so suggestions are built against an
    // empty catalog in both cases.
    val catalog = loaded?.getOrNull()
    // Query for which the user has hidden the suggestion list.
    var dismissedQuery by remember { mutableStateOf<String?>(null) }
    // Recomputed only when the text, the catalog or the personal list changes, not on every
    // recomposition.
    val results = remember(value, catalog, personal) { suggestCourts(value, catalog.orEmpty(), personal) }
    // Example: the user presses Escape on "Моск", so dismissedQuery is "Моск" and show is false.
    // Typing "Моска" clears dismissedQuery, and the list shows again.
    val show = courtQueryReady(value) && dismissedQuery != value
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(
            value,
            {
                dismissedQuery = null
                onValueChange(it)
            },
            Modifier.fillMaxWidth().testTag(tag)
                .onPreviewKeyEvent {
                    // Escape is consumed only on key-down while the list is visible. Otherwise the
                    // handler returns false, so Escape still reaches other handlers.
                    if (it.key == Key.Escape && it.type == KeyEventType.KeyDown && show) {
                        dismissedQuery = value
                        true
                    } else false
                },
            label = { Text(label) },
            supportingText = {
                Text(
                    if (!courtQueryReady(value)) "Подсказки после четырёх букв. Можно сохранить своё название."
                    else "Справочник доступен без сети; личные названия — только из выбранного источника дел.",
                )
            },
        )
        if (show) {
            if (results.items.isNotEmpty()) {
                Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, tonalElevation = 2.dp) {
                    Column(
                        Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState()).testTag("${tag}_suggestions"),
                    ) {
                        // Clicking an option stores its value as dismissedQuery before reporting
                        // it. Once the new text comes back as value, show is false, so the list
                        // does not reopen over the chosen name.
                        results.items.forEach { suggestion ->
                            TextButton(
                                onClick = {
                                    dismissedQuery = suggestion.value
                                    onValueChange(suggestion.value)
                                },
                                modifier = Modifier.fillMaxWidth().testTag("${tag}_option_${suggestion.id}"),
                                contentPadding = PaddingValues(12.dp),
                            ) {
                                Column(Modifier.fillMaxWidth()) {
                                    Text(suggestion.name, style = MaterialTheme.typography.bodyLarge)
                                    // Any verification other than "official" or "personal" falls
                                    // back to the needs-check text. A null verifiedOn leaves the
                                    // official text without a suffix.
                                    val verification = when (suggestion.verification) {
                                        "official" -> "Название сверено ${suggestion.verifiedOn.orEmpty()}"
                                        "personal" -> "Ранее использовали"
                                        else -> "Название требует проверки"
                                    }
                                    // A null region is dropped, so only the verification text
                                    // shows, with no leading separator.
                                    Text(
                                        listOfNotNull(suggestion.region, verification).joinToString(" · "),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
                if (results.hasMore) {
                    Text("Показаны первые 10 вариантов. Уточните город или регион.", style = MaterialTheme.typography.bodySmall)
                }
                // Hides the list for the current text only; the next edit shows it again.
                TextButton(onClick = { dismissedQuery = value }, modifier = Modifier.testTag("${tag}_dismiss")) {
                    Text("Скрыть подсказки")
                }
            } else {
                Text(
                    when {
                        // Reached when the list is empty. A null state means still loading; a
                        // state holding a failure means the catalog could not open.
                        loaded == null -> "Открываем справочник… Можно продолжать ввод."
                        catalog == null -> "Справочник не удалось открыть. Можно сохранить введённое название."
                        else -> "Совпадений нет. Можно сохранить введённое название."
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Shows the update-mode choice and explains the selected mode.
 */
@Composable
fun SourceUpdateModeField(mode: String, onChange: (String) -> Unit) {
    SectionTitle("Получение сведений суда")
    // Options come from SourceUpdateMode entries as key-to-label pairs, and mode is matched
    // against those keys.
    ChoiceField(
        "Как применять изменения",
        mode,
        SourceUpdateMode.entries.map { it.key to it.label },
        onChange,
    )
    // Only the literal "auto" gets the automatic-apply text; every other mode, including unknown
    // keys, gets the confirm-first text.
    Information(
        if (mode == "auto") {
            "После успешного обновления сведения и однозначно сопоставленные заседания применяются " +
                "автоматически, включая переносы и явно указанную отмену. Что изменилось, видно в истории. " +
                "Неоднозначные совпадения и поля, явно закреплённые вами, требуют решения."
        } else {
            "После обновления подтвердите новые сведения во вкладке «Изменения». До подтверждения " +
                "принятые даты и остальные данные остаются прежними."
        },
    )
    Text(
        "Пустой ответ или ошибка сайта суда не отменяют заседание и не стирают успешные данные.",
        style = MaterialTheme.typography.bodySmall,
    )
}
