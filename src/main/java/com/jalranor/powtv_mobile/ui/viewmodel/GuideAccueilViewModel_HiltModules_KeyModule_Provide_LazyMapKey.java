/*
 * Holds GuideAccueilViewModel's fully qualified name, the string behind its lazy class key.
 */
package com.jalranor.powtv_mobile.ui.viewmodel;

public final class GuideAccueilViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static GuideAccueilViewModel keepFieldType;

  public static String lazyClassKeyName = "com.jalranor.powtv_mobile.ui.viewmodel.GuideAccueilViewModel";
}
