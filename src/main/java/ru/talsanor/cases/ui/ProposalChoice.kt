/*
 * Three-value enum in which each constant carries a string key that is its own name in lowercase.
 */
package ru.talsanor.cases.ui

enum class ProposalChoice(val key: String) { ACCEPT("accept"), KEEP("keep"), DEFER("defer") }
