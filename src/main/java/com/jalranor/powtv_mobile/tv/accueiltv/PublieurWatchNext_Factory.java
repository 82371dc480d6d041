/*
 * Builds PublieurWatchNext objects for Dagger from three providers: a Context, a SessionRepository
 * and a SettingsRepository. create stores the providers once. Each get call then asks every
 * provider for a current value and passes the three values, in constructor order, to newInstance,
 * which calls the constructor directly.
 */
package com.jalranor.powtv_mobile.tv.accueiltv;

import android.content.Context;

import com.jalranor.powtv_mobile.data.session.SessionRepository;
import com.jalranor.powtv_mobile.data.settings.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PublieurWatchNext_Factory implements Factory<PublieurWatchNext> {
  private final Provider<Context> contextProvider;

  private final Provider<SessionRepository> sessionRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private PublieurWatchNext_Factory(Provider<Context> contextProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  /**
   * Each call constructs a new PublieurWatchNext, because this class keeps no instance between
   * calls.
   */
  @Override
  public PublieurWatchNext get() {
    return newInstance(contextProvider.get(), sessionRepositoryProvider.get(), settingsRepositoryProvider.get());
  }

  public static PublieurWatchNext_Factory create(Provider<Context> contextProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new PublieurWatchNext_Factory(contextProvider, sessionRepositoryProvider, settingsRepositoryProvider);
  }

  /**
   * This method is static so that a caller holding ready values can skip the providers; its
   * argument order matches the constructor's.
   */
  public static PublieurWatchNext newInstance(Context context, SessionRepository sessionRepository,
      SettingsRepository settingsRepository) {
    return new PublieurWatchNext(context, sessionRepository, settingsRepository);
  }
}
