package ru.talsanor.cases.data

import ru.talsanor.cases.domain.FieldDefinition

/**
 * Orders field definitions by one selected key; equal keys compare as 0.
 */
internal class SnapshotCompareBy<T : Comparable<T>>(private val selector: (FieldDefinition) -> T) : Comparator<FieldDefinition> {
    override fun compare(a: FieldDefinition, b: FieldDefinition): Int = compareValuesBy(a, b, selector)
}
