package com.jalranor.powtv_mobile.di;

import com.google.gson.Gson;
import dagger.internal.Preconditions;

/** Generated form: the static provider that the component calls. */
public final class NetworkModule_ProvideGsonFactory {
  private NetworkModule_ProvideGsonFactory() {
  }

  public static Gson provideGson() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideGson());
  }
}
