/*
 * Holds the app's sign-in state as Compose-observable properties and keeps it in step with
 * SecureStorage and VPNPortalAPI. The login, registration and OTP paths call the API, then share
 * setAuthenticatedUser, which stores the token, marks the user signed in and fetches devices in
 * the background. tryAutoLogin and refresh reload the profile with the stored token, and logout
 * wipes both storage and state. Server URL changes are written to storage first, and the API's
 * current server is then read back from it.
 */
package date.barhan.vpnportal.data

import android.content.Context

import java.io.IOException

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * There is one instance per process, reached through get. The constructor is private, so the
 * storage lookup and the server restore in init run once.
 */
class AuthManager private constructor(private val context: Context) {
    private val storage = SecureStorage.get(context)

    init {
        // Восстанавливаем сохранённый адрес сервера
        VPNPortalAPI.currentServer = storage.getServerUrl()
    }

    companion object {
        @Volatile private var instance: AuthManager? = null
        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second null check inside the lock stops two threads from each building one. Only the
         * application context is kept.
         */
        fun get(context: Context): AuthManager {
            return instance ?: synchronized(this) {
                instance ?: AuthManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * These are Compose state, so screens that read them recompose when they change. devices can
     * also be assigned from elsewhere in the module.
     */
    var isAuthenticated by mutableStateOf(false)
        private set
    var currentUser by mutableStateOf<UserProfile?>(null)
        private set
    var devices by mutableStateOf<List<DeviceProfile>>(emptyList())
        internal set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)

    suspend fun tryAutoLogin() {
        // With no stored token this returns at once and leaves isLoading and isAuthenticated
        // untouched.
        val token = storage.getToken() ?: return
        isLoading = true
        try {
            val (user, devs) = VPNPortalAPI.getProfile(token)
            currentUser = user
            devices = devs
            isAuthenticated = true
        } catch (e: Exception) {
            // A network error or a cancelled start keeps the saved token for the next start; any
            // other failure, such as a rejected token, drops it.
            if (e !is IOException && e !is CancellationException) storage.clear()
            isAuthenticated = false
            currentUser = null
            devices = emptyList()
        }
        isLoading = false
    }

    suspend fun login(loginOrEmail: String, password: String): Boolean {
        isLoading = true
        errorMessage = null
        // Returns true on success. On failure, errorMessage gets the exception's message, or a
        // fixed fallback text when there is none, and the call returns false.
        return try {
            val (token, user) = VPNPortalAPI.login(loginOrEmail, password)
            setAuthenticatedUser(token, user)
            isLoading = false
            true
        } catch (e: Exception) {
            errorMessage = e.message ?: "Ошибка входа"
            isLoading = false
            false
        }
    }

    suspend fun register(loginOrEmail: String, password: String, nickname: String = ""): Boolean {
        isLoading = true
        errorMessage = null
        return try {
            val (token, user) = VPNPortalAPI.register(loginOrEmail, password, nickname)
            setAuthenticatedUser(token, user)
            isLoading = false
            true
        } catch (e: Exception) {
            errorMessage = e.message ?: "Ошибка регистрации"
            isLoading = false
            false
        }
    }

    /**
     * newPasswordForReset is passed to verifyOtp as given and defaults to empty.
     */
    suspend fun loginWithOtp(email: String, code: String, newPasswordForReset: String = ""): Boolean {
        isLoading = true
        errorMessage = null
        return try {
            val (token, user) = VPNPortalAPI.verifyOtp(email, code, newPasswordForReset)
            setAuthenticatedUser(token, user)
            isLoading = false
            true
        } catch (e: Exception) {
            errorMessage = e.message ?: "Ошибка проверки кода"
            isLoading = false
            false
        }
    }

    fun setAuthenticatedUser(token: String, user: UserProfile) {
        // The token is stored before the background fetch starts, because that fetch compares its
        // token with the stored one.
        storage.saveToken(token)
        currentUser = user
        isAuthenticated = true
        errorMessage = null
        // Devices load in the background, so this returns before `devices` is updated; if that
        // request fails, the previous list stays, and a reply that comes after logout or another
        // sign-in is dropped.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val (_, devs) = VPNPortalAPI.getProfile(token)
                if (storage.getToken() == token) devices = devs
            } catch (_: Exception) {}
        }
    }

    suspend fun refresh() {
        // Unlike tryAutoLogin, failures are ignored here: state and token stay as they were, and
        // isLoading is never set.
        val token = storage.getToken() ?: return
        try {
            val (user, devs) = VPNPortalAPI.getProfile(token)
            currentUser = user
            devices = devs
        } catch (_: Exception) {}
    }

    fun logout() {
        storage.clear()
        isAuthenticated = false
        currentUser = null
        devices = emptyList()
        errorMessage = null
    }

    fun getToken(): String? = storage.getToken()
    fun getServerUrl(): String = storage.getServerUrl()
    fun setServerUrl(url: String) {
        storage.saveServerUrl(url)
        // The API server is read back from storage rather than taken from url, so the API uses
        // exactly what storage returns.
        VPNPortalAPI.currentServer = storage.getServerUrl()
    }
    fun resetServerUrl() {
        storage.resetServerUrl()
        VPNPortalAPI.currentServer = storage.getServerUrl()
    }
}
