package com.jalranor.powtv_mobile.ui.viewmodel;

public final class LanguageSelectViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static LanguageSelectViewModel keepFieldType;

  /**
   * Must equal LanguageSelectViewModel's fully qualified name; moving or renaming the class
   * requires updating it.
   */
  public static String lazyClassKeyName = "com.jalranor.powtv_mobile.ui.viewmodel.LanguageSelectViewModel";
}
