/*
 * Static entry that passes the context to DatabaseModule.INSTANCE.provideAppDatabase and returns
 * the database.
 */
package com.jalranor.powtv_mobile.di;

import android.content.Context;
import com.jalranor.powtv_mobile.data.local.AppDatabase;
import dagger.internal.Preconditions;

/** Generated form: the static provider that the component calls. */
public final class DatabaseModule_ProvideAppDatabaseFactory {
  private DatabaseModule_ProvideAppDatabaseFactory() {
  }

  public static AppDatabase provideAppDatabase(Context context) {
    // checkNotNullFromProvides throws a NullPointerException if the provider returned null, so no
    // null database is handed on.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideAppDatabase(context));
  }
}
