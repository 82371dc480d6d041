package com.jalranor.powtv_mobile.tv.ui.screens.profile

/**
 * Clé d'item de grille : applique [key] à l'index et à l'élément
 * correspondant de [items].
 */
public class WiwProfileEditorItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * index must lie within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
