/*
 * Static entry that hands the ResolveurDns to NetworkModule.provideMediaOkHttpClient.
 * checkNotNullFromProvides turns a null client into a NullPointerException.
 */
package com.jalranor.powtv_mobile.di;

import com.jalranor.powtv_mobile.data.network.ResolveurDns;
import okhttp3.OkHttpClient;
import dagger.internal.Preconditions;

/** Generated form: the static provider that the component calls. */
public final class NetworkModule_ProvideMediaOkHttpClientFactory {
  private NetworkModule_ProvideMediaOkHttpClientFactory() {
  }

  public static OkHttpClient provideMediaOkHttpClient(ResolveurDns resolveurDns) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideMediaOkHttpClient(resolveurDns));
  }
}
