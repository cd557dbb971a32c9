/*
 * Immutable tariff entry; price is a Double and description may be null.
 */
package date.barhan.vpnportal.data

data class TariffItem(
    val id: Int,
    val name: String,
    val price: Double,
    val durationDays: Int,
    val description: String?
)
