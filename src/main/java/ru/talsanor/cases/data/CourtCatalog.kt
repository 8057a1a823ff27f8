/*
 * Reads the bundled court list from a JSON asset, checks every entry and turns it into court
 * suggestions kept in a process-wide cache. load does the asset read on the IO dispatcher, passes
 * the text to parse and stores the result. parse counts names across all entries before building
 * any suggestion, so that a repeated name can get its region appended. A broken entry makes parse
 * throw, so the load fails and nothing is cached.
 */
package ru.talsanor.cases.data

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.talsanor.cases.domain.CourtSuggestion
import ru.talsanor.cases.domain.normalizeCourtText

object CourtCatalog {
    @Volatile private var cached: List<CourtSuggestion>? = null

    // Parses the bundled catalog once; later calls return the cached list.
    suspend fun load(context: Context): List<CourtSuggestion> = withContext(Dispatchers.IO) {
        // Double-checked locking: once cached, no lock is taken. The second check inside the lock
        // stops two first callers from both parsing.
        cached ?: synchronized(this@CourtCatalog) {
            cached ?: parse(
                context.applicationContext.assets.open("courts.json")
                    .bufferedReader().use { it.readText() }
            ).also { cached = it }
        }
    }

    internal fun parse(text: String): List<CourtSuggestion> {
        val root = JSONObject(text)
        require(root.getInt("schema_version") == 1)
        val entries = root.getJSONArray("entries")
        val raw = (0 until entries.length()).map { entries.getJSONObject(it) }
        // Names are counted over the whole array first, because a name's label depends on later
        // entries too. For example, two entries whose names normalize alike both get count 2 and
        // both show as "name (region)".
        val counts = raw.groupingBy { normalizeCourtText(it.getString("name")) }.eachCount()
        val seen = LinkedHashSet<String>()
        return raw.map { item ->
            val id = item.getString("id")
            val name = item.getString("name").trim()
            val region = item.textOrNull("region")
            // seen.add returns false for a repeated id, so duplicate ids fail the parse.
            require(id.isNotBlank() && seen.add(id) && name.isNotBlank() && name.length <= 500)
            // Courts sharing a name are told apart by their region.
            val display = if (counts[normalizeCourtText(name)]!! > 1) {
                // A repeated name without a region could not be told apart, so it is rejected.
                require(!region.isNullOrBlank())
                "$name ($region)"
            } else {
                name
            }
            require(display.length <= 500)
            val verification = item.optJSONObject("verification")
            // Only this exact status counts as checked. Any other status leaves the entry
            // unverified, and its date is never read.
            val status = verification?.optString("status")?.takeIf { it == "official_name_checked" }
            val checkedOn = if (status != null && verification != null) verification.getString("checked_on") else null
            // The comparison with "null" drops a JSON null that optString returns as text.
            val source = verification?.optString("source_url")?.takeIf { it.isNotBlank() && it != "null" }
            // A checked name must carry its check date and an https source.
            require(status == null || (!checkedOn.isNullOrBlank() && source != null && source.startsWith("https://")))
            CourtSuggestion(
                id = id,
                value = name,
                name = display,
                region = region,
                kind = item.textOrNull("court_type"),
                aliases = item.optJSONArray("aliases")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }.orEmpty(),
                verification = if (status != null) "official" else "unverified",
                verifiedOn = checkedOn,
                sourceUrl = source
            )
        }
    }

    /**
     * Returns null for a missing key, a JSON null or blank text. Other values are turned into text
     * with toString.
     */
    private fun JSONObject.textOrNull(key: String): String? =
        opt(key)?.takeIf { it != JSONObject.NULL }?.toString()?.takeIf(String::isNotBlank)
}
