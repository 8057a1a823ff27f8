package ru.talsanor.cases.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.EnforcementBalanceState
import ru.talsanor.cases.domain.EnforcementPaymentRecord
import ru.talsanor.cases.domain.EnforcementRecord
import ru.talsanor.cases.domain.EnforcementRequirement
import ru.talsanor.cases.domain.EnforcementStatus
import ru.talsanor.cases.domain.Rubles
import ru.talsanor.cases.domain.displayDate
import ru.talsanor.cases.domain.enforcementBalance
import ru.talsanor.cases.domain.matchingEnforcements
import ru.talsanor.cases.domain.paymentsFor

// Register of all enforcement proceedings (home tab "Исполнение"). Adding goes through the case
// picker, because a proceeding always belongs to a case.
@Composable
internal fun EnforcementRegister(
    snapshot: AppSnapshot,
    onOpenCase: (String) -> Unit,
    onOpenRecord: (EnforcementRecord) -> Unit,
    onAdd: () -> Unit,
) {
    var query by rememberSaveable { mutableStateOf("") }
    val records = snapshot.matchingEnforcements(query)
    LazyColumn(
        modifier = Modifier.widthIn(max = 840.dp).fillMaxSize().testTag("enforcement_list"),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("Исполнительные производства", style = MaterialTheme.typography.titleLarge) }
        item { SearchBox(query = query, onChange = { query = it }) }
        item {
            OutlinedButton(onClick = onAdd, modifier = Modifier.fillMaxWidth().testTag("enforcement_add")) { Text("Добавить производство") }
        }
        if (records.isEmpty()) {
            item { EmptyMessage(if (query.isNotBlank()) "Совпадений нет" else "Производств пока нет", "Сначала создайте дело, затем добавляйте дедлайны, события и исполнительные действия.") }
        }
        items(records, key = { it.id }) { record ->
            EnforcementCard(record, snapshot, onOpen = { onOpenRecord(record) }) {
                TextButton({ onOpenCase(record.caseId) }, Modifier.testTag("enforcement_case_${record.id}")) { Text("Открыть дело") }
            }
        }
    }
}

// Summary of one proceeding: its case, document, status and balance.
@Composable
internal fun EnforcementCard(
    record: EnforcementRecord,
    snapshot: AppSnapshot,
    onOpen: () -> Unit,
    actions: @Composable ColumnScope.() -> Unit,
) {
    val case = snapshot.cases.firstOrNull { it.id == record.caseId }
    Card(Modifier.fillMaxWidth().clickable(onClick = onOpen).testTag("enforcement_${record.id}")) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            case?.let { Text(listOf(it.title, it.number).filter(String::isNotBlank).joinToString(" · "), style = MaterialTheme.typography.labelLarge) }
            Text(
                record.proceedingNumber.ifBlank { listOf(record.documentSeries, record.documentNumber).filter(String::isNotBlank).joinToString(" ") }
                    .ifBlank { "Исполнительное производство" },
                style = MaterialTheme.typography.titleMedium,
            )
            Text(listOfNotNull(record.status?.label, record.requirementType.label).joinToString(" · "), style = MaterialTheme.typography.bodyMedium)
            if (record.authority.isNotBlank()) Text(record.authority, style = MaterialTheme.typography.bodySmall)
            EnforcementBalanceText(snapshot, record)
            actions()
        }
    }
}

@Composable
private fun EnforcementBalanceText(snapshot: AppSnapshot, record: EnforcementRecord) {
    val balance = snapshot.enforcementBalance(record)
    Text(
        buildString {
            append(balance.state.label)
            append(" · взыскано ${Rubles.display(balance.collected)} ₽")
            balance.remaining?.takeIf { balance.state == EnforcementBalanceState.OUTSTANDING }?.let { append(" · остаток ${Rubles.display(it)} ₽") }
            balance.overpaid?.takeIf { balance.state == EnforcementBalanceState.OVERPAID }?.let { append(" · переплата ${Rubles.display(it)} ₽") }
        },
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
internal fun EnforcementPayments(
    snapshot: AppSnapshot,
    enforcement: EnforcementRecord,
    onOpen: (EnforcementPaymentRecord) -> Unit,
    onDelete: (EnforcementPaymentRecord) -> Unit,
) {
    snapshot.paymentsFor(enforcement.id).sortedBy { it.paymentDate }.forEach { payment ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ onOpen(payment) }, Modifier.weight(1f).testTag("payment_${payment.id}")) {
                Text("${displayDate(payment.paymentDate)} · ${Rubles.display(payment.amount)} ₽" + if (payment.notes.isNotBlank()) " · ${payment.notes}" else "")
            }
            TextButton({ onDelete(payment) }) { Text("Удалить") }
        }
    }
}

