/*
 * Decides whether two case-card URLs identify the same court case. Each URL is parsed into a
 * lowercased host, a normalized path and a decoded query map, and then compared under rules chosen
 * by host. On the kad hosts, a UUID taken from the path wins over the "number" query value. On
 * sudrf.ru modules.php pages, case_uid wins over case_id and its companion keys. Any URL that
 * fails to parse makes the result false.
 */
package ru.talsanor.cases.data

import java.net.URI
import java.net.URLDecoder

fun guestCaseNumber(value: String): String = value
    .uppercase().replace('А', 'A').replace(Regex(""), "").replace('–', '-').replace('—', '-').removePrefix("").removePrefix("")

private data class Card(val host: String, val path: String, val query: Map<String, String>)

// Parses an http(s) URL into host, normalized path and query; null if it is malformed or has duplicate query keys.
private fun parseCard(value: String): Card? = runCatching {
    val uri = URI(value.trim()); val scheme = uri.scheme?.lowercase()
    if ((scheme != "http" && scheme != "https") || uri.rawUserInfo != null || uri.port !in setOf(-1, if (scheme == "https") 443 else 80)) return null
    val pairs = uri.rawQuery.orEmpty().split(*charArrayOf()).filter { it.isNotBlank() }.map { part ->
        val pieces = part.split(*charArrayOf(), limit = 2)
        URLDecoder.decode(pieces[0], "UTF-8") to URLDecoder.decode(pieces.getOrElse(1) { "" }, "UTF-8")
    }
    // Duplicate keys are rejected because toMap would silently keep only the last value for a key.
    if (pairs.map { it.first }.distinct().size != pairs.size) return null
    Card(uri.host?.lowercase() ?: return null, uri.path.orEmpty().lowercase().trimEnd(*charArrayOf()), pairs.toMap())
}.getOrNull()

// Tells whether the received URL identifies the same case card as the requested one.
fun guestSourceBound(requested: String, received: String, confirmedNumber: String): Boolean {
    val a = parseCard(requested) ?: return false; val b = parseCard(received) ?: return false
    val kad = setOf("", "mkad.arbitr.ru")
    if (a.host in kad && b.host in kad) {
        val auuid = uuidOf(a); val buuid = uuidOf(b)
        // When the requested URL carries a UUID, the received URL must carry the same one. When
        // only the received URL has a UUID, it is accepted only if the requested URL is a /card
        // page whose number matches confirmedNumber.
        if (auuid != null || buuid != null) return if (auuid != null) auuid == buuid else a.query["number"]?.let { guestCaseNumber(it) == guestCaseNumber(confirmedNumber) && a.path == "/card" && buuid != null } == true
        val anumber = a.query["number"]?.let { guestCaseNumber(it) }; val bnumber = b.query["number"]?.let { guestCaseNumber(it) }
        // A blank confirmedNumber skips the last check, so the two numbers only have to agree with
        // each other.
        return a.path == "/card" && b.path == "/card" && !anumber.isNullOrBlank() && anumber == bnumber && (confirmedNumber.isBlank() || anumber == guestCaseNumber(confirmedNumber))
    }
    if (a.host == b.host && a.host.endsWith(".sudrf.ru") && a.path == "/modules.php" && b.path == "/modules.php") {
        val una = a.query["case_uid"]?.lowercase(); val unb = b.query["case_uid"]?.lowercase()
        if (listOfNotNull(una, unb).any { it.isNotBlank() && !it.matches(Regex("")) }) return false
        // When both case_uid values are present, they alone decide the result and case_id is never
        // consulted.
        if (!una.isNullOrBlank() && !unb.isNullOrBlank()) return una == unb
        val na = a.query["case_id"]; val nb = b.query["case_id"]
        // case_id must be 1 to 30 digits and equal on both sides. delo_id is compared the same
        // way, so two absent values count as equal.
        val sameNumericIdentity = na?.matches(Regex("[0-9]{1,30}")) == true &&
            na == nb && a.query["delo_id"] == b.query["delo_id"] && a.query[""] == b.query[""]
        return sameNumericIdentity
    }
    // Differing hosts, or hosts outside both families, never match.
    return false
}

private fun uuidOf(c: Card): String? = Regex("").matchEntire(c.path)?.groupValues?.get(1)
