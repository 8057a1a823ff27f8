package ru.talsanor.cases.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ru.talsanor.cases.domain.AppSnapshot
import ru.talsanor.cases.domain.CaseLinkRecord
import ru.talsanor.cases.domain.CaseRecord
import ru.talsanor.cases.domain.EnforcementPaymentRecord
import ru.talsanor.cases.domain.EnforcementRecord
import ru.talsanor.cases.domain.newId

// The CaseDetails screen, including the lazy-list items for the related cases,
// enforcement proceedings and pending changes, with their toggles and callbacks.
@Composable
fun CaseDetails(snapshot: AppSnapshot, caseId: String, vm: TalsanorViewModel) {
    // The disclosure flags are remembered here, above RecordHost, with no key. If this call is
    // recomposed with another caseId, the open or closed sections carry over to that case.
    var changes by remember { mutableStateOf(false) }
    var related by remember { mutableStateOf(false) }
    var billing by remember { mutableStateOf(false) }
    var enforcement by remember { mutableStateOf(false) }
    RecordHost(snapshot, caseId) { record, contactId, billingId ->
        val state = rememberScreenState(snapshot, vm)
        val caseWorkspaceId = "case/${record.id}"
        // Calling saveCase only builds a lambda. The save runs when that lambda is invoked, for
        // example on swipe in onAdvance, and not while this item composes.
        fun saveCase(source: String, next: SnapshotSelection) = {
            vm.saveThen(source, state.workspaceKey, next)
        }
        // Unlike saveCase, this starts the save as soon as it is called with a payment.
        fun savePayment(next: PaymentRecord) =
            vm.saveThen(
                source = "case/${record.id}",
                workspaceKey = state.workspaceKey,
                next = paymentSaver(next)
            )

        Content("case-$caseId", state.fade) {
            state.ErrorStrip()
            // The FAB is shown only for a non-blank billingId, because that id is the last segment
            // of the payment-edit route.
            DetailShell(
                title = record.caseNumber.ifBlank { record.category },
                status = caseDetailStatus(record, snapshot),
                back = vm::back,
                vm,
                started = state.started,
                screenTitle = "Дело $caseId",
                fabVisible = billingId.isNotBlank(),
                fabContentDescription = "Начислить платёж",
                fabHit = "fab_add_payment",
                fabHandler = { vm.navigate("payment-edit/${record.id}/$billingId") }
            ) {
                // Item keys must stay unique across the whole list, including the keys the section
                // helpers below add. A repeated key makes LazyColumn throw.
                item("case_separator") { Separator() }
                item("case_overview") {
                    SwipeRow(
                        item = record,
                        onAdvance = saveCase(
                            caseWorkspaceId,
                            caseAdvanceSaver(record, state.queued)
                        )
                    ) {
                        CaseBasicPanel(
                            record = record,
                            workspaceKey = state.workspaceKey,
                            started = state.started,
                            onNavigate = vm::navigate,
                            onSave = ::saveCase
                        )
                    }
                }
                item("case_billing") {
                    CaseBillingSection(
                        snapshot.accruals.count { it.caseId == caseId },
                        record,
                        snapshot,
                        billing,
                        { billing = !billing },
                        billingId,
                        state,
                        vm
                    )
                }
                item("case_billing_list") {
                    PaymentsCaseBlock(
                        snapshot = snapshot,
                        caseId = caseId,
                        onOpen = { payment: AccrualRecord ->
                            vm.navigate(
                                "payment-edit/${payment.caseId}/${payment.id}"
                            )
                        },
                        onSave = ::savePayment
                    )
                }
                // A link counts once whether this case is its source or its target. A link from
                // the case to itself also counts once, since `||` stops at the first match.
                CaseRelatedSection(
                    snapshot.caseLinks.count {
                        it.sourceCaseId == record.id ||
                            it.targetCaseId == record.id
                    },
                    related,
                    { related = !related },
                    snapshot,
                    record,
                    state,
                    vm
                )

                EnforcementCaseSection(
                    snapshot.enforcements.count { it.caseId == record.id },
                    enforcement,
                    { enforcement = !enforcement },
                    snapshot,
                    record,
                    vm,
                    state
                )
                CaseChangesSection(
                    snapshot.pendingChanges.count { it.caseId == record.id },
                    changes,
                    { changes = !changes },
                    snapshot,
                    record,
                    state,
                    vm
                )
            }
        }
    }
}

