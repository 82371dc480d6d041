package com.jalranor.powtv_mobile.ui.viewmodel;

public final class DetailsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DetailsViewModel keepFieldType;

  /**
   * Must equal DetailsViewModel's fully qualified name; moving or renaming the class requires
   * updating it.
   */
  public static String lazyClassKeyName = "com.jalranor.powtv_mobile.ui.viewmodel.DetailsViewModel";
}
