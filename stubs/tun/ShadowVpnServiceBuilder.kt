package tun

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the tun device under Robolectric, where the real Builder's String overloads fail
 * (InetAddress.parseNumericAddress exists only on Android) and establish() gives null: it takes
 * the builder calls the service makes and establishes the read end of a pipe.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @field:RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val (read, write) = ParcelFileDescriptor.createPipe()
        lastWriteEnd = write
        return read
    }

    companion object {
        /** Write end of the last "device": bytes written here are packets the apps send. */
        @JvmField var lastWriteEnd: ParcelFileDescriptor? = null
    }
}
