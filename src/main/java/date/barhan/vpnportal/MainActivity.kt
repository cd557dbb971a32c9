/*
 * Hosts the Compose UI and routes the VPN permission dialog's result to VpnManager: RESULT_OK
 * calls onVpnPermissionGranted, while any other result for that request code, including
 * cancellation, calls disconnect.
 */
package date.barhan.vpnportal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import date.barhan.vpnportal.vpn.VpnManager

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { VpnPortalApp() }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with any other request code are passed to super and otherwise ignored here.
        if (requestCode == VpnManager.VPN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                VpnManager.onVpnPermissionGranted(this)
            } else {
                VpnManager.disconnect(this)
            }
        }
    }
}
