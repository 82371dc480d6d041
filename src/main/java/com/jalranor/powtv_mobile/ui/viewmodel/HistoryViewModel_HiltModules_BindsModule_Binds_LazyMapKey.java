package com.jalranor.powtv_mobile.ui.viewmodel;

public final class HistoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static HistoryViewModel keepFieldType;

  /**
   * Must equal HistoryViewModel's fully qualified name; moving or renaming the class requires
   * updating it.
   */
  public static String lazyClassKeyName = "com.jalranor.powtv_mobile.ui.viewmodel.HistoryViewModel";
}
