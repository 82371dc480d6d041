/*
 * Static entry that passes the application context to PlaybackModule.INSTANCE. It returns the
 * "playback" DataStore, or throws a NullPointerException if the module's method produced null.
 */
package com.jalranor.powtv_mobile.di;

import android.content.Context;
import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;
import dagger.internal.Preconditions;

/** Generated form: the static provider that the component calls. */
public final class PlaybackModule_ProvidePlaybackDataStoreFactory {
  private PlaybackModule_ProvidePlaybackDataStoreFactory() {
  }

  public static DataStore<Preferences> providePlaybackDataStore(Context context) {
    return Preconditions.checkNotNullFromProvides(PlaybackModule.INSTANCE.providePlaybackDataStore(context));
  }
}
