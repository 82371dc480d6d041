/*
 * Holds SportViewModel's full class name as the lazy map key of its ViewModel binding.
 */
package com.jalranor.powtv_mobile.ui.viewmodel;

public final class SportViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SportViewModel keepFieldType;

  public static String lazyClassKeyName = "com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel";
}
