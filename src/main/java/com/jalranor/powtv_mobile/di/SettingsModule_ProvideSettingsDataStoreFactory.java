/*
 * Static entry that passes the application context to SettingsModule.INSTANCE. It returns the
 * "settings" DataStore and throws a NullPointerException if the result is null.
 */
package com.jalranor.powtv_mobile.di;

import android.content.Context;
import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;
import dagger.internal.Preconditions;

/** Generated form: the static provider that the component calls. */
public final class SettingsModule_ProvideSettingsDataStoreFactory {
  private SettingsModule_ProvideSettingsDataStoreFactory() {
  }

  public static DataStore<Preferences> provideSettingsDataStore(Context context) {
    return Preconditions.checkNotNullFromProvides(SettingsModule.INSTANCE.provideSettingsDataStore(context));
  }
}
