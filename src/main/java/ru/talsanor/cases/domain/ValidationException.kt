/*
 * Extends IllegalArgumentException, so any catch for that type also catches it.
 */
package ru.talsanor.cases.domain

class ValidationException(message: String) : IllegalArgumentException(message)
