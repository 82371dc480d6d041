/*
 * Static entry that builds XtreamApiService from the given Retrofit.Builder through NetworkModule.
 * checkNotNullFromProvides rejects a null result with a NullPointerException.
 */
package com.jalranor.powtv_mobile.di;

import com.jalranor.powtv_mobile.data.api.XtreamApiService;
import retrofit2.Retrofit;
import dagger.internal.Preconditions;

/** Generated form: the static provider that the component calls. */
public final class NetworkModule_ProvideXtreamApiServiceFactory {
  private NetworkModule_ProvideXtreamApiServiceFactory() {
  }

  public static XtreamApiService provideXtreamApiService(Retrofit.Builder builder) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideXtreamApiService(builder));
  }
}