private fun LazyListScope.CaseRelatedSection(
    linked: Int,
    open: Boolean,
    setOpen: (Boolean) -> Unit,
    snapshot: AppSnapshot,
    record: CaseRecord,
    state: ScreenState,
    vm: TalsanorViewModel,
) {
    item("case_related") {
        CaseDisclosure(
            title = "Связанные дела",
            count = linked,
            open = open,
            toggle = { setOpen(!open) },
            testTag = "case_related_toggle",
            warning = if (snapshot.caseLinkWarnings.isEmpty()) {
                null
            } else {
                "Часть связей требует проверки"
            }
        )
    }
    // The content item exists only while the section is open, so closing it drops that item and
    // any state remembered inside it.
    if (open) {
        item("case_related_content") {
            RelatedCasesContent(
                snapshot = snapshot,
                caseId = record.id,
                saving = state.saving,
                open = { vm.openRelatedCase(it, state.workspaceKey) },
                save = { next ->
                    vm.saveThen(
                        "case/${record.id}",
                        state.workspaceKey,
                        relatedCaseSaver(record, next)
                    )
                },
                saveLink = { next: CaseLinkRecord ->
                    vm.saveThen(
                        "case/${record.id}",
                        state.workspaceKey,
                        linkedCaseSaver(next)
                    )
                }
            )
        }
    }
}

private fun LazyListScope.EnforcementCaseSection(
    enforcements: Int,
    open: Boolean,
    setOpen: (Boolean) -> Unit,
    snapshot: AppSnapshot,
    record: CaseRecord,
    vm: TalsanorViewModel,
    state: ScreenState,
) {
    item("case_enforcement") {
        CaseDisclosure(
            title = "Исполнительные производства",
            count = enforcements,
            open = open,
            toggle = { setOpen(!open) },
            testTag = "case_enforcement_toggle"
        )
    }
    if (open) {
        item("case_enforcement_content") {
            EnforcementCaseBlock(
                snapshot = snapshot,
                caseId = record.id,
                create = { vm.navigate("enforcement-edit/${record.id}/${newId()}") },
                open = { enforcement ->
                    vm.navigate("enforcement-edit/${record.id}/${enforcement.id}")
                },
                save = { next: EnforcementRecord ->
                    vm.saveThen(
                        "case/${record.id}",
                        state.workspaceKey,
                        enforcementCaseSaver(next)
                    )
                },
                createPayment = { enforcement ->
                    vm.navigate("payment-edit/${enforcement.id}/${newId()}")
                },
                openPayment = { payment ->
                    vm.navigate("payment-edit/${payment.enforcementId}/${payment.id}")
                },
                savePayment = { next: EnforcementPaymentRecord ->
                    vm.saveThen(
                        "case/${record.id}",
                        state.workspaceKey,
                        paymentSaver(next)
                    )
                }
            )
        }
    }
}

private fun LazyListScope.CaseChangesSection(
    changes: Int,
    open: Boolean,
    setOpen: (Boolean) -> Unit,
    snapshot: AppSnapshot,
    record: CaseRecord,
    state: ScreenState,
    vm: TalsanorViewModel,
) {
    item("case_changes") {
        CaseDisclosure(
            title = "Изменения требуют решения",
            count = changes,
            open = open,
            toggle = { setOpen(!open) },
            testTag = "case_changes_toggle",
            warning = if (changes > 0) {
                "Проверьте изменения суда и синхронизации"
            } else {
                null
            }
        )
    }
    if (open) {
        item("case_changes_content") {
            CaseChangesContent(
                snapshot = snapshot,
                record = record,
                fade = state.fade,
                info = { message: String ->
                    vm.saveThen("case/${record.id}", state.workspaceKey, testSaver(message))
                },
                clear = { next ->
                    vm.saveThen("case/${record.id}", state.workspaceKey, postponeSaver(record, next))
                }
            )
        }
    }
}
