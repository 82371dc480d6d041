/*
 * Static entry that builds TmdbApiService from the given Retrofit.Builder through NetworkModule.
 * checkNotNullFromProvides rejects a null result with a NullPointerException.
 */
package com.jalranor.powtv_mobile.di;

import com.jalranor.powtv_mobile.data.api.TmdbApiService;
import retrofit2.Retrofit;
import dagger.internal.Preconditions;

/** Generated form: the static provider that the component calls. */
public final class NetworkModule_ProvideTmdbApiServiceFactory {
  private NetworkModule_ProvideTmdbApiServiceFactory() {
  }

  public static TmdbApiService provideTmdbApiService(Retrofit.Builder builder) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideTmdbApiService(builder));
  }
}
