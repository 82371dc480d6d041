package com.jalranor.powtv_mobile.ui.viewmodel;

public final class PlaylistSwitchViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PlaylistSwitchViewModel keepFieldType;

  /**
   * Must equal PlaylistSwitchViewModel's fully qualified name; moving or renaming the class
   * requires updating it.
   */
  public static String lazyClassKeyName = "com.jalranor.powtv_mobile.ui.viewmodel.PlaylistSwitchViewModel";
}
