/*
 * Builds SportViewModel objects for Dagger from providers of the sport hub repository, the
 * reminder repository, the session repository and the Application. create stores the four
 * providers, and get resolves them on every call and passes them to newInstance, which invokes the
 * constructor.
 */
package com.jalranor.powtv_mobile.ui.viewmodel;

import android.app.Application;

import com.jalranor.powtv_mobile.data.reminder.ReminderRepository;
import com.jalranor.powtv_mobile.data.session.SessionRepository;
import com.jalranor.powtv_mobile.data.sport.SportHubRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SportViewModel_Factory implements Factory<SportViewModel> {
  private final Provider<SportHubRepository> hubProvider;

  private final Provider<ReminderRepository> reminderRepositoryProvider;

  private final Provider<SessionRepository> sessionRepositoryProvider;

  private final Provider<Application> appProvider;

  /**
   * Private, so instances come only from create; the providers stay unresolved until get runs.
   */
  private SportViewModel_Factory(Provider<SportHubRepository> hubProvider,
      Provider<ReminderRepository> reminderRepositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider, Provider<Application> appProvider) {
    this.hubProvider = hubProvider;
    this.reminderRepositoryProvider = reminderRepositoryProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
    this.appProvider = appProvider;
  }

  @Override
  public SportViewModel get() {
    // Each call yields a new SportViewModel; the Application is taken from its provider like the
    // repositories and is not held by the factory.
    return newInstance(hubProvider.get(), reminderRepositoryProvider.get(), sessionRepositoryProvider.get(), appProvider.get());
  }

  public static SportViewModel_Factory create(Provider<SportHubRepository> hubProvider,
      Provider<ReminderRepository> reminderRepositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider, Provider<Application> appProvider) {
    return new SportViewModel_Factory(hubProvider, reminderRepositoryProvider, sessionRepositoryProvider, appProvider);
  }

  public static SportViewModel newInstance(SportHubRepository hub,
      ReminderRepository reminderRepository, SessionRepository sessionRepository, Application app) {
    // Arguments are positional, so their order must track the SportViewModel constructor.
    return new SportViewModel(hub, reminderRepository, sessionRepository, app);
  }
}
