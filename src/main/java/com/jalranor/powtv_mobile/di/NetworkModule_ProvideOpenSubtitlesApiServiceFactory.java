/*
 * Static entry that hands a Retrofit.Builder to NetworkModule.provideOpenSubtitlesApiService. It
 * returns the service, or throws a NullPointerException through checkNotNullFromProvides if the
 * module returned null.
 */
package com.jalranor.powtv_mobile.di;

import com.jalranor.powtv_mobile.data.subtitle.OpenSubtitlesApiService;
import retrofit2.Retrofit;
import dagger.internal.Preconditions;

/** Generated form: the static provider that the component calls. */
public final class NetworkModule_ProvideOpenSubtitlesApiServiceFactory {
  private NetworkModule_ProvideOpenSubtitlesApiServiceFactory() {
  }

  public static OpenSubtitlesApiService provideOpenSubtitlesApiService(Retrofit.Builder builder) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOpenSubtitlesApiService(builder));
  }
}
