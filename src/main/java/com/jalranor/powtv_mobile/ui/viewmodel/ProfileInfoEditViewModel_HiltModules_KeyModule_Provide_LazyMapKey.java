package com.jalranor.powtv_mobile.ui.viewmodel;

public final class ProfileInfoEditViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ProfileInfoEditViewModel keepFieldType;

  /**
   * Must equal ProfileInfoEditViewModel's fully qualified name; moving or renaming the class
   * requires updating it.
   */
  public static String lazyClassKeyName = "com.jalranor.powtv_mobile.ui.viewmodel.ProfileInfoEditViewModel";
}
