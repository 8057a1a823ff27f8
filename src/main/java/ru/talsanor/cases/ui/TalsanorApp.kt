package ru.talsanor.cases.ui

// Workspace tabs, each with a title, a route name and an optional symbol.
private val workspaceTabs = listOf(
    Triple("Календарь", "calendar", Symbol.Calendar),
    Triple("Дела", "cases", Symbol.Cases),
    Triple("Поля", "fields", Symbol.Fields),
    Triple("Профиль", "profile", Symbol.Profile),
    Triple("Изменения", "changes", null),
    Triple("Исполнение", "enforcement", Symbol.Fields),
)
