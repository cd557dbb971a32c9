package tun

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the tun device under Robolectric, where the real Builder's String overloads fail
 * and establish() gives null: records the calls and establishes the read end of a pipe.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @field:RealObject
    private lateinit var real: VpnService.Builder

    // Plain fields: property accessors named setMtu/setSession would clash with the shadowed methods.
    @JvmField val addresses = mutableListOf<String>()
    @JvmField val routes = mutableListOf<String>()
    @JvmField val dnsServers = mutableListOf<String>()
    @JvmField var mtu = 0
    @JvmField var session: String? = null

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.also { dnsServers += address }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = real.also { this.mtu = mtu }

    @Implementation
    fun setSession(session: String): VpnService.Builder = real.also { this.session = session }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val (read, write) = ParcelFileDescriptor.createPipe()
        lastWriteEnd = write
        lastBuilder = this
        return read
    }

    companion object {
        /** Write end of the last "device": bytes written here are packets the apps send. */
        @JvmField var lastWriteEnd: ParcelFileDescriptor? = null
        @JvmField var lastBuilder: ShadowVpnServiceBuilder? = null
    }
}
