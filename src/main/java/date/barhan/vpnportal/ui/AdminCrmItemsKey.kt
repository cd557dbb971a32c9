/*
 * Maps a list index to the key of the user at that index through the supplied function.
 */
package date.barhan.vpnportal.ui

import date.barhan.vpnportal.data.AdminUserItem

class AdminCrmItemsKey(
    private val key: (AdminUserItem) -> Any,
    private val items: List<AdminUserItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
