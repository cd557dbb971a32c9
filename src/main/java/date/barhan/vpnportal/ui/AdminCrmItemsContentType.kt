/*
 * Turns a per-user content-type function into a lookup by index over the given list.
 */
package date.barhan.vpnportal.ui

import date.barhan.vpnportal.data.AdminUserItem

class AdminCrmItemsContentType(
    private val contentType: (AdminUserItem) -> Any?,
    private val items: List<AdminUserItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
