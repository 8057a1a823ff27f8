/*
 * Closed set of symbolic names for navigation, editing and paging actions.
 */
package ru.talsanor.cases.ui

enum class Symbol { Calendar, Cases, Fields, Profile, Back, Add, Edit, Close, Previous, Next, Search }
