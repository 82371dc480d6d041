package com.jalranor.powtv_mobile.ui.viewmodel;

public final class LicenseViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static LicenseViewModel keepFieldType;

  /**
   * Must equal LicenseViewModel's fully qualified name; moving or renaming the class requires
   * updating it.
   */
  public static String lazyClassKeyName = "com.jalranor.powtv_mobile.ui.viewmodel.LicenseViewModel";
}
