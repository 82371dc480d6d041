package com.jalranor.powtv_mobile.ui.viewmodel;

public final class LiveTvViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static LiveTvViewModel keepFieldType;

  /**
   * Must equal LiveTvViewModel's fully qualified name; moving or renaming the class requires
   * updating it.
   */
  public static String lazyClassKeyName = "com.jalranor.powtv_mobile.ui.viewmodel.LiveTvViewModel";
}
