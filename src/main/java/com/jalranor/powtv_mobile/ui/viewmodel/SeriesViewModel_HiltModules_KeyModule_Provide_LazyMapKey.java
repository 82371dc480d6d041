package com.jalranor.powtv_mobile.ui.viewmodel;

public final class SeriesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SeriesViewModel keepFieldType;

  /**
   * Must equal SeriesViewModel's fully qualified name; moving or renaming the class requires
   * updating it.
   */
  public static String lazyClassKeyName = "com.jalranor.powtv_mobile.ui.viewmodel.SeriesViewModel";
}
