package com.jalranor.powtv_mobile.tv;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of TvApplication. It owns the SingletonC component, which activities, services and
 * EntryPointAccessors.fromApplication reach through componentManager(), and injects the
 * application's fields at the start of onCreate().
 */
public abstract class Hilt_TvApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  /**
   * The component is built on first use, with this application behind every Context and
   * Application binding.
   */
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerTvApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_TvApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public void onCreate() {
    // Injection comes first, so the fields are set before TvApplication.onCreate() reads them.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((TvApplication_GeneratedInjector) generatedComponent()).injectTvApplication(UnsafeCasts.<TvApplication>unsafeCast(this));
    }
  }
}
