package ru.talsanor.cases.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows

/** Asserts that [block] is refused with a ValidationException carrying [message]. */
internal fun rejects(message: String, block: () -> Unit) {
    assertEquals(message, assertThrows(ValidationException::class.java) { block() }.message)
}
