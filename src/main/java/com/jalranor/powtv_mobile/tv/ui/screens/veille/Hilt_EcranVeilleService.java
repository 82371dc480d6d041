/*
 * Base dream service that creates its dependency component on first use and injects the service
 * into it exactly once. onCreate calls inject, and inject reaches the component through
 * generatedComponent and componentManager.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.veille;

import android.service.dreams.DreamService;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of EcranVeilleService. Its repository field is injected through ServiceC at the start
 * of onCreate(), before the service's own onCreate code runs.
 */
public abstract class Hilt_EcranVeilleService extends DreamService implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      // Double-checked locking. The volatile field lets later reads skip the lock, and the second
      // check inside the lock keeps two threads from each building a manager.
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new ServiceComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    // The flag turns repeated calls into no-ops, so each instance is injected at most once.
    if (!injected) {
      injected = true;
      ((EcranVeilleService_GeneratedInjector) generatedComponent()).injectEcranVeilleService(UnsafeCasts.<EcranVeilleService>unsafeCast(this));
    }
  }
}
