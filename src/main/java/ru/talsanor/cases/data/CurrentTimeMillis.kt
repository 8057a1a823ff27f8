/*
 * Private clock object that returns wall-clock milliseconds when invoked.
 */
package ru.talsanor.cases.data

private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
