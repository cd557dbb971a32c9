/*
 * Pins how roleLabel and VPNProtocol.fromCode turn raw profile fields into shown values, with a
 * UserProfile builder that varies only the role and the two admin flags.
 */
package date.barhan.vpnportal

import date.barhan.vpnportal.data.AdminUserItem
import date.barhan.vpnportal.data.UserProfile
import date.barhan.vpnportal.data.VPNProtocol
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the profile, the CRM and the devices show by. */
class ProfileRulesTest {
    private fun user(role: String?, admin: Boolean = false, superadmin: Boolean = false) =
        UserProfile(1, "u", null, role, admin, superadmin, true, null, null, null)

    @Test
    fun roleLabels() {
        assertEquals("SUPERADMIN", user("admin", admin = true, superadmin = true).roleLabel)
        assertEquals("ADMIN", user("moderator", admin = true).roleLabel)
        assertEquals("MODERATOR", user("moderator").roleLabel)
        // Role matching is case-sensitive: "Moderator" is not read as a moderator and falls to
        // CLIENT.
        assertEquals("CLIENT", user("Moderator").roleLabel)
        assertEquals("USER", AdminUserItem(1, "u", null, null, true, null, null, null, 0).roleLabel)
    }

    @Test
    fun protocolCodes() {
        assertEquals(VPNProtocol.AWG, VPNProtocol.fromCode("awg"))
        // The capitalised "AWG" does not match AWG and yields VLESS.
        assertEquals(VPNProtocol.VLESS, VPNProtocol.fromCode("AWG"))
    }
}
