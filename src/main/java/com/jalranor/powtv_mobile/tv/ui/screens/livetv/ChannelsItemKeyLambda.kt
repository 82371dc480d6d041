package com.jalranor.powtv_mobile.tv.ui.screens.livetv

// Key of a channel item, computed from its index and the item itself
class ChannelsItemKeyLambda(
    private val key: (Int, Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * index must lie within items, or get throws. The key function decides uniqueness.
     */
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
