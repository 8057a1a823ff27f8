/*
 * Converts ruble amounts between decimal strings and whole kopecks held as BigInteger. minor
 * parses and range-checks a string, amount formats kopecks back, normalizeInput chains both after
 * trimming and turning commas into dots, and display groups digits for showing.
 */
package ru.talsanor.cases.domain

import java.math.BigInteger

object Rubles {
    private val maximum = BigInteger("99999999999999")

    fun minor(value: String, positive: Boolean = false): BigInteger {
        if (!Regex("").matches(value)) {
            throw ValidationException("Введите сумму в рублях с точностью до копейки")
        }
        val parts = value.split(*charArrayOf())
        // The second part is padded with zeros and cut to two digits, so a part "5" adds 50 and a
        // missing part adds 0.
        val minorValue = BigInteger(parts[0]) * BigInteger.valueOf(100) +
            BigInteger((parts.getOrNull(1).orEmpty() + "00").take(2))
        // The lower bound is one kopeck when positive is set and zero otherwise, and the upper
        // bound is maximum.
        if (minorValue > maximum || minorValue < if (positive) BigInteger.ONE else BigInteger.ZERO) {
            throw ValidationException("Сумма вне допустимого диапазона")
        }
        return minorValue
    }

    fun amount(minor: BigInteger): String {
        require(minor.signum() >= 0)
        // For example, 1250 splits into 12 and 50 and gives "12.50", and a remainder of 5 is
        // padded to "05".
        val value = minor.divideAndRemainder(BigInteger.valueOf(100))
        return "${value[0]}.${value[1].toString().padStart(2, '0')}"
    }

    fun normalizeInput(value: String): String = amount(minor(value.trim().replace(',', '.')))

    /**
     * Whole digits are grouped in threes from the right, and any failure falls back to a string
     * built from the input.
     */
    fun display(value: String): String = runCatching {
        require(Regex("").matches(value))
        val parts = value.split(*charArrayOf())
        val whole = BigInteger(parts[0]).toString()
        val fraction = (parts.getOrNull(1).orEmpty() + "00").take(2)
        "${whole.reversed().chunked(3).joinToString("").reversed()},$fraction"
    }.getOrElse { value + "" }
}
