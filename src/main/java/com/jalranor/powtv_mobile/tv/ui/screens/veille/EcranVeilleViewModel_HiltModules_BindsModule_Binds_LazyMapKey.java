/*
 * Holds the class-name string that keys the BindsModule map entry for EcranVeilleViewModel.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.veille;

public final class EcranVeilleViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static EcranVeilleViewModel keepFieldType;

  public static String lazyClassKeyName = "com.jalranor.powtv_mobile.tv.ui.screens.veille.EcranVeilleViewModel";
}
