/*
 * Gives a lazy-list key per index by passing the index and its item to key.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.acteur

private class ItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
