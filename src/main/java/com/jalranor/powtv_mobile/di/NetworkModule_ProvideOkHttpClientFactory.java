/*
 * Static entry that passes the application context, needed for the cache directory, and the
 * ResolveurDns to NetworkModule.provideOkHttpClient. It throws a NullPointerException if the
 * result is null.
 */
package com.jalranor.powtv_mobile.di;

import android.content.Context;
import com.jalranor.powtv_mobile.data.network.ResolveurDns;
import okhttp3.OkHttpClient;
import dagger.internal.Preconditions;

/** Generated form: the static provider that the component calls. */
public final class NetworkModule_ProvideOkHttpClientFactory {
  private NetworkModule_ProvideOkHttpClientFactory() {
  }

  public static OkHttpClient provideOkHttpClient(Context context, ResolveurDns resolveurDns) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient(context, resolveurDns));
  }
}
