/*
 * Builds SplashViewModel objects for Dagger from eight dependency providers covering session,
 * device, auth, settings, playlist, user profile and source installation data. The providers come
 * in through create and are stored unresolved. Each get call resolves all eight and hands the
 * results to newInstance, which calls the view model constructor. newInstance can also be called
 * on its own when the dependencies are already at hand.
 */
package com.jalranor.powtv_mobile.ui.viewmodel;

import com.jalranor.powtv_mobile.data.auth.AuthRepository;
import com.jalranor.powtv_mobile.data.device.DeviceRepository;
import com.jalranor.powtv_mobile.data.device.SourceInstallation;
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository;
import com.jalranor.powtv_mobile.data.repository.SupabasePlaylistRepository;
import com.jalranor.powtv_mobile.data.session.SessionRepository;
import com.jalranor.powtv_mobile.data.session.UserProfileRepository;
import com.jalranor.powtv_mobile.data.settings.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SplashViewModel_Factory implements Factory<SplashViewModel> {
  /**
   * Providers are stored instead of resolved objects, so building the factory looks nothing up;
   * resolution waits until get runs.
   */
  private final Provider<SessionRepository> sessionRepositoryProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<PlaylistRepository> playlistRepositoryProvider;

  private final Provider<SupabasePlaylistRepository> supabasePlaylistRepositoryProvider;

  private final Provider<UserProfileRepository> userProfileRepositoryProvider;

  private final Provider<SourceInstallation> sourceInstallationProvider;

  /**
   * Private, so create is the only way to obtain a factory; it only stores the providers and
   * resolves none of them.
   */
  private SplashViewModel_Factory(Provider<SessionRepository> sessionRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<PlaylistRepository> playlistRepositoryProvider,
      Provider<SupabasePlaylistRepository> supabasePlaylistRepositoryProvider,
      Provider<UserProfileRepository> userProfileRepositoryProvider,
      Provider<SourceInstallation> sourceInstallationProvider) {
    this.sessionRepositoryProvider = sessionRepositoryProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.playlistRepositoryProvider = playlistRepositoryProvider;
    this.supabasePlaylistRepositoryProvider = supabasePlaylistRepositoryProvider;
    this.userProfileRepositoryProvider = userProfileRepositoryProvider;
    this.sourceInstallationProvider = sourceInstallationProvider;
  }

  @Override
  public SplashViewModel get() {
    // Every call resolves all eight providers in the listed order and builds a new
    // SplashViewModel, so two calls give two separate view models. Whether the repositories inside
    // them are shared depends on how each provider is bound.
    return newInstance(sessionRepositoryProvider.get(), deviceRepositoryProvider.get(), authRepositoryProvider.get(), settingsRepositoryProvider.get(), playlistRepositoryProvider.get(), supabasePlaylistRepositoryProvider.get(), userProfileRepositoryProvider.get(), sourceInstallationProvider.get());
  }

  /**
   * Wraps the given providers in a new factory without checking them, so a null provider fails
   * only when get first calls it.
   */
  public static SplashViewModel_Factory create(
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<PlaylistRepository> playlistRepositoryProvider,
      Provider<SupabasePlaylistRepository> supabasePlaylistRepositoryProvider,
      Provider<UserProfileRepository> userProfileRepositoryProvider,
      Provider<SourceInstallation> sourceInstallationProvider) {
    return new SplashViewModel_Factory(sessionRepositoryProvider, deviceRepositoryProvider, authRepositoryProvider, settingsRepositoryProvider, playlistRepositoryProvider, supabasePlaylistRepositoryProvider, userProfileRepositoryProvider, sourceInstallationProvider);
  }

  public static SplashViewModel newInstance(SessionRepository sessionRepository,
      DeviceRepository deviceRepository, AuthRepository authRepository,
      SettingsRepository settingsRepository, PlaylistRepository playlistRepository,
      SupabasePlaylistRepository supabasePlaylistRepository,
      UserProfileRepository userProfileRepository, SourceInstallation sourceInstallation) {
    // Arguments are passed by position, so their order here and in get must keep matching the
    // SplashViewModel constructor's parameter order.
    return new SplashViewModel(sessionRepository, deviceRepository, authRepository, settingsRepository, playlistRepository, supabasePlaylistRepository, userProfileRepository, sourceInstallation);
  }
}
