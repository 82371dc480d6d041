/*
 * Holds the class-name string that keys the KeyModule map entry for DirectMaintenantViewModel.
 */
package com.jalranor.powtv_mobile.ui.viewmodel;

public final class DirectMaintenantViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DirectMaintenantViewModel keepFieldType;

  public static String lazyClassKeyName = "com.jalranor.powtv_mobile.ui.viewmodel.DirectMaintenantViewModel";
}
