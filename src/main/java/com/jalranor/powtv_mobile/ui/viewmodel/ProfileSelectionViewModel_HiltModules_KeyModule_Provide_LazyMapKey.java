package com.jalranor.powtv_mobile.ui.viewmodel;

public final class ProfileSelectionViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ProfileSelectionViewModel keepFieldType;

  /**
   * Must equal ProfileSelectionViewModel's fully qualified name; moving or renaming the class
   * requires updating it.
   */
  public static String lazyClassKeyName = "com.jalranor.powtv_mobile.ui.viewmodel.ProfileSelectionViewModel";
}
