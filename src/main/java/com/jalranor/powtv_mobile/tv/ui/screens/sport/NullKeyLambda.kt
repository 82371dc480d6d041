package com.jalranor.powtv_mobile.tv.ui.screens.sport

// Type de contenu par défaut : null pour chaque élément.
private object NullKeyLambda : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
