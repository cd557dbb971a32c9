package date.barhan.vpnportal.ui

// Default content type for list items: no content type
object AdminCrmItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items in one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
