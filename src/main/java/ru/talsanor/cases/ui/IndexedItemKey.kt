package ru.talsanor.cases.ui

private class IndexedItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * An index outside items throws; key must return non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
