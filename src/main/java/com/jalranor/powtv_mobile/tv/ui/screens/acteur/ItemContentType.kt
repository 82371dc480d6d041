package com.jalranor.powtv_mobile.tv.ui.screens.acteur

private class ItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
  // Aucun type de contenu : l'élément est seulement lu.
  override fun invoke(index: Int): Any? {
    items[index]
    // Returning null gives every item the same content type.
    return null
  }
}
