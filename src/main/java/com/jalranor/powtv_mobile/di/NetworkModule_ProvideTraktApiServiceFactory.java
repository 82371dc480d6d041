/*
 * Static entry that builds TraktApiService from the given Retrofit.Builder through NetworkModule.
 * checkNotNullFromProvides rejects a null result with a NullPointerException.
 */
package com.jalranor.powtv_mobile.di;

import com.jalranor.powtv_mobile.data.trakt.TraktApiService;
import retrofit2.Retrofit;
import dagger.internal.Preconditions;

/** Generated form: the static provider that the component calls. */
public final class NetworkModule_ProvideTraktApiServiceFactory {
  private NetworkModule_ProvideTraktApiServiceFactory() {
  }

  public static TraktApiService provideTraktApiService(Retrofit.Builder builder) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideTraktApiService(builder));
  }
}
