/*
 * Static entry that passes the application context to SessionModule.INSTANCE. It returns the
 * "session" DataStore, or throws a NullPointerException if the module's method produced null.
 */
package com.jalranor.powtv_mobile.di;

import android.content.Context;
import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;
import dagger.internal.Preconditions;

/** Generated form: the static provider that the component calls. */
public final class SessionModule_ProvideSessionDataStoreFactory {
  private SessionModule_ProvideSessionDataStoreFactory() {
  }

  public static DataStore<Preferences> provideSessionDataStore(Context context) {
    return Preconditions.checkNotNullFromProvides(SessionModule.INSTANCE.provideSessionDataStore(context));
  }
}