// Blank lines are dropped; each line is one participant.
private fun participantLines(value: String): List<String> = value.lines().map(String::trim).filter(String::isNotEmpty)

@Composable
internal fun EnforcementEditor(
    record: EnforcementRecord,
    snapshot: AppSnapshot,
    saving: Boolean,
    error: String?,
    onBack: () -> Unit,
    onSave: (EnforcementRecord) -> Unit,
) {
    var documentSeries by rememberSaveable(record.id) { mutableStateOf(record.documentSeries) }
    var documentNumber by rememberSaveable(record.id) { mutableStateOf(record.documentNumber) }
    var documentDate by rememberSaveable(record.id) { mutableStateOf(record.documentDate.orEmpty()) }
    var effectiveDate by rememberSaveable(record.id) { mutableStateOf(record.effectiveDate.orEmpty()) }
    var creditors by rememberSaveable(record.id) { mutableStateOf(record.creditors.joinToString("\n")) }
    var debtors by rememberSaveable(record.id) { mutableStateOf(record.debtors.joinToString("\n")) }
    var authority by rememberSaveable(record.id) { mutableStateOf(record.authority) }
    var proceedingNumber by rememberSaveable(record.id) { mutableStateOf(record.proceedingNumber) }
    var proceedingDate by rememberSaveable(record.id) { mutableStateOf(record.proceedingDate.orEmpty()) }
    var status by rememberSaveable(record.id) { mutableStateOf(record.status?.key.orEmpty()) }
    var requirement by rememberSaveable(record.id) { mutableStateOf(record.requirementType.key) }
    var debtAmount by rememberSaveable(record.id) { mutableStateOf(record.debtAmount.orEmpty()) }
    var notes by rememberSaveable(record.id) { mutableStateOf(record.notes) }
    // Blank dates and amount are saved as unset; the rules check the rest.
    val edited = record.copy(
        documentSeries = documentSeries,
        documentNumber = documentNumber,
        documentDate = documentDate.trim().ifBlank { null },
        effectiveDate = effectiveDate.trim().ifBlank { null },
        creditors = participantLines(creditors),
        debtors = participantLines(debtors),
        authority = authority,
        proceedingNumber = proceedingNumber,
        proceedingDate = proceedingDate.trim().ifBlank { null },
        status = status.takeIf { it.isNotBlank() }?.let(EnforcementStatus::fromKey),
        requirementType = EnforcementRequirement.fromKey(requirement),
        // A non-property requirement has no amount, so a typed one is dropped.
        debtAmount = debtAmount.trim().replace(',', '.').ifBlank { null }?.takeIf { requirement != EnforcementRequirement.NON_PROPERTY.key },
        notes = notes,
    )
    val case = snapshot.cases.firstOrNull { it.id == record.caseId }
    EditorScaffold(
        title = if (record.revision == 0L) "Новое производство" else "Изменить производство",
        dirty = edited != record,
        saving = saving,
        error = error,
        onBack = onBack,
        onSave = { onSave(edited) },
        saveTag = "enforcement_save",
    ) {
        case?.let { Text(listOf(it.title, it.number).filter(String::isNotBlank).joinToString(" · "), style = MaterialTheme.typography.titleMedium) }
        SectionTitle("Исполнительный документ")
        OutlinedTextField(documentSeries, { documentSeries = it }, Modifier.fillMaxWidth().testTag("enforcement_series"), label = { Text("Серия документа") }, singleLine = true)
        OutlinedTextField(documentNumber, { documentNumber = it }, Modifier.fillMaxWidth().testTag("enforcement_document_number"), label = { Text("Номер документа") }, singleLine = true)
        DateField("Дата документа", documentDate, "enforcement_document_date") { documentDate = it }
        DateField("Дата вступления в силу", effectiveDate, "enforcement_effective_date") { effectiveDate = it }
        OutlinedTextField(creditors, { creditors = it }, Modifier.fillMaxWidth().testTag("enforcement_creditors"), label = { Text("Взыскатели") }, supportingText = { Text("По одному в строке") }, minLines = 2)
        OutlinedTextField(debtors, { debtors = it }, Modifier.fillMaxWidth().testTag("enforcement_debtors"), label = { Text("Должники") }, supportingText = { Text("По одному в строке") }, minLines = 2)
        SectionTitle("Производство")
        OutlinedTextField(authority, { authority = it }, Modifier.fillMaxWidth().testTag("enforcement_authority"), label = { Text("Орган исполнения") })
        OutlinedTextField(proceedingNumber, { proceedingNumber = it }, Modifier.fillMaxWidth().testTag("enforcement_number"), label = { Text("Номер производства") }, singleLine = true)
        DateField("Дата возбуждения", proceedingDate, "enforcement_proceeding_date") { proceedingDate = it }
        ChoiceField("Статус", status, listOf("" to "Не указан") + EnforcementStatus.entries.map { it.key to it.label }) { status = it }
        ChoiceField("Вид требования", requirement, EnforcementRequirement.entries.map { it.key to it.label }) { requirement = it }
        if (requirement != EnforcementRequirement.NON_PROPERTY.key) {
            OutlinedTextField(
                debtAmount,
                { debtAmount = it },
                Modifier.fillMaxWidth().testTag("enforcement_debt"),
                label = { Text("Сумма долга, ₽") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
        }
        OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Примечания") }, minLines = 3)
    }
}

@Composable
private fun DateField(label: String, value: String, tag: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().testTag(tag), label = { Text(label) }, placeholder = { Text("ГГГГ-ММ-ДД") }, singleLine = true)
}

@Composable
internal fun EnforcementPaymentEditor(
    record: EnforcementPaymentRecord,
    enforcement: EnforcementRecord,
    saving: Boolean,
    error: String?,
    onBack: () -> Unit,
    onSave: (EnforcementPaymentRecord) -> Unit,
) {
    var paymentDate by rememberSaveable(record.id) { mutableStateOf(record.paymentDate) }
    var amount by rememberSaveable(record.id) { mutableStateOf(record.amount) }
    var notes by rememberSaveable(record.id) { mutableStateOf(record.notes) }
    val edited = record.copy(paymentDate = paymentDate.trim(), amount = amount.trim().replace(',', '.'), notes = notes)
    EditorScaffold(
        title = if (record.revision == 0L) "Новая выплата" else "Изменить выплату",
        dirty = edited != record,
        saving = saving,
        error = error,
        onBack = onBack,
        onSave = { onSave(edited) },
        saveTag = "payment_save",
    ) {
        Text(enforcement.proceedingNumber.ifBlank { "Исполнительное производство" }, style = MaterialTheme.typography.titleMedium)
        DateField("Дата выплаты", paymentDate, "payment_date") { paymentDate = it }
        OutlinedTextField(
            amount,
            { amount = it },
            Modifier.fillMaxWidth().testTag("payment_amount"),
            label = { Text("Сумма, ₽") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Примечания") }, minLines = 2)
    }
}

// Saves go through saveThen, so the route changes only after the write succeeded.
internal fun saveEnforcement(vm: TalsanorViewModel, doneRoute: String, state: ScreenState, record: EnforcementRecord) {
    vm.saveThen(doneRoute, state.workspaceKey) { it.saveEnforcement(record) }
}

internal fun savePayment(vm: TalsanorViewModel, enforcement: EnforcementRecord, state: ScreenState, record: EnforcementPaymentRecord) {
    vm.saveThen("case/${enforcement.caseId}", state.workspaceKey) { it.saveEnforcementPayment(record) }
}
