/*
 * Builds DirectMaintenantViewModel objects for Dagger from two providers: a
 * DirectMaintenantRepository and a SessionRepository. create stores both providers unchanged. Each
 * get call reads one value from each provider, repository first, and passes the two values to
 * newInstance. newInstance calls the constructor directly.
 */
package com.jalranor.powtv_mobile.ui.viewmodel;

import com.jalranor.powtv_mobile.data.direct.DirectMaintenantRepository;
import com.jalranor.powtv_mobile.data.session.SessionRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DirectMaintenantViewModel_Factory implements Factory<DirectMaintenantViewModel> {
  private final Provider<DirectMaintenantRepository> repositoryProvider;

  private final Provider<SessionRepository> sessionRepositoryProvider;

  private DirectMaintenantViewModel_Factory(
      Provider<DirectMaintenantRepository> repositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider) {
    this.repositoryProvider = repositoryProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
  }

  /**
   * The factory holds no instance between calls, so every call returns a new view model, and the
   * two providers are read again each time.
   */
  @Override
  public DirectMaintenantViewModel get() {
    return newInstance(repositoryProvider.get(), sessionRepositoryProvider.get());
  }

  public static DirectMaintenantViewModel_Factory create(
      Provider<DirectMaintenantRepository> repositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider) {
    return new DirectMaintenantViewModel_Factory(repositoryProvider, sessionRepositoryProvider);
  }

  public static DirectMaintenantViewModel newInstance(DirectMaintenantRepository repository,
      SessionRepository sessionRepository) {
    return new DirectMaintenantViewModel(repository, sessionRepository);
  }
}
