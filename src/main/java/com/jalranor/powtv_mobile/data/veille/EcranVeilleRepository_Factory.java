/*
 * Builds EcranVeilleRepository instances for Dagger. create() stores three providers. Each get()
 * asks them for a playlist DAO, a session repository and a settings repository, in that order,
 * then passes the three to newInstance, which calls the repository constructor. The factory keeps
 * no repository of its own, so whether get() returns one shared object or a new one each time
 * depends on whoever wraps or caches this factory.
 */
package com.jalranor.powtv_mobile.data.veille;

import com.jalranor.powtv_mobile.data.local.PlaylistDao;
import com.jalranor.powtv_mobile.data.session.SessionRepository;
import com.jalranor.powtv_mobile.data.settings.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EcranVeilleRepository_Factory implements Factory<EcranVeilleRepository> {
  private final Provider<PlaylistDao> playlistDaoProvider;

  private final Provider<SessionRepository> sessionRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private EcranVeilleRepository_Factory(Provider<PlaylistDao> playlistDaoProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.playlistDaoProvider = playlistDaoProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public EcranVeilleRepository get() {
    // Dependencies are resolved only when a repository is requested, not when the factory is
    // built, so the providers are not asked for anything until then.
    return newInstance(playlistDaoProvider.get(), sessionRepositoryProvider.get(), settingsRepositoryProvider.get());
  }

  public static EcranVeilleRepository_Factory create(Provider<PlaylistDao> playlistDaoProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new EcranVeilleRepository_Factory(playlistDaoProvider, sessionRepositoryProvider, settingsRepositoryProvider);
  }

  /**
   * Static, so code that already holds all three dependencies can build the repository without
   * going through providers.
   */
  public static EcranVeilleRepository newInstance(PlaylistDao playlistDao,
      SessionRepository sessionRepository, SettingsRepository settingsRepository) {
    return new EcranVeilleRepository(playlistDao, sessionRepository, settingsRepository);
  }
}
