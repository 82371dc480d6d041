/*
 * Supplies the constant true from KeyModule.provide as a Dagger factory; get boxes it to a
 * Boolean.
 */
package com.jalranor.powtv_mobile.ui.viewmodel;

import dagger.internal.Factory;

public final class SportViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SportViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SportViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialized on the first call to create, so the single stateless instance
   * is built once, lazily, under the JVM's class initialization lock.
   */
  private static final class InstanceHolder {
    static final SportViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SportViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
