package com.caldezo.ui.screens

// Default content type for list items: none
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Always null, for any item.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
