package com.jalranor.powtv_mobile.tv;

/**
 * Entry point through which the TvApplication receives its injected fields.
 */
public interface TvApplication_GeneratedInjector {
  void injectTvApplication(TvApplication tvApplication);
}
