/*
 * Static entry that asks DatabaseModule.INSTANCE for the PlaylistDao of the given database.
 */
package com.jalranor.powtv_mobile.di;

import com.jalranor.powtv_mobile.data.local.AppDatabase;
import com.jalranor.powtv_mobile.data.local.PlaylistDao;
import dagger.internal.Preconditions;

/** Generated form: the static provider that the component calls. */
public final class DatabaseModule_ProvidePlaylistDaoFactory {
  private DatabaseModule_ProvidePlaylistDaoFactory() {
  }

  public static PlaylistDao providePlaylistDao(AppDatabase db) {
    // checkNotNullFromProvides returns the DAO unchanged, or throws a NullPointerException when
    // the module's method produced null.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.providePlaylistDao(db));
  }
}
