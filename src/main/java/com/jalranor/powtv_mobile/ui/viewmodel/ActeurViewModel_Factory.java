/*
 * Builds ActeurViewModel objects for Dagger from five providers: a SavedStateHandle, a
 * TmdbRepository, a PlaylistRepository, a SessionRepository and a SettingsRepository. create
 * stores them unchanged. Each get call reads one value from every provider, in field order, and
 * passes them to newInstance, which calls the constructor directly.
 */
package com.jalranor.powtv_mobile.ui.viewmodel;

import androidx.lifecycle.SavedStateHandle;

import com.jalranor.powtv_mobile.data.repository.PlaylistRepository;
import com.jalranor.powtv_mobile.data.repository.TmdbRepository;
import com.jalranor.powtv_mobile.data.session.SessionRepository;
import com.jalranor.powtv_mobile.data.settings.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ActeurViewModel_Factory implements Factory<ActeurViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<TmdbRepository> tmdbRepositoryProvider;

  /**
   * Supplies the PlaylistRepository; the matching constructor parameter is named plain repository,
   * so keep this pairing straight when changing arguments.
   */
  private final Provider<PlaylistRepository> repositoryProvider;

  private final Provider<SessionRepository> sessionRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private ActeurViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<TmdbRepository> tmdbRepositoryProvider,
      Provider<PlaylistRepository> repositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.tmdbRepositoryProvider = tmdbRepositoryProvider;
    this.repositoryProvider = repositoryProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  /**
   * Every call returns a new view model. The providers are read in the order of the constructor's
   * parameters, so adding a dependency means changing the fields, create, get and newInstance
   * together.
   */
  @Override
  public ActeurViewModel get() {
    return newInstance(savedStateHandleProvider.get(), tmdbRepositoryProvider.get(), repositoryProvider.get(), sessionRepositoryProvider.get(), settingsRepositoryProvider.get());
  }

  public static ActeurViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<TmdbRepository> tmdbRepositoryProvider,
      Provider<PlaylistRepository> repositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new ActeurViewModel_Factory(savedStateHandleProvider, tmdbRepositoryProvider, repositoryProvider, sessionRepositoryProvider, settingsRepositoryProvider);
  }

  /**
   * This static entry point takes values that are already resolved, so a caller can build the view
   * model without any providers.
   */
  public static ActeurViewModel newInstance(SavedStateHandle savedStateHandle,
      TmdbRepository tmdbRepository, PlaylistRepository repository,
      SessionRepository sessionRepository, SettingsRepository settingsRepository) {
    return new ActeurViewModel(savedStateHandle, tmdbRepository, repository, sessionRepository, settingsRepository);
  }
}
