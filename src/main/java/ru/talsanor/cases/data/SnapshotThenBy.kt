package ru.talsanor.cases.data

import ru.talsanor.cases.domain.FieldDefinition

/**
 * Compares by the string key only when the integer keys are equal.
 */
private infix fun SnapshotCompareBy<Int>.thenBy(selector: (FieldDefinition) -> String) = Comparator<FieldDefinition> { a, b ->
    val first = compare(a, b)
    if (first != 0) first else compareValuesBy(a, b, selector)
}
