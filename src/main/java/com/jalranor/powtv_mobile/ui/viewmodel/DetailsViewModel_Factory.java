/*
 * Builds DetailsViewModel objects for Dagger from eight providers: a SavedStateHandle and the
 * playlist, session, TMDB, playback, Trakt, download and settings repositories. create only stores
 * the providers. get reads one value from each provider, in field order, and hands all eight
 * values to newInstance, which calls the constructor. Nothing is cached, so each get yields a
 * distinct view model.
 */
package com.jalranor.powtv_mobile.ui.viewmodel;

import androidx.lifecycle.SavedStateHandle;

import com.jalranor.powtv_mobile.data.download.DownloadRepository;
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository;
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository;
import com.jalranor.powtv_mobile.data.repository.TmdbRepository;
import com.jalranor.powtv_mobile.data.session.SessionRepository;
import com.jalranor.powtv_mobile.data.settings.SettingsRepository;
import com.jalranor.powtv_mobile.data.trakt.TraktRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DetailsViewModel_Factory implements Factory<DetailsViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * The unqualified name refers to the PlaylistRepository, which the constructor likewise takes
   * second, right after the SavedStateHandle.
   */
  private final Provider<PlaylistRepository> repositoryProvider;

  private final Provider<SessionRepository> sessionRepositoryProvider;

  private final Provider<TmdbRepository> tmdbRepositoryProvider;

  private final Provider<PlaybackRepository> playbackRepositoryProvider;

  private final Provider<TraktRepository> traktRepositoryProvider;

  private final Provider<DownloadRepository> downloadRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  /**
   * The constructor is private, so instances come only from create; all eight providers are kept
   * exactly as passed, with no null checks.
   */
  private DetailsViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<PlaylistRepository> repositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<TmdbRepository> tmdbRepositoryProvider,
      Provider<PlaybackRepository> playbackRepositoryProvider,
      Provider<TraktRepository> traktRepositoryProvider,
      Provider<DownloadRepository> downloadRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repositoryProvider = repositoryProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
    this.tmdbRepositoryProvider = tmdbRepositoryProvider;
    this.playbackRepositoryProvider = playbackRepositoryProvider;
    this.traktRepositoryProvider = traktRepositoryProvider;
    this.downloadRepositoryProvider = downloadRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  /**
   * Each provider's get runs here, when the view model is created, not when the factory is built.
   * Arguments are evaluated left to right, so a provider that throws ends this call before the
   * later providers and the constructor run.
   */
  @Override
  public DetailsViewModel get() {
    return newInstance(savedStateHandleProvider.get(), repositoryProvider.get(), sessionRepositoryProvider.get(), tmdbRepositoryProvider.get(), playbackRepositoryProvider.get(), traktRepositoryProvider.get(), downloadRepositoryProvider.get(), settingsRepositoryProvider.get());
  }

  /**
   * The parameter order here matches the order in the constructor and in newInstance. All eight
   * types differ, so passing two arguments in the wrong order fails to compile instead of silently
   * swapping dependencies.
   */
  public static DetailsViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<PlaylistRepository> repositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<TmdbRepository> tmdbRepositoryProvider,
      Provider<PlaybackRepository> playbackRepositoryProvider,
      Provider<TraktRepository> traktRepositoryProvider,
      Provider<DownloadRepository> downloadRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new DetailsViewModel_Factory(savedStateHandleProvider, repositoryProvider, sessionRepositoryProvider, tmdbRepositoryProvider, playbackRepositoryProvider, traktRepositoryProvider, downloadRepositoryProvider, settingsRepositoryProvider);
  }

  /**
   * Takes dependencies that are already resolved, so a caller with its own instances can build the
   * view model without providers.
   */
  public static DetailsViewModel newInstance(SavedStateHandle savedStateHandle,
      PlaylistRepository repository, SessionRepository sessionRepository,
      TmdbRepository tmdbRepository, PlaybackRepository playbackRepository,
      TraktRepository traktRepository, DownloadRepository downloadRepository,
      SettingsRepository settingsRepository) {
    return new DetailsViewModel(savedStateHandle, repository, sessionRepository, tmdbRepository, playbackRepository, traktRepository, downloadRepository, settingsRepository);
  }
}
