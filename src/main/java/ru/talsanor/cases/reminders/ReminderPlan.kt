/*
 * Pairs reminder entries with issues, and adds helpers for string hashing and scope keys.
 */
package ru.talsanor.cases.reminders

import java.security.MessageDigest

data class ReminderPlan(
    val entries: List<ReminderEntry>,
    val issues: List<ReminderIssue>,
)

/**
 * Hex-encodes the SHA-256 of the UTF-8 input, high nibble first, giving 64 lowercase characters.
 */
internal fun reminderHash(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") {
        "0123456789abcdef"[(it.toInt() and 255) ushr 4].toString() + "0123456789abcdef"[it.toInt() and 15]
    }

/**
 * "guest" and any "local:" key collapse to "guest", so ("local:a", "u1") gives "guest|u1".
 */
internal fun reminderScope(workspaceKey: String, ownerId: String): String =
    (if (workspaceKey == "guest" || workspaceKey.startsWith("local:")) "guest" else workspaceKey) + "|" + ownerId
