/*
 * Keeps the auth token and server URL in an app-private SharedPreferences file, reached through
 * one lazily created shared instance. The URL is trimmed when saved and falls back to a fixed
 * default when missing or blank. clear removes only the token, so a saved server URL survives it.
 */
package date.barhan.vpnportal.data

import android.content.Context
import android.content.SharedPreferences

class SecureStorage(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(
        "cosmo_vpn_secure", Context.MODE_PRIVATE
    )

    fun saveToken(token: String) = prefs.edit().putString("auth_token", token).apply()
    fun getToken(): String? = prefs.getString("auth_token", null)

    fun saveServerUrl(url: String) = prefs.edit().putString("server_url", url.trim()).apply()
    fun getServerUrl(): String {
        val explicit = prefs.getString("server_url", null)
        if (!explicit.isNullOrBlank()) return explicit

        // Если не задано вручную — используем адрес по умолчанию
        return "https://portal.example"
    }


    // --- Сброс адреса сервера ---
    fun resetServerUrl() {
        prefs.edit()
            .remove("server_url")
            .apply()
    }

    fun clear() = prefs.edit()
        .remove("auth_token")
        .apply()

    companion object {
        @Volatile
        private var instance: SecureStorage? = null

        // Double-checked locking; @Volatile lets the unlocked read see a fully built instance, and
        // applicationContext keeps no Activity alive.
        fun get(context: Context): SecureStorage {
            return instance ?: synchronized(this) {
                instance ?: SecureStorage(context.applicationContext).also { instance = it }
            }
        }
    }
}
