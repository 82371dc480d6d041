/*
 * Builds WhoIsWatchingViewModel objects for Dagger from eight providers: the user profile,
 * session, playlist, playback and Supabase playlist repositories, an ActivateurDePlaylist, an
 * Android Context and an OkHttp client. create stores the providers without resolving them. get
 * resolves all eight on each call and passes them to newInstance, which calls the constructor.
 */
package com.jalranor.powtv_mobile.ui.viewmodel;

import android.content.Context;

import com.jalranor.powtv_mobile.data.playback.PlaybackRepository;
import com.jalranor.powtv_mobile.data.repository.ActivateurDePlaylist;
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository;
import com.jalranor.powtv_mobile.data.repository.SupabasePlaylistRepository;
import com.jalranor.powtv_mobile.data.session.SessionRepository;
import com.jalranor.powtv_mobile.data.session.UserProfileRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class WhoIsWatchingViewModel_Factory implements Factory<WhoIsWatchingViewModel> {
  private final Provider<UserProfileRepository> userProfileRepositoryProvider;

  private final Provider<SessionRepository> sessionRepositoryProvider;

  private final Provider<PlaylistRepository> playlistRepositoryProvider;

  private final Provider<PlaybackRepository> playbackRepositoryProvider;

  private final Provider<SupabasePlaylistRepository> supabasePlaylistRepositoryProvider;

  private final Provider<ActivateurDePlaylist> activateurProvider;

  /**
   * The Context is resolved like any other dependency, so its binding decides which Context the
   * view model receives; this class does not.
   */
  private final Provider<Context> contextProvider;

  /**
   * The HTTP client is also taken from its provider on every get, so whether view models share one
   * OkHttpClient depends on that provider's binding.
   */
  private final Provider<OkHttpClient> clientHttpProvider;

  /**
   * Private, so create is the only entry point; it only assigns the fields.
   */
  private WhoIsWatchingViewModel_Factory(
      Provider<UserProfileRepository> userProfileRepositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<PlaylistRepository> playlistRepositoryProvider,
      Provider<PlaybackRepository> playbackRepositoryProvider,
      Provider<SupabasePlaylistRepository> supabasePlaylistRepositoryProvider,
      Provider<ActivateurDePlaylist> activateurProvider, Provider<Context> contextProvider,
      Provider<OkHttpClient> clientHttpProvider) {
    this.userProfileRepositoryProvider = userProfileRepositoryProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
    this.playlistRepositoryProvider = playlistRepositoryProvider;
    this.playbackRepositoryProvider = playbackRepositoryProvider;
    this.supabasePlaylistRepositoryProvider = supabasePlaylistRepositoryProvider;
    this.activateurProvider = activateurProvider;
    this.contextProvider = contextProvider;
    this.clientHttpProvider = clientHttpProvider;
  }

  @Override
  public WhoIsWatchingViewModel get() {
    // Resolves the providers in field order and returns a new view model each time; if any
    // provider throws, this call fails before the constructor runs.
    return newInstance(userProfileRepositoryProvider.get(), sessionRepositoryProvider.get(), playlistRepositoryProvider.get(), playbackRepositoryProvider.get(), supabasePlaylistRepositoryProvider.get(), activateurProvider.get(), contextProvider.get(), clientHttpProvider.get());
  }

  /**
   * Performs no argument checks: a null provider is stored as is and throws only when get first
   * uses it.
   */
  public static WhoIsWatchingViewModel_Factory create(
      Provider<UserProfileRepository> userProfileRepositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<PlaylistRepository> playlistRepositoryProvider,
      Provider<PlaybackRepository> playbackRepositoryProvider,
      Provider<SupabasePlaylistRepository> supabasePlaylistRepositoryProvider,
      Provider<ActivateurDePlaylist> activateurProvider, Provider<Context> contextProvider,
      Provider<OkHttpClient> clientHttpProvider) {
    return new WhoIsWatchingViewModel_Factory(userProfileRepositoryProvider, sessionRepositoryProvider, playlistRepositoryProvider, playbackRepositoryProvider, supabasePlaylistRepositoryProvider, activateurProvider, contextProvider, clientHttpProvider);
  }

  public static WhoIsWatchingViewModel newInstance(
      UserProfileRepository userProfileRepository, SessionRepository sessionRepository,
      PlaylistRepository playlistRepository, PlaybackRepository playbackRepository,
      SupabasePlaylistRepository supabasePlaylistRepository, ActivateurDePlaylist activateur,
      Context context, OkHttpClient clientHttp) {
    // Arguments go by position, so this order must keep matching the WhoIsWatchingViewModel
    // constructor's parameters.
    return new WhoIsWatchingViewModel(userProfileRepository, sessionRepository, playlistRepository, playbackRepository, supabasePlaylistRepository, activateur, context, clientHttp);
  }
}
