/*
 * Static entry that builds SupabaseService from the given Retrofit.Builder through NetworkModule.
 * checkNotNullFromProvides rejects a null result with a NullPointerException.
 */
package com.jalranor.powtv_mobile.di;

import com.jalranor.powtv_mobile.data.api.SupabaseService;
import retrofit2.Retrofit;
import dagger.internal.Preconditions;

/** Generated form: the static provider that the component calls. */
public final class NetworkModule_ProvideSupabaseServiceFactory {
  private NetworkModule_ProvideSupabaseServiceFactory() {
  }

  public static SupabaseService provideSupabaseService(Retrofit.Builder builder) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideSupabaseService(builder));
  }
}
