package com.jalranor.powtv_mobile.ui.viewmodel;

public final class WhoIsWatchingViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static WhoIsWatchingViewModel keepFieldType;

  /**
   * Must equal WhoIsWatchingViewModel's fully qualified name; moving or renaming the class requires
   * updating it.
   */
  public static String lazyClassKeyName = "com.jalranor.powtv_mobile.ui.viewmodel.WhoIsWatchingViewModel";
}
