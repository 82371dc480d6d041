/*
 * Static entry that asks DatabaseModule.INSTANCE for the EpgDao of the given database.
 */
package com.jalranor.powtv_mobile.di;

import com.jalranor.powtv_mobile.data.epg.EpgDao;
import com.jalranor.powtv_mobile.data.local.AppDatabase;
import dagger.internal.Preconditions;

/** Generated form: the static provider that the component calls. */
public final class DatabaseModule_ProvideEpgDaoFactory {
  private DatabaseModule_ProvideEpgDaoFactory() {
  }

  public static EpgDao provideEpgDao(AppDatabase db) {
    // A null DAO from the module stops here with a NullPointerException instead of reaching the
    // classes that inject it.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideEpgDao(db));
  }
}
