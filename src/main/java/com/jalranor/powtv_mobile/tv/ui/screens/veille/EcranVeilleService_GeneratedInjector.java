/*
 * Declares the one hook that injects dependencies into an existing EcranVeilleService.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.veille;

public interface EcranVeilleService_GeneratedInjector {
  void injectEcranVeilleService(EcranVeilleService ecranVeilleService);
}
