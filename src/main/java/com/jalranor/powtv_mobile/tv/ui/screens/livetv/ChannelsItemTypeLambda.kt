package com.jalranor.powtv_mobile.tv.ui.screens.livetv

// Content type of a channel item; the same (null) for every item
class ChannelsItemTypeLambda(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still throws for an out-of-range index, though the value is discarded.
        items[index]
        return null
    }
}
