/*
 * Builds GuideAccueilViewModel objects for Dagger from a single SettingsRepository provider.
 * create stores the provider. Each get call reads a value from it and passes that value to
 * newInstance, which calls the constructor directly. No instance is kept between calls, so every
 * get returns a new view model.
 */
package com.jalranor.powtv_mobile.ui.viewmodel;

import com.jalranor.powtv_mobile.data.settings.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GuideAccueilViewModel_Factory implements Factory<GuideAccueilViewModel> {
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private GuideAccueilViewModel_Factory(
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public GuideAccueilViewModel get() {
    return newInstance(settingsRepositoryProvider.get());
  }

  public static GuideAccueilViewModel_Factory create(
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new GuideAccueilViewModel_Factory(settingsRepositoryProvider);
  }

  public static GuideAccueilViewModel newInstance(SettingsRepository settingsRepository) {
    return new GuideAccueilViewModel(settingsRepository);
  }
}
