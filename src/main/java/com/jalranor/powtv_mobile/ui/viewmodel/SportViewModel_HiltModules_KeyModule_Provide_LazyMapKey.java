/*
 * Holds SportViewModel's full class name as the lazy map key of its boolean key-module entry.
 */
package com.jalranor.powtv_mobile.ui.viewmodel;

public final class SportViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SportViewModel keepFieldType;

  public static String lazyClassKeyName = "com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel";
}
