/*
 * Builds EcranVeilleViewModel objects for Dagger from a single EcranVeilleRepository provider.
 * create stores the provider. Each get call reads a value from it and passes that value to
 * newInstance, which calls the constructor, so every get returns a new view model.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.veille;

import com.jalranor.powtv_mobile.data.veille.EcranVeilleRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EcranVeilleViewModel_Factory implements Factory<EcranVeilleViewModel> {
  private final Provider<EcranVeilleRepository> repositoryProvider;

  private EcranVeilleViewModel_Factory(Provider<EcranVeilleRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public EcranVeilleViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static EcranVeilleViewModel_Factory create(
      Provider<EcranVeilleRepository> repositoryProvider) {
    return new EcranVeilleViewModel_Factory(repositoryProvider);
  }

  public static EcranVeilleViewModel newInstance(EcranVeilleRepository repository) {
    return new EcranVeilleViewModel(repository);
  }
}
