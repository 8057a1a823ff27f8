/*
 * Holds one immutable picture of an owner's data: profile, cases, hearings, events, custom field
 * values, sync, enforcement, reminders and case links. Its lookup methods filter these lists again
 * on every call, and relatedCasesFor builds on caseLinksFor.
 */
package ru.talsanor.cases.domain

data class AppSnapshot(
    val ownerId: String = "",
    val profile: ProfileRecord = ProfileRecord(),
    val cases: List<CaseRecord> = emptyList(),
    val hearings: List<HearingRecord> = emptyList(),
    val events: List<CaseEventRecord> = emptyList(),
    val definitions: List<FieldDefinition> = emptyList(),
    val fieldValues: List<FieldValueRecord> = emptyList(),
    val history: List<HistoryEntry> = emptyList(),
    val syncSummary: SyncSummary = SyncSummary(),
    val syncConflicts: List<SyncConflictView> = emptyList(),
    val syncEntries: List<EntitySyncState> = emptyList(),
    val courtRequests: List<CourtRequest> = emptyList(),
    val enforcements: List<EnforcementRecord> = emptyList(),
    val enforcementPayments: List<EnforcementPaymentRecord> = emptyList(),
    val enforcementWarnings: List<String> = emptyList(),
    val reminderRules: List<ReminderRuleRecord> = emptyList(),
    val caseLinks: List<CaseLinkRecord> = emptyList(),
    val caseLinkWarnings: List<String> = emptyList()
) {
    fun hearingsFor(caseId: String): List<HearingRecord> =
        hearings.filter { it.caseId == caseId }

    fun eventsFor(caseId: String): List<CaseEventRecord> =
        events.filter { it.caseId == caseId }

    /**
     * Keeps only undeleted links that belong to this snapshot's owner and for which
     * otherCaseId(caseId) is non-null.
     */
    fun caseLinksFor(caseId: String): List<CaseLinkRecord> =
        caseLinks.filter { it.ownerId == ownerId && !it.deleted && it.otherCaseId(caseId) != null }

    fun relatedCasesFor(caseId: String): List<CaseRecord> {
        // A caseId that is not a live case of this owner yields an empty list, even if links still
        // name it.
        if (cases.none { it.id == caseId && it.ownerId == ownerId && !it.deleted }) {
            return emptyList()
        }
        // The set drops duplicates when several links lead to the same case.
        val relatedIds = caseLinksFor(caseId).mapNotNull { it.otherCaseId(caseId) }.toSet()
        // Sorting by title, then id, gives a stable order for equal titles.
        return cases
            .filter { it.id in relatedIds && it.ownerId == ownerId && !it.deleted }
            .sortedWith(compareBy<CaseRecord> { it.title }.thenBy { it.id })
    }

    /**
     * If two undeleted records share a definitionId, associate keeps the later one.
     */
    fun valuesFor(scope: FieldScope, targetId: String): Map<String, FieldValueData> =
        fieldValues
            .filter { it.targetKind == scope && it.targetId == targetId && !it.deleted }
            .associate { it.definitionId to it.value }
}
