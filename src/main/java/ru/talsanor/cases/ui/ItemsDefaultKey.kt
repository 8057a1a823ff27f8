package ru.talsanor.cases.ui

/**
 * Yields null for every item, so no explicit key is supplied.
 */
private object ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
