package ru.talsanor.cases.ui

/**
 * Gives every item a null content type, so all share one.
 */
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
