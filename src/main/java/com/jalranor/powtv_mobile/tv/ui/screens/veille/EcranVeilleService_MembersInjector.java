/*
 * Fills the repository field of an EcranVeilleService that was made elsewhere, not by this class.
 * injectMembers reads one EcranVeilleRepository from the provider on each call and hands it to the
 * static injectRepository. injectRepository writes the field directly, so that field must stay
 * visible to this package.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.veille;

import com.jalranor.powtv_mobile.data.veille.EcranVeilleRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class EcranVeilleService_MembersInjector implements MembersInjector<EcranVeilleService> {
  private final Provider<EcranVeilleRepository> repositoryProvider;

  private EcranVeilleService_MembersInjector(Provider<EcranVeilleRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public void injectMembers(EcranVeilleService instance) {
    injectRepository(instance, repositoryProvider.get());
  }

  public static MembersInjector<EcranVeilleService> create(
      Provider<EcranVeilleRepository> repositoryProvider) {
    return new EcranVeilleService_MembersInjector(repositoryProvider);
  }

  public static void injectRepository(EcranVeilleService instance,
      EcranVeilleRepository repository) {
    instance.repository = repository;
  }
}
