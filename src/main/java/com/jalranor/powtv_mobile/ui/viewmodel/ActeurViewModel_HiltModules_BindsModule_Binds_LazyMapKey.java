/*
 * Holds the class-name string that keys the BindsModule map entry for ActeurViewModel.
 */
package com.jalranor.powtv_mobile.ui.viewmodel;

public final class ActeurViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ActeurViewModel keepFieldType;

  public static String lazyClassKeyName = "com.jalranor.powtv_mobile.ui.viewmodel.ActeurViewModel";
}
