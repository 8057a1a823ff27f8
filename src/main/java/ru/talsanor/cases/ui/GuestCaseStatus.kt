package ru.talsanor.cases.ui

// Status of a local case in the copy list; a problem wins over "already added".
internal fun guestCaseStatus(item: GuestCaseUi): String = when {
    item.problem != null -> item.problem
    item.alreadyAdded -> "Уже добавлено в этот аккаунт"
    else -> "На телефоне"
}
