package ru.talsanor.cases.auth

import android.content.Context
import kotlinx.serialization.json.Json

/**
 * Keeps the serialized VaultState in the app's private SharedPreferences file [name], which the
 * backup rules exclude. A session without remember stays in memory only: it is written without
 * its active part, so the next start finds no saved login.
 */
class PreferencesCredentialStorage(context: Context, name: String) : CredentialStorage {
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    // An unreadable entry throws here, and MobileSessions then treats the vault as corrupt.
    override fun read(): VaultState =
        preferences.getString(KEY, null)?.let { Json.decodeFromString(VaultState.serializer(), it) } ?: VaultState()

    override fun write(value: VaultState?) {
        val stored = value?.let { if (it.active?.remember == true) it else it.copy(active = null) }
        val editor = preferences.edit()
        if (stored == null) editor.remove(KEY) else editor.putString(KEY, Json.encodeToString(VaultState.serializer(), stored))
        check(editor.commit())
    }

    override fun forgetUnreadableCredentials() {
        check(preferences.edit().remove(KEY).commit())
    }

    private companion object {
        const val KEY = "vault"
    }
}
