package com.jalranor.powtv_mobile.tv;

/**
 * Entry point through which a MainActivity receives its injected fields.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
