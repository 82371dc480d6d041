/*
 * Wires the TV app's object graph with Dagger and Hilt: a root singleton component creates child
 * components for retained activity state, activities, fragments, views, view models and services.
 * Each child keeps references to its parents, so code lower down reaches shared singletons through
 * singletonCImpl. Objects are built on demand by SwitchingProvider classes, which use an integer
 * id to choose what to construct. At the root, every provider is wrapped in DoubleCheck, so each
 * type is built once per application. View model providers are not wrapped, so each request yields
 * a fresh instance.
 */
package com.jalranor.powtv_mobile.tv;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;
import com.jalranor.powtv_mobile.data.api.SupabaseService;
import com.jalranor.powtv_mobile.data.api.TmdbApiService;
import com.jalranor.powtv_mobile.data.api.XtreamApiService;
import com.jalranor.powtv_mobile.data.auth.AuthRepository;
import com.jalranor.powtv_mobile.data.auth.VerificateurLiaisonCompte;
import com.jalranor.powtv_mobile.data.device.DeviceRepository;
import com.jalranor.powtv_mobile.data.device.SourceInstallation;
import com.jalranor.powtv_mobile.data.direct.DirectMaintenantRepository;
import com.jalranor.powtv_mobile.data.download.DownloadRepository;
import com.jalranor.powtv_mobile.data.epg.EpgDao;
import com.jalranor.powtv_mobile.data.epg.EpgRepository;
import com.jalranor.powtv_mobile.data.externe.CibleReprises;
import com.jalranor.powtv_mobile.data.local.AppDatabase;
import com.jalranor.powtv_mobile.data.local.PlaylistDao;
import com.jalranor.powtv_mobile.data.network.ResolveurDns;
import com.jalranor.powtv_mobile.data.parser.M3UParser;
import com.jalranor.powtv_mobile.data.playback.NumerosEpisodes;
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository;
import com.jalranor.powtv_mobile.data.playback.SynchroLecture;
import com.jalranor.powtv_mobile.data.recording.RecordingRepository;
import com.jalranor.powtv_mobile.data.reminder.ReminderRepository;
import com.jalranor.powtv_mobile.data.repository.ActivateurDePlaylist;
import com.jalranor.powtv_mobile.data.repository.PlaylistMatcher;
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository;
import com.jalranor.powtv_mobile.data.repository.PlaylistSyncManager;
import com.jalranor.powtv_mobile.data.repository.SupabasePlaylistRepository;
import com.jalranor.powtv_mobile.data.repository.TmdbRepository;
import com.jalranor.powtv_mobile.data.search.MoteurDeRecherche;
import com.jalranor.powtv_mobile.data.session.SessionRepository;
import com.jalranor.powtv_mobile.data.session.UserProfileRepository;
import com.jalranor.powtv_mobile.data.settings.SettingsRepository;
import com.jalranor.powtv_mobile.data.sport.SportHubRepository;
import com.jalranor.powtv_mobile.data.sport.SportsDataRepository;
import com.jalranor.powtv_mobile.data.subtitle.OpenSubtitlesApiService;
import com.jalranor.powtv_mobile.data.subtitle.SubtitleRepository;
import com.jalranor.powtv_mobile.data.trakt.TraktApiService;
import com.jalranor.powtv_mobile.data.trakt.TraktOutboxRepository;
import com.jalranor.powtv_mobile.data.trakt.TraktRepository;
import com.jalranor.powtv_mobile.data.update.UpdateDownloader;
import com.jalranor.powtv_mobile.data.update.UpdateRepository;
import com.jalranor.powtv_mobile.data.veille.EcranVeilleRepository;
import com.jalranor.powtv_mobile.di.DatabaseModule_ProvideAppDatabaseFactory;
import com.jalranor.powtv_mobile.di.DatabaseModule_ProvideEpgDaoFactory;
import com.jalranor.powtv_mobile.di.DatabaseModule_ProvidePlaylistDaoFactory;
import com.jalranor.powtv_mobile.di.NetworkModule_ProvideGsonFactory;
import com.jalranor.powtv_mobile.di.NetworkModule_ProvideMediaOkHttpClientFactory;
import com.jalranor.powtv_mobile.di.NetworkModule_ProvideOkHttpClientFactory;
import com.jalranor.powtv_mobile.di.NetworkModule_ProvideOpenSubtitlesApiServiceFactory;
import com.jalranor.powtv_mobile.di.NetworkModule_ProvideRetrofitFactory;
import com.jalranor.powtv_mobile.di.NetworkModule_ProvideSupabaseServiceFactory;
import com.jalranor.powtv_mobile.di.NetworkModule_ProvideTmdbApiServiceFactory;
import com.jalranor.powtv_mobile.di.NetworkModule_ProvideTraktApiServiceFactory;
import com.jalranor.powtv_mobile.di.NetworkModule_ProvideXtreamApiServiceFactory;
import com.jalranor.powtv_mobile.di.PlaybackModule_ProvidePlaybackDataStoreFactory;
import com.jalranor.powtv_mobile.di.SessionModule_ProvideSessionDataStoreFactory;
import com.jalranor.powtv_mobile.di.SettingsModule_ProvideSettingsDataStoreFactory;
import com.jalranor.powtv_mobile.di.SettingsModule_ProvideTmdbCacheDataStoreFactory;
import com.jalranor.powtv_mobile.tv.accueiltv.PublieurWatchNext;
import com.jalranor.powtv_mobile.tv.ui.screens.veille.EcranVeilleService;
import com.jalranor.powtv_mobile.tv.ui.screens.veille.EcranVeilleService_MembersInjector;
import com.jalranor.powtv_mobile.tv.ui.screens.veille.EcranVeilleViewModel;
import com.jalranor.powtv_mobile.tv.ui.screens.veille.EcranVeilleViewModel_HiltModules;
import com.jalranor.powtv_mobile.tv.ui.screens.veille.EcranVeilleViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.tv.ui.screens.veille.EcranVeilleViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.ActeurViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.ActeurViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.ActeurViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.ActeurViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.AuthViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.AuthViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.DetailsViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.DetailsViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.DetailsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.DetailsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.DirectMaintenantViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.DirectMaintenantViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.DirectMaintenantViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.DirectMaintenantViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.EssaiViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.EssaiViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.EssaiViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.EssaiViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.FavoritesViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.FavoritesViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.FavoritesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.FavoritesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.GlobalPlayerViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.GlobalPlayerViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.GlobalPlayerViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.GlobalPlayerViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.GuideAccueilViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.GuideAccueilViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.GuideAccueilViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.GuideAccueilViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.HistoryViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.HistoryViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.HistoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.HistoryViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.LanguageSelectViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.LanguageSelectViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.LanguageSelectViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.LanguageSelectViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.LicenseViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.LicenseViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.LicenseViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.LicenseViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.LiveTvViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.LiveTvViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.LiveTvViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.LiveTvViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.LoginViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.LoginViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.LoginViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.LoginViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.MoviesViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.MoviesViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.MoviesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.MoviesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.PairingViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.PairingViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.PairingViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.PairingViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.PlaylistSwitchViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.PlaylistSwitchViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.PlaylistSwitchViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.PlaylistSwitchViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.ProfileInfoEditViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.ProfileInfoEditViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.ProfileInfoEditViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.ProfileInfoEditViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.ProfileSelectionViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.ProfileSelectionViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.ProfileSelectionViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.ProfileSelectionViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.SearchViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.SearchViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.SearchViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.SearchViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.SeriesViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.SeriesViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.SeriesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.SeriesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.SplashViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.SplashViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.SplashViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.SplashViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.TraktSheetViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.TraktSheetViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.TraktSheetViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.TraktSheetViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.UpdateViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.UpdateViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.UpdateViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.UpdateViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.WhoIsWatchingViewModel;
import com.jalranor.powtv_mobile.ui.viewmodel.WhoIsWatchingViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.WhoIsWatchingViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.jalranor.powtv_mobile.ui.viewmodel.WhoIsWatchingViewModel_HiltModules_KeyModule_Provide_LazyMapKey;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Entry point for the root component. The only way to get an instance is builder(), then
 * applicationContextModule(...), then build(). The result is a SingletonCImpl whose providers are
 * all assigned before its constructor returns.
 */
public final class DaggerTvApplication_HiltComponents_SingletonC {
  /**
   * The private constructor means callers cannot instantiate the outer class; it only serves as a
   * namespace for the nested builders and component implementations.
   */
  private DaggerTvApplication_HiltComponents_SingletonC() {
  }

  /**
   * Returns a new Builder on each call. Nothing is shared between builders, so two build() calls
   * produce two independent singleton graphs with separate caches.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the one module the root component needs. Without ApplicationContextModule, no
   * context-dependent binding (databases, DataStores, HTTP clients, repositories) could be
   * created.
   */
  public static final class Builder {
    /**
     * Holds the module until build(). It stays null if the setter is never called, and build()
     * rejects that case.
     */
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      // Preconditions.checkNotNull throws NullPointerException on a null module, so a bad argument
      // fails here instead of later, deep inside some provider's get().
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * Produces the singleton component. The constructor it calls assigns every provider field but
     * constructs no repository yet; real objects appear only when something first calls get().
     */
    public TvApplication_HiltComponents.SingletonC build() {
      // Throws IllegalStateException if applicationContextModule(...) was never called. This
      // guards every later ApplicationContextModule_Provide...Factory call, which reads the stored
      // module.
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * Builds one ActivityRetainedCImpl per call to build(). The SavedStateHandleHolder must be
   * supplied first. The singleton reference is fixed at construction, so every retained component
   * shares the same root providers.
   */
  private static final class ActivityRetainedCBuilder implements TvApplication_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    /**
     * Mutable until build(). It is checked for presence, then handed to the ActivityRetainedCImpl
     * constructor, which passes it to initialize without storing it in a field.
     */
    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      // A null holder fails at once with NullPointerException, not at build().
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public TvApplication_HiltComponents.ActivityRetainedC build() {
      // Without a prior savedStateHandleHolder(...) call, build() throws IllegalStateException and
      // no retained component is made.
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * Creates the component for a view attached to a fragment. It captures the four enclosing
   * components at construction, so the new component can reach singleton, retained, activity and
   * fragment state.
   */
  private static final class ViewWithFragmentCBuilder implements TvApplication_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    /**
     * Set by view(...). build() requires it to be non-null, even though ViewWithFragmentCImpl
     * receives it only as a constructor parameter.
     */
    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public TvApplication_HiltComponents.ViewWithFragmentC build() {
      // Rejects a build() without a view, throwing IllegalStateException before any component
      // object exists.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Makes a ViewModelCImpl from a SavedStateHandle and a ViewModelLifecycle. Both are mandatory.
   * ActivityCImpl creates a new builder each time it asks for the factory or builder, so builders
   * are not reused across activities.
   */
  private static final class ViewModelCBuilder implements TvApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * The handle that ActeurViewModel (id 0) and DetailsViewModel (id 2) receive. No other view
     * model constructor here takes it.
     */
    private SavedStateHandle savedStateHandle;

    /**
     * Required by build() and then forwarded to the ViewModelCImpl constructor and its initialize
     * methods.
     */
    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public TvApplication_HiltComponents.ViewModelC build() {
      // Checks savedStateHandle first and viewModelLifecycle second. If both are missing, the
      // exception names SavedStateHandle.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * Builds a ViewCImpl for a view hosted directly by an activity, with no fragment in between. It
   * carries the singleton, retained and activity references.
   */
  private static final class ViewCBuilder implements TvApplication_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    /**
     * Like the fragment-hosted variant, build() insists on a non-null view and then passes along
     * the three captured parent components.
     */
    @Override
    public TvApplication_HiltComponents.ViewC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * Produces the activity-level component. The retained component is captured at creation, so
   * activities recreated under the same retained component share its ActivityRetainedLifecycle.
   */
  private static final class ActivityCBuilder implements TvApplication_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    /**
     * Throws IllegalStateException unless activity(...) ran first; otherwise it wires the new
     * ActivityCImpl to the same singleton and retained parents.
     */
    @Override
    public TvApplication_HiltComponents.ActivityC build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Builds the fragment-level component from a Fragment plus the activity chain it lives under.
   * ActivityCImpl.fragmentCBuilder creates one of these per request.
   */
  private static final class FragmentCBuilder implements TvApplication_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    /**
     * Requires the fragment to have been set, then produces a FragmentCImpl that inherits the
     * activity's view model factory.
     */
    @Override
    public TvApplication_HiltComponents.FragmentC build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  /**
   * Service components hang directly off the singleton, with no activity or retained layer.
   * Service injection can therefore only draw on application-wide bindings.
   */
  private static final class ServiceCBuilder implements TvApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    /**
     * Throws IllegalStateException without a service; otherwise it creates a ServiceCImpl tied to
     * the root component.
     */
    @Override
    public TvApplication_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * The deepest component in the fragment branch. It stores the whole parent chain but declares no
   * injection methods or providers of its own here.
   */
  private static final class ViewWithFragmentCImpl extends TvApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    /**
     * Self-reference kept alongside the parent fields, so each component in the hierarchy exposes
     * itself the same way.
     */
    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;


    }
  }

  /**
   * Component for activity-hosted views. Like the fragment variant, it holds parent references and
   * adds no bindings of its own.
   */
  private static final class ViewCImpl extends TvApplication_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  /**
   * Activity-level component. It injects MainActivity and supplies the view model factory. It also
   * hands out builders for fragment and view children, so every child shares this activity's
   * singleton and retained parents.
   */
  private static final class ActivityCImpl extends TvApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * Passed as the activity argument to child builders, so fragments and views made from this
     * component point back to this exact instance.
     */
    private final ActivityCImpl activityCImpl = this;

    ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    /**
     * Public injection entry. It delegates to the private helper, which sets MainActivity's
     * DeviceRepository field.
     */
    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      injectMainActivity2(mainActivity);
    }

    /**
     * Produces the Hilt factory-of-factories for view models. It pairs the set of known view model
     * classes with a new ViewModelCBuilder, so each view model creation can build its own
     * ViewModelCImpl with its own SavedStateHandle.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // getViewModelKeys() is called anew here, so a fresh key map is built each time this method
      // runs.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    /**
     * Tells Hilt which ViewModel classes this component can create. Each entry maps a class name
     * string to the Boolean from that view model's KeyModule.provide().
     */
    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // Lists 28 view models, matching the expected size passed to the builder and the ids 0 to 27
      // in ViewModelCImpl's SwitchingProvider. LazyClassKeyMap keys by name strings, which it
      // relates to Class keys on lookup. Adding a view model needs a matching entry here, in
      // getHiltViewModelMap, and a new id.
      return LazyClassKeyMap.<Boolean>of(ImmutableMap.<String, Boolean>builderWithExpectedSize(28).put(ActeurViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ActeurViewModel_HiltModules.KeyModule.provide()).put(AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AuthViewModel_HiltModules.KeyModule.provide()).put(DetailsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DetailsViewModel_HiltModules.KeyModule.provide()).put(DirectMaintenantViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DirectMaintenantViewModel_HiltModules.KeyModule.provide()).put(EcranVeilleViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, EcranVeilleViewModel_HiltModules.KeyModule.provide()).put(EssaiViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, EssaiViewModel_HiltModules.KeyModule.provide()).put(FavoritesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, FavoritesViewModel_HiltModules.KeyModule.provide()).put(GlobalPlayerViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GlobalPlayerViewModel_HiltModules.KeyModule.provide()).put(GuideAccueilViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GuideAccueilViewModel_HiltModules.KeyModule.provide()).put(HistoryViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, HistoryViewModel_HiltModules.KeyModule.provide()).put(HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, HomeViewModel_HiltModules.KeyModule.provide()).put(LanguageSelectViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, LanguageSelectViewModel_HiltModules.KeyModule.provide()).put(LicenseViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, LicenseViewModel_HiltModules.KeyModule.provide()).put(LiveTvViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, LiveTvViewModel_HiltModules.KeyModule.provide()).put(LoginViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, LoginViewModel_HiltModules.KeyModule.provide()).put(MoviesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, MoviesViewModel_HiltModules.KeyModule.provide()).put(PairingViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, PairingViewModel_HiltModules.KeyModule.provide()).put(PlaylistSwitchViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, PlaylistSwitchViewModel_HiltModules.KeyModule.provide()).put(ProfileInfoEditViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ProfileInfoEditViewModel_HiltModules.KeyModule.provide()).put(ProfileSelectionViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ProfileSelectionViewModel_HiltModules.KeyModule.provide()).put(SearchViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SearchViewModel_HiltModules.KeyModule.provide()).put(SeriesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SeriesViewModel_HiltModules.KeyModule.provide()).put(SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SettingsViewModel_HiltModules.KeyModule.provide()).put(SplashViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SplashViewModel_HiltModules.KeyModule.provide()).put(SportViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SportViewModel_HiltModules.KeyModule.provide()).put(TraktSheetViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, TraktSheetViewModel_HiltModules.KeyModule.provide()).put(UpdateViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, UpdateViewModel_HiltModules.KeyModule.provide()).put(WhoIsWatchingViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, WhoIsWatchingViewModel_HiltModules.KeyModule.provide()).build());
    }

    /**
     * Returns a new ViewModelCBuilder on each call, bound to this activity's singleton and
     * retained components.
     */
    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    /**
     * Each call yields a fresh FragmentCBuilder that carries this activity component, so
     * fragment-level code can walk back up to it.
     */
    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Same as the fragment builder, but for views attached directly to the activity rather than
     * through a fragment.
     */
    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Sets MainActivity's fields and returns the same instance. The DeviceRepository it passes is
     * the application-wide singleton, not a per-activity copy.
     */
    private MainActivity injectMainActivity2(MainActivity instance) {
      // The first get() on deviceRepositoryProvider builds the SupabaseService through
      // retrofitBuilder(). That resolves Gson, the main OkHttpClient, ResolveurDns,
      // SettingsRepository and two DataStores. Later calls return the cached repository.
      MainActivity_MembersInjector.injectDeviceRepository(instance, singletonCImpl.deviceRepositoryProvider.get());
      return instance;
    }
  }

  /**
   * Fragment-level component. It does no view model work itself but routes that request to its
   * activity, and it creates view-with-fragment children.
   */
  private static final class FragmentCImpl extends TvApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Reuses the activity's factory logic. Fragments under one activity therefore see the same
      // 28 view model keys and build ViewModelCImpl instances against the same retained component.
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    /**
     * Passes this fragment component down, so a view inside the fragment reaches singleton,
     * retained, activity and fragment levels.
     */
    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  /**
   * Per-view-model component. Its 28 providers are plain SwitchingProviders without DoubleCheck,
   * so each get() constructs a new view model. The repositories those view models receive come
   * from singleton providers and are shared.
   */
  private static final class ViewModelCImpl extends TvApplication_HiltComponents.ViewModelC {
    /**
     * Stored so SwitchingProvider cases 0 and 2 can read it through
     * viewModelCImpl.savedStateHandle. It is fixed for the life of this component.
     */
    private final SavedStateHandle savedStateHandle;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    /**
     * Not cached: two get() calls on this field give two different ActeurViewModel objects. The
     * same holds for every view model provider field below.
     */
    Provider<ActeurViewModel> acteurViewModelProvider;

    Provider<AuthViewModel> authViewModelProvider;

    Provider<DetailsViewModel> detailsViewModelProvider;

    Provider<DirectMaintenantViewModel> directMaintenantViewModelProvider;

    Provider<EcranVeilleViewModel> ecranVeilleViewModelProvider;

    Provider<EssaiViewModel> essaiViewModelProvider;

    Provider<FavoritesViewModel> favoritesViewModelProvider;

    Provider<GlobalPlayerViewModel> globalPlayerViewModelProvider;

    Provider<GuideAccueilViewModel> guideAccueilViewModelProvider;

    Provider<HistoryViewModel> historyViewModelProvider;

    Provider<HomeViewModel> homeViewModelProvider;

    Provider<LanguageSelectViewModel> languageSelectViewModelProvider;

    Provider<LicenseViewModel> licenseViewModelProvider;

    Provider<LiveTvViewModel> liveTvViewModelProvider;

    Provider<LoginViewModel> loginViewModelProvider;

    Provider<MoviesViewModel> moviesViewModelProvider;

    Provider<PairingViewModel> pairingViewModelProvider;

    Provider<PlaylistSwitchViewModel> playlistSwitchViewModelProvider;

    Provider<ProfileInfoEditViewModel> profileInfoEditViewModelProvider;

    Provider<ProfileSelectionViewModel> profileSelectionViewModelProvider;

    Provider<SearchViewModel> searchViewModelProvider;

    Provider<SeriesViewModel> seriesViewModelProvider;

    Provider<SettingsViewModel> settingsViewModelProvider;

    Provider<SplashViewModel> splashViewModelProvider;

    Provider<SportViewModel> sportViewModelProvider;

    Provider<TraktSheetViewModel> traktSheetViewModelProvider;

    Provider<UpdateViewModel> updateViewModelProvider;

    Provider<WhoIsWatchingViewModel> whoIsWatchingViewModelProvider;

    /**
     * Provider fields are filled in two passes. Both run inside the constructor, so all 28 fields
     * are non-null before getHiltViewModelMap can read them.
     */
    ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.savedStateHandle = savedStateHandleParam;
      // Assigns ids 0 to 24. If a provider field were left unassigned, getHiltViewModelMap would
      // put null into an ImmutableMap and fail.
      initialize(savedStateHandleParam, viewModelLifecycleParam);
      initialize2(savedStateHandleParam, viewModelLifecycleParam);

    }

    /**
     * Multibinding set with exactly one element, the singleton PublieurWatchNext. It is handed to
     * HomeViewModel, so that view model sees whatever CibleReprises implementations this set
     * contains.
     */
    Set<CibleReprises> setOfCibleReprises() {
      // ImmutableSet.of builds a new set object per call, but the element inside is the shared
      // singleton from publieurWatchNextProvider.
      return ImmutableSet.<CibleReprises>of(singletonCImpl.publieurWatchNextProvider.get());
    }

    /**
     * Sets the first 25 view model providers. Each receives this component as viewModelCImpl, so
     * the view models it builds can read this component's SavedStateHandle.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      // Each id here must match a case in SwitchingProvider.get(). For example, id 0 selects the
      // ActeurViewModel branch; a mismatched id would construct the wrong class behind an
      // unchecked cast.
      this.acteurViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.authViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.detailsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.directMaintenantViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.ecranVeilleViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.essaiViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.favoritesViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.globalPlayerViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.guideAccueilViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      this.historyViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      this.homeViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
      this.languageSelectViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
      this.licenseViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
      this.liveTvViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
      this.loginViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 14);
      this.moviesViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 15);
      this.pairingViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 16);
      this.playlistSwitchViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 17);
      this.profileInfoEditViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 18);
      this.profileSelectionViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 19);
      this.searchViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 20);
      this.seriesViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 21);
      this.settingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 22);
      this.splashViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 23);
      this.sportViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 24);
    }

    /**
     * Sets the remaining three providers, ids 25 to 27. Together with initialize this covers all
     * 28 entries.
     */
    @SuppressWarnings("unchecked")
    private void initialize2(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      this.traktSheetViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 25);
      this.updateViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 26);
      this.whoIsWatchingViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 27);
    }

    /**
     * Maps each view model class name to the provider that can build it. Hilt looks up the
     * requested class here and calls get() on the provider it finds.
     */
    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // The raw (Provider) casts let a Provider of a concrete view model be stored as a
      // javax.inject.Provider of ViewModel. The keys come from BindsModule, not the KeyModule
      // names used by getViewModelKeys, but both lists cover the same 28 classes.
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(28).put(ActeurViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) acteurViewModelProvider)).put(AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) authViewModelProvider)).put(DetailsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) detailsViewModelProvider)).put(DirectMaintenantViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) directMaintenantViewModelProvider)).put(EcranVeilleViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) ecranVeilleViewModelProvider)).put(EssaiViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) essaiViewModelProvider)).put(FavoritesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) favoritesViewModelProvider)).put(GlobalPlayerViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) globalPlayerViewModelProvider)).put(GuideAccueilViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) guideAccueilViewModelProvider)).put(HistoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) historyViewModelProvider)).put(HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) homeViewModelProvider)).put(LanguageSelectViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) languageSelectViewModelProvider)).put(LicenseViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) licenseViewModelProvider)).put(LiveTvViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) liveTvViewModelProvider)).put(LoginViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) loginViewModelProvider)).put(MoviesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) moviesViewModelProvider)).put(PairingViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) pairingViewModelProvider)).put(PlaylistSwitchViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) playlistSwitchViewModelProvider)).put(ProfileInfoEditViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) profileInfoEditViewModelProvider)).put(ProfileSelectionViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) profileSelectionViewModelProvider)).put(SearchViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) searchViewModelProvider)).put(SeriesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) seriesViewModelProvider)).put(SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) settingsViewModelProvider)).put(SplashViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) splashViewModelProvider)).put(SportViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) sportViewModelProvider)).put(TraktSheetViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) traktSheetViewModelProvider)).put(UpdateViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) updateViewModelProvider)).put(WhoIsWatchingViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) whoIsWatchingViewModelProvider)).build());
    }

    /**
     * Holds factories for view models built with assisted injection. This component registers
     * none.
     */
    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // ImmutableMap.of() with no arguments, so any lookup in it finds nothing.
      return ImmutableMap.<Class<?>, Object>of();
    }

    /**
     * Builds one object per call, choosing the constructor by id. It reads the singleton component
     * for shared repositories and the view model component for the SavedStateHandle.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      /**
       * Fixed at construction and set by initialize or initialize2. The values 0 to 27 line up
       * with the alphabetical order of the key maps.
       */
      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      /**
       * The cast to T is unchecked. Correctness depends on each field being built with the id of
       * the matching class, as assigned in initialize and initialize2.
       */
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Every branch calls constructors directly with no caching, so each get() is a new view
        // model. Each singletonCImpl.*Provider.get() inside returns the shared cached instance.
        switch (id) {
          case 0: // com.jalranor.powtv_mobile.ui.viewmodel.ActeurViewModel 
          // ActeurViewModel is one of only two view models that receive the SavedStateHandle,
          // together with four singletons.
          return (T) new ActeurViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.tmdbRepositoryProvider.get(), singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get());

          case 1: // com.jalranor.powtv_mobile.ui.viewmodel.AuthViewModel 
          return (T) new AuthViewModel(singletonCImpl.authRepositoryProvider.get());

          case 2: // com.jalranor.powtv_mobile.ui.viewmodel.DetailsViewModel 
          // Eight dependencies. The first is the SavedStateHandle; the rest are singletons, so
          // several DetailsViewModel instances share the same repositories.
          return (T) new DetailsViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.tmdbRepositoryProvider.get(), singletonCImpl.playbackRepositoryProvider.get(), singletonCImpl.traktRepositoryProvider.get(), singletonCImpl.downloadRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get());

          case 3: // com.jalranor.powtv_mobile.ui.viewmodel.DirectMaintenantViewModel 
          return (T) new DirectMaintenantViewModel(singletonCImpl.directMaintenantRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get());

          case 4: // com.jalranor.powtv_mobile.tv.ui.screens.veille.EcranVeilleViewModel 
          return (T) new EcranVeilleViewModel(singletonCImpl.ecranVeilleRepositoryProvider.get());

          case 5: // com.jalranor.powtv_mobile.ui.viewmodel.EssaiViewModel 
          return (T) new EssaiViewModel(singletonCImpl.deviceRepositoryProvider.get());

          case 6: // com.jalranor.powtv_mobile.ui.viewmodel.FavoritesViewModel 
          return (T) new FavoritesViewModel(singletonCImpl.playlistRepositoryProvider.get());

          case 7: // com.jalranor.powtv_mobile.ui.viewmodel.GlobalPlayerViewModel 
          // The one view model given its own new M3UParser instead of a shared object. It also
          // receives both HTTP clients: provideOkHttpClientProvider (id 10) and
          // provideMediaOkHttpClientProvider (id 11) are different singletons.
          return (T) new GlobalPlayerViewModel(singletonCImpl.playbackRepositoryProvider.get(), singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.subtitleRepositoryProvider.get(), singletonCImpl.traktRepositoryProvider.get(), singletonCImpl.tmdbRepositoryProvider.get(), new M3UParser(), singletonCImpl.recordingRepositoryProvider.get(), singletonCImpl.provideOkHttpClientProvider.get(), singletonCImpl.provideMediaOkHttpClientProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 8: // com.jalranor.powtv_mobile.ui.viewmodel.GuideAccueilViewModel 
          return (T) new GuideAccueilViewModel(singletonCImpl.settingsRepositoryProvider.get());

          case 9: // com.jalranor.powtv_mobile.ui.viewmodel.HistoryViewModel 
          return (T) new HistoryViewModel(singletonCImpl.playbackRepositoryProvider.get(), singletonCImpl.playlistRepositoryProvider.get());

          case 10: // com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel 
          // Receives the setOfCibleReprises() result, currently holding only PublieurWatchNext,
          // plus eleven singletons and the application context. A first call here can set off
          // construction of many singletons at once.
          return (T) new HomeViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.tmdbRepositoryProvider.get(), singletonCImpl.playbackRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.epgRepositoryProvider.get(), singletonCImpl.traktRepositoryProvider.get(), singletonCImpl.userProfileRepositoryProvider.get(), singletonCImpl.numerosEpisodesProvider.get(), singletonCImpl.synchroLectureProvider.get(), viewModelCImpl.setOfCibleReprises());

          case 11: // com.jalranor.powtv_mobile.ui.viewmodel.LanguageSelectViewModel 
          return (T) new LanguageSelectViewModel(singletonCImpl.settingsRepositoryProvider.get());

          case 12: // com.jalranor.powtv_mobile.ui.viewmodel.LicenseViewModel 
          return (T) new LicenseViewModel(singletonCImpl.deviceRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get());

          case 13: // com.jalranor.powtv_mobile.ui.viewmodel.LiveTvViewModel 
          // Uses ApplicationContextModule's Application binding rather than its Context binding,
          // as MoviesViewModel, SeriesViewModel and SportViewModel also do.
          return (T) new LiveTvViewModel(singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.epgRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.playbackRepositoryProvider.get(), singletonCImpl.recordingRepositoryProvider.get(), singletonCImpl.reminderRepositoryProvider.get(), ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule));

          case 14: // com.jalranor.powtv_mobile.ui.viewmodel.LoginViewModel 
          // Receives ActivateurDePlaylist. That object is built from the same PlaylistRepository
          // and TmdbRepository singletons this view model also receives directly.
          return (T) new LoginViewModel(singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.supabasePlaylistRepositoryProvider.get(), singletonCImpl.deviceRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.tmdbRepositoryProvider.get(), singletonCImpl.userProfileRepositoryProvider.get(), singletonCImpl.activateurDePlaylistProvider.get());

          case 15: // com.jalranor.powtv_mobile.ui.viewmodel.MoviesViewModel 
          return (T) new MoviesViewModel(singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.playbackRepositoryProvider.get(), singletonCImpl.traktRepositoryProvider.get(), ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule));

          case 16: // com.jalranor.powtv_mobile.ui.viewmodel.PairingViewModel 
          return (T) new PairingViewModel(singletonCImpl.provideSupabaseServiceProvider.get(), singletonCImpl.deviceRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.userProfileRepositoryProvider.get(), singletonCImpl.supabasePlaylistRepositoryProvider.get());

          case 17: // com.jalranor.powtv_mobile.ui.viewmodel.PlaylistSwitchViewModel 
          return (T) new PlaylistSwitchViewModel(singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.userProfileRepositoryProvider.get(), singletonCImpl.activateurDePlaylistProvider.get());

          case 18: // com.jalranor.powtv_mobile.ui.viewmodel.ProfileInfoEditViewModel 
          // Receives XtreamApiService directly (singleton id 8) in addition to PlaylistRepository,
          // which holds the same service instance.
          return (T) new ProfileInfoEditViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.supabasePlaylistRepositoryProvider.get(), singletonCImpl.provideXtreamApiServiceProvider.get(), singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.playbackRepositoryProvider.get(), singletonCImpl.epgRepositoryProvider.get());

          case 19: // com.jalranor.powtv_mobile.ui.viewmodel.ProfileSelectionViewModel 
          return (T) new ProfileSelectionViewModel(singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.tmdbRepositoryProvider.get(), singletonCImpl.playbackRepositoryProvider.get(), singletonCImpl.supabasePlaylistRepositoryProvider.get(), singletonCImpl.userProfileRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 20: // com.jalranor.powtv_mobile.ui.viewmodel.SearchViewModel 
          return (T) new SearchViewModel(singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.moteurDeRechercheProvider.get(), singletonCImpl.tmdbRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 21: // com.jalranor.powtv_mobile.ui.viewmodel.SeriesViewModel 
          return (T) new SeriesViewModel(singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.playbackRepositoryProvider.get(), singletonCImpl.traktRepositoryProvider.get(), ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule));

          case 22: // com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel 
          // Has the largest dependency list here, fifteen arguments, including ResolveurDns and
          // AuthRepository. Creating a SettingsViewModel forces all of those singletons to exist.
          return (T) new SettingsViewModel(singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.epgRepositoryProvider.get(), singletonCImpl.playbackRepositoryProvider.get(), singletonCImpl.downloadRepositoryProvider.get(), singletonCImpl.deviceRepositoryProvider.get(), singletonCImpl.subtitleRepositoryProvider.get(), singletonCImpl.traktRepositoryProvider.get(), singletonCImpl.recordingRepositoryProvider.get(), singletonCImpl.userProfileRepositoryProvider.get(), singletonCImpl.resolveurDnsProvider.get(), singletonCImpl.activateurDePlaylistProvider.get(), singletonCImpl.authRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 23: // com.jalranor.powtv_mobile.ui.viewmodel.SplashViewModel 
          return (T) new SplashViewModel(singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.deviceRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.supabasePlaylistRepositoryProvider.get(), singletonCImpl.userProfileRepositoryProvider.get(), singletonCImpl.sourceInstallationProvider.get());

          case 24: // com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel 
          // Gets SportHubRepository, whose first build also creates SportsDataRepository
          // (singleton id 42) before SportHubRepository itself (id 41).
          return (T) new SportViewModel(singletonCImpl.sportHubRepositoryProvider.get(), singletonCImpl.reminderRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule));

          case 25: // com.jalranor.powtv_mobile.ui.viewmodel.TraktSheetViewModel 
          return (T) new TraktSheetViewModel(singletonCImpl.traktRepositoryProvider.get(), singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.tmdbRepositoryProvider.get());

          case 26: // com.jalranor.powtv_mobile.ui.viewmodel.UpdateViewModel 
          return (T) new UpdateViewModel(singletonCImpl.updateRepositoryProvider.get(), singletonCImpl.updateDownloaderProvider.get(), singletonCImpl.supabasePlaylistRepositoryProvider.get());

          case 27: // com.jalranor.powtv_mobile.ui.viewmodel.WhoIsWatchingViewModel 
          // Gets the main OkHttpClient (id 10), not the media one, along with profile, session,
          // playlist and playback singletons.
          return (T) new WhoIsWatchingViewModel(singletonCImpl.userProfileRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.playbackRepositoryProvider.get(), singletonCImpl.supabasePlaylistRepositoryProvider.get(), singletonCImpl.activateurDePlaylistProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideOkHttpClientProvider.get());

          // Reached only if a provider was built with an id outside 0 to 27. The AssertionError
          // carries that id.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Component for Android services. It only knows the singleton component, so injected services
   * get application-wide objects.
   */
  private static final class ServiceCImpl extends TvApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    /**
     * The Service argument is accepted but not kept in a field; the component holds only the root
     * reference.
     */
    ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;


    }

    /**
     * Injection entry for EcranVeilleService; the work is done by the private helper below.
     */
    @Override
    public void injectEcranVeilleService(EcranVeilleService ecranVeilleService) {
      injectEcranVeilleService2(ecranVeilleService);
    }

    /**
     * Sets the service's repository field and returns the same object.
     */
    private EcranVeilleService injectEcranVeilleService2(EcranVeilleService instance) {
      // EcranVeilleRepository is a singleton, so the service and any EcranVeilleViewModel share
      // one repository instance.
      EcranVeilleService_MembersInjector.injectRepository(instance, singletonCImpl.ecranVeilleRepositoryProvider.get());
      return instance;
    }
  }

  /**
   * Component that outlives configuration changes. It owns one cached ActivityRetainedLifecycle
   * and creates ActivityCImpl children that all share it.
   */
  private static final class ActivityRetainedCImpl extends TvApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    /**
     * Wrapped in DoubleCheck, so getActivityRetainedLifecycle returns the same object for the life
     * of this retained component. A different retained component gets its own.
     */
    Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      // The holder is used only to set up the provider; the component keeps no field for it.
      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // DoubleCheck memoizes the first result of the inner SwitchingProvider (id 0), with
      // thread-safe lazy initialization.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    /**
     * Hilt calls this to tie the retained component's lifetime to its lifecycle object. The object
     * is created on first call.
     */
    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * A one-case provider for the retained component. Id 0 is the only valid value; any other id
     * triggers an AssertionError.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          // Delegates to Hilt's lifecycle module factory. The DoubleCheck wrapper above, not this
          // method, ensures one instance per retained component.
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          // Unreachable with the single id used in initialize; it is kept so a wrong id fails
          // loudly.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Root of the graph. It holds every application-wide provider, injects TvApplication, and
   * exposes a few repositories directly. Child components reach these providers through their
   * singletonCImpl field.
   */
  private static final class SingletonCImpl extends TvApplication_HiltComponents.SingletonC {
    /**
     * Supplies the Context and Application values many providers need. build() guaranteed it is
     * non-null.
     */
    private final ApplicationContextModule applicationContextModule;

    /**
     * Passed into each SwitchingProvider, which reads other provider fields through it. This is
     * how one singleton's construction requests its dependencies.
     */
    private final SingletonCImpl singletonCImpl = this;

    /**
     * One of four separate DataStore of Preferences providers (ids 2, 6, 14 and 29). They come
     * from different module methods, so each points at its own store, and swapping one for another
     * would mix unrelated data.
     */
    Provider<DataStore<Preferences>> provideSessionDataStoreProvider;

    Provider<SessionRepository> sessionRepositoryProvider;

    Provider<AppDatabase> provideAppDatabaseProvider;

    /**
     * Settings DataStore (id 6). SettingsRepository and RecordingRepository receive it;
     * SettingsRepository also gets the session store.
     */
    Provider<DataStore<Preferences>> provideSettingsDataStoreProvider;

    Provider<SettingsRepository> settingsRepositoryProvider;

    Provider<ResolveurDns> resolveurDnsProvider;

    Provider<EpgRepository> epgRepositoryProvider;

    Provider<Gson> provideGsonProvider;

    /**
     * Main HTTP client (id 10), built from the Context and ResolveurDns. It backs every
     * retrofitBuilder() call and is also handed directly to several repositories.
     */
    Provider<OkHttpClient> provideOkHttpClientProvider;

    Provider<XtreamApiService> provideXtreamApiServiceProvider;

    /**
     * Second HTTP client (id 11), built only from ResolveurDns with no Context.
     * PlaylistRepository, PlaylistSyncManager and GlobalPlayerViewModel receive both clients.
     */
    Provider<OkHttpClient> provideMediaOkHttpClientProvider;

    Provider<PlaylistSyncManager> playlistSyncManagerProvider;

    Provider<PlaylistMatcher> playlistMatcherProvider;

    /**
     * Playback DataStore (id 14). PlaylistRepository, ReminderRepository and PlaybackRepository
     * share it.
     */
    Provider<DataStore<Preferences>> providePlaybackDataStoreProvider;

    Provider<PlaylistRepository> playlistRepositoryProvider;

    Provider<RecordingRepository> recordingRepositoryProvider;

    Provider<ReminderRepository> reminderRepositoryProvider;

    Provider<TraktApiService> provideTraktApiServiceProvider;

    Provider<TraktOutboxRepository> traktOutboxRepositoryProvider;

    Provider<TraktRepository> traktRepositoryProvider;

    Provider<SupabaseService> provideSupabaseServiceProvider;

    Provider<DeviceRepository> deviceRepositoryProvider;

    Provider<UserProfileRepository> userProfileRepositoryProvider;

    Provider<AuthRepository> authRepositoryProvider;

    Provider<VerificateurLiaisonCompte> verificateurLiaisonCompteProvider;

    Provider<PlaybackRepository> playbackRepositoryProvider;

    Provider<SynchroLecture> synchroLectureProvider;

    Provider<TmdbApiService> provideTmdbApiServiceProvider;

    /**
     * TMDB cache DataStore (id 29), given only to TmdbRepository.
     */
    Provider<DataStore<Preferences>> provideTmdbCacheDataStoreProvider;

    Provider<TmdbRepository> tmdbRepositoryProvider;

    Provider<DownloadRepository> downloadRepositoryProvider;

    Provider<DirectMaintenantRepository> directMaintenantRepositoryProvider;

    Provider<EcranVeilleRepository> ecranVeilleRepositoryProvider;

    Provider<OpenSubtitlesApiService> provideOpenSubtitlesApiServiceProvider;

    Provider<SubtitleRepository> subtitleRepositoryProvider;

    Provider<NumerosEpisodes> numerosEpisodesProvider;

    Provider<PublieurWatchNext> publieurWatchNextProvider;

    Provider<SupabasePlaylistRepository> supabasePlaylistRepositoryProvider;

    Provider<ActivateurDePlaylist> activateurDePlaylistProvider;

    Provider<MoteurDeRecherche> moteurDeRechercheProvider;

    Provider<SourceInstallation> sourceInstallationProvider;

    Provider<SportHubRepository> sportHubRepositoryProvider;

    Provider<SportsDataRepository> sportsDataRepositoryProvider;

    Provider<UpdateRepository> updateRepositoryProvider;

    Provider<UpdateDownloader> updateDownloaderProvider;

    /**
     * Only assigns fields; no repository, database or HTTP client is created until the first
     * get().
     */
    SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      // Splits assignment into two methods, ids 0 to 24 first and the rest second. Because get()
      // is lazy, field assignment order within these methods does not have to follow dependency
      // order.
      initialize(applicationContextModuleParam);
      initialize2(applicationContextModuleParam);

    }

    /**
     * Not cached: each call asks the singleton AppDatabase for its EPG DAO again. Callers such as
     * EpgRepository, DirectMaintenantRepository and SportHubRepository each call this once when
     * they are built.
     */
    EpgDao epgDao() {
      return DatabaseModule_ProvideEpgDaoFactory.provideEpgDao(provideAppDatabaseProvider.get());
    }

    /**
     * Not cached either: each call produces a new Retrofit.Builder from the shared Gson and main
     * OkHttpClient. The five API service providers (ids 8, 18, 22, 28, 34) each call it once
     * because they are DoubleCheck-wrapped.
     */
    Retrofit.Builder retrofitBuilder() {
      return NetworkModule_ProvideRetrofitFactory.provideRetrofit(provideGsonProvider.get(), provideOkHttpClientProvider.get());
    }

    /**
     * Like epgDao(), this is fetched from the cached AppDatabase on every call. Its seven users
     * each obtain it when they are constructed.
     */
    PlaylistDao playlistDao() {
      return DatabaseModule_ProvidePlaylistDaoFactory.providePlaylistDao(provideAppDatabaseProvider.get());
    }

    /**
     * Assigns the first 24 provider fields. The ids passed do not follow field order; for example
     * sessionRepositoryProvider uses id 1 and its DataStore uses id 2. Each field must pair with
     * the case that builds its own type.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // DoubleCheck wraps every singleton provider here, so the first get() builds and caches the
      // object and later calls return it. Two calls to epgRepository() therefore yield the same
      // EpgRepository.
      this.provideSessionDataStoreProvider = DoubleCheck.provider(new SwitchingProvider<DataStore<Preferences>>(singletonCImpl, 2));
      this.sessionRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<SessionRepository>(singletonCImpl, 1));
      this.provideAppDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<AppDatabase>(singletonCImpl, 3));
      this.provideSettingsDataStoreProvider = DoubleCheck.provider(new SwitchingProvider<DataStore<Preferences>>(singletonCImpl, 6));
      this.settingsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<SettingsRepository>(singletonCImpl, 5));
      this.resolveurDnsProvider = DoubleCheck.provider(new SwitchingProvider<ResolveurDns>(singletonCImpl, 4));
      // Id 0 builds EpgRepository, which needs SessionRepository, AppDatabase, an EpgDao, the
      // Context and ResolveurDns. Those are pulled lazily on its first get().
      this.epgRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<EpgRepository>(singletonCImpl, 0));
      this.provideGsonProvider = DoubleCheck.provider(new SwitchingProvider<Gson>(singletonCImpl, 9));
      this.provideOkHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 10));
      this.provideXtreamApiServiceProvider = DoubleCheck.provider(new SwitchingProvider<XtreamApiService>(singletonCImpl, 8));
      this.provideMediaOkHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 11));
      this.playlistSyncManagerProvider = DoubleCheck.provider(new SwitchingProvider<PlaylistSyncManager>(singletonCImpl, 12));
      this.playlistMatcherProvider = DoubleCheck.provider(new SwitchingProvider<PlaylistMatcher>(singletonCImpl, 13));
      this.providePlaybackDataStoreProvider = DoubleCheck.provider(new SwitchingProvider<DataStore<Preferences>>(singletonCImpl, 14));
      this.playlistRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<PlaylistRepository>(singletonCImpl, 7));
      this.recordingRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<RecordingRepository>(singletonCImpl, 15));
      this.reminderRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ReminderRepository>(singletonCImpl, 16));
      this.provideTraktApiServiceProvider = DoubleCheck.provider(new SwitchingProvider<TraktApiService>(singletonCImpl, 18));
      this.traktOutboxRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<TraktOutboxRepository>(singletonCImpl, 19));
      this.traktRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<TraktRepository>(singletonCImpl, 17));
      this.provideSupabaseServiceProvider = DoubleCheck.provider(new SwitchingProvider<SupabaseService>(singletonCImpl, 22));
      this.deviceRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DeviceRepository>(singletonCImpl, 21));
      this.userProfileRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<UserProfileRepository>(singletonCImpl, 24));
      this.authRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<AuthRepository>(singletonCImpl, 23));
      this.verificateurLiaisonCompteProvider = DoubleCheck.provider(new SwitchingProvider<VerificateurLiaisonCompte>(singletonCImpl, 20));
    }

    /**
     * Assigns the remaining 21 providers, ids 25 to 44. SynchroLecture (id 25) is wired after
     * PlaybackRepository (id 26), but order does not matter since nothing is built here.
     */
    @SuppressWarnings("unchecked")
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      this.playbackRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<PlaybackRepository>(singletonCImpl, 26));
      this.synchroLectureProvider = DoubleCheck.provider(new SwitchingProvider<SynchroLecture>(singletonCImpl, 25));
      this.provideTmdbApiServiceProvider = DoubleCheck.provider(new SwitchingProvider<TmdbApiService>(singletonCImpl, 28));
      this.provideTmdbCacheDataStoreProvider = DoubleCheck.provider(new SwitchingProvider<DataStore<Preferences>>(singletonCImpl, 29));
      this.tmdbRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<TmdbRepository>(singletonCImpl, 27));
      this.downloadRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DownloadRepository>(singletonCImpl, 30));
      this.directMaintenantRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DirectMaintenantRepository>(singletonCImpl, 31));
      this.ecranVeilleRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<EcranVeilleRepository>(singletonCImpl, 32));
      this.provideOpenSubtitlesApiServiceProvider = DoubleCheck.provider(new SwitchingProvider<OpenSubtitlesApiService>(singletonCImpl, 34));
      this.subtitleRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<SubtitleRepository>(singletonCImpl, 33));
      this.numerosEpisodesProvider = DoubleCheck.provider(new SwitchingProvider<NumerosEpisodes>(singletonCImpl, 35));
      this.publieurWatchNextProvider = DoubleCheck.provider(new SwitchingProvider<PublieurWatchNext>(singletonCImpl, 36));
      this.supabasePlaylistRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<SupabasePlaylistRepository>(singletonCImpl, 37));
      this.activateurDePlaylistProvider = DoubleCheck.provider(new SwitchingProvider<ActivateurDePlaylist>(singletonCImpl, 38));
      this.moteurDeRechercheProvider = DoubleCheck.provider(new SwitchingProvider<MoteurDeRecherche>(singletonCImpl, 39));
      this.sourceInstallationProvider = DoubleCheck.provider(new SwitchingProvider<SourceInstallation>(singletonCImpl, 40));
      this.sportsDataRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<SportsDataRepository>(singletonCImpl, 42));
      this.sportHubRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<SportHubRepository>(singletonCImpl, 41));
      this.updateRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<UpdateRepository>(singletonCImpl, 43));
      this.updateDownloaderProvider = DoubleCheck.provider(new SwitchingProvider<UpdateDownloader>(singletonCImpl, 44));
    }

    /**
     * Called once the application object exists. The helper eagerly resolves two singletons and
     * sets them as fields.
     */
    @Override
    public void injectTvApplication(TvApplication tvApplication) {
      injectTvApplication2(tvApplication);
    }

    /**
     * Hilt reads this set to decide on a fragment context behavior; the empty set means no module
     * contributes a value.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      // ImmutableSet.of() with no arguments, an empty set.
      return ImmutableSet.<Boolean>of();
    }

    /**
     * Each call yields a new ActivityRetainedCBuilder over this singleton. Hilt uses it to make
     * one retained component per retained activity scope.
     */
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * Exposes the PlaylistRepository singleton to code outside the component. It returns the same
     * cached instance that view models receive.
     */
    @Override
    public PlaylistRepository playlistRepository() {
      return playlistRepositoryProvider.get();
    }

    @Override
    public SessionRepository sessionRepository() {
      return sessionRepositoryProvider.get();
    }

    @Override
    public EpgRepository epgRepository() {
      return epgRepositoryProvider.get();
    }

    @Override
    public RecordingRepository recordingRepository() {
      return recordingRepositoryProvider.get();
    }

    @Override
    public ReminderRepository reminderRepository() {
      return reminderRepositoryProvider.get();
    }

    /**
     * Exposes the media HTTP client (id 11), not the main one, so callers of mediaOkHttp() and of
     * the main client use different instances.
     */
    @Override
    public OkHttpClient mediaOkHttp() {
      return provideMediaOkHttpClientProvider.get();
    }

    @Override
    public TraktRepository traktRepository() {
      return traktRepositoryProvider.get();
    }

    /**
     * Sets two fields on TvApplication. Resolving VerificateurLiaisonCompte at this point builds
     * DeviceRepository, UserProfileRepository, AuthRepository and SupabaseService before any
     * screen appears.
     */
    private TvApplication injectTvApplication2(TvApplication instance) {
      // Gets VerificateurLiaisonCompte first. Its dependencies DeviceRepository and
      // SupabaseService are then cached, so the SynchroLecture lookup on the next line reuses
      // them.
      TvApplication_MembersInjector.injectVerificateurLiaisonCompte(instance, verificateurLiaisonCompteProvider.get());
      TvApplication_MembersInjector.injectSynchroLecture(instance, synchroLectureProvider.get());
      return instance;
    }

    /**
     * Builds root-level objects by id. Each result is cached by the DoubleCheck wrapper around it,
     * so in practice each case runs at most once per SingletonCImpl.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      /**
       * The unchecked cast to T is correct only while each id in initialize or initialize2 matches
       * the type its field declares.
       */
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Dependencies are requested through singletonCImpl, which triggers a nested build on
        // first use. Example: PlaylistRepository (7) needs XtreamApiService (8), which needs
        // retrofitBuilder(). That needs Gson (9) and OkHttpClient (10); OkHttpClient needs
        // ResolveurDns (4), which needs SettingsRepository (5), which needs DataStores 6 and 2.
        switch (id) {
          case 0: // com.jalranor.powtv_mobile.data.epg.EpgRepository 
          // Receives both the AppDatabase and an EpgDao taken from that same database.
          return (T) new EpgRepository(singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.provideAppDatabaseProvider.get(), singletonCImpl.epgDao(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.resolveurDnsProvider.get());

          case 1: // com.jalranor.powtv_mobile.data.session.SessionRepository 
          // Takes the session DataStore (id 2). SettingsRepository, PlaylistRepository,
          // UserProfileRepository, SynchroLecture, PlaybackRepository and
          // SupabasePlaylistRepository share that store.
          return (T) new SessionRepository(singletonCImpl.provideSessionDataStoreProvider.get());

          case 2: // androidx.datastore.core.DataStore<androidx.datastore.preferences.core.Preferences> 
          return (T) SessionModule_ProvideSessionDataStoreFactory.provideSessionDataStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 3: // com.jalranor.powtv_mobile.data.local.AppDatabase 
          return (T) DatabaseModule_ProvideAppDatabaseFactory.provideAppDatabase(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 4: // com.jalranor.powtv_mobile.data.network.ResolveurDns 
          // ResolveurDns depends on SettingsRepository, and both HTTP clients depend on
          // ResolveurDns. Settings storage must therefore be available before any network object
          // can be built.
          return (T) new ResolveurDns(singletonCImpl.settingsRepositoryProvider.get());

          case 5: // com.jalranor.powtv_mobile.data.settings.SettingsRepository 
          // Takes two DataStores, settings (id 6) and session (id 2).
          return (T) new SettingsRepository(singletonCImpl.provideSettingsDataStoreProvider.get(), singletonCImpl.provideSessionDataStoreProvider.get());

          case 6: // androidx.datastore.core.DataStore<androidx.datastore.preferences.core.Preferences> 
          return (T) SettingsModule_ProvideSettingsDataStoreFactory.provideSettingsDataStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 7: // com.jalranor.powtv_mobile.data.repository.PlaylistRepository 
          // Thirteen dependencies, including the XtreamApiService, both HTTP clients, a
          // PlaylistDao, three DataStores and PlaylistSyncManager, which itself shares most of
          // them.
          return (T) new PlaylistRepository(singletonCImpl.provideXtreamApiServiceProvider.get(), singletonCImpl.provideOkHttpClientProvider.get(), singletonCImpl.provideMediaOkHttpClientProvider.get(), singletonCImpl.playlistDao(), singletonCImpl.provideAppDatabaseProvider.get(), singletonCImpl.provideGsonProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.playlistSyncManagerProvider.get(), singletonCImpl.playlistMatcherProvider.get(), singletonCImpl.providePlaybackDataStoreProvider.get(), singletonCImpl.provideSessionDataStoreProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 8: // com.jalranor.powtv_mobile.data.api.XtreamApiService 
          // Retrofit services are built from a fresh Retrofit.Builder; the Xtream module method
          // configures it further.
          return (T) NetworkModule_ProvideXtreamApiServiceFactory.provideXtreamApiService(singletonCImpl.retrofitBuilder());

          case 9: // com.google.gson.Gson 
          return (T) NetworkModule_ProvideGsonFactory.provideGson();

          case 10: // okhttp3.OkHttpClient 
          // Main client built from the Context and ResolveurDns. Because of the DoubleCheck
          // wrapper, every caller gets this one instance.
          return (T) NetworkModule_ProvideOkHttpClientFactory.provideOkHttpClient(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.resolveurDnsProvider.get());

          case 11: // okhttp3.OkHttpClient 
          // Media client built without a Context, only from ResolveurDns. It is a different
          // singleton from the main client.
          return (T) NetworkModule_ProvideMediaOkHttpClientFactory.provideMediaOkHttpClient(singletonCImpl.resolveurDnsProvider.get());

          case 12: // com.jalranor.powtv_mobile.data.repository.PlaylistSyncManager 
          return (T) new PlaylistSyncManager(singletonCImpl.provideXtreamApiServiceProvider.get(), singletonCImpl.provideOkHttpClientProvider.get(), singletonCImpl.provideMediaOkHttpClientProvider.get(), singletonCImpl.provideAppDatabaseProvider.get(), singletonCImpl.playlistDao(), singletonCImpl.provideGsonProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 13: // com.jalranor.powtv_mobile.data.repository.PlaylistMatcher 
          // PlaylistMatcher has no dependencies. It is still cached, so PlaylistRepository and
          // MoteurDeRecherche share one instance.
          return (T) new PlaylistMatcher();

          case 14: // androidx.datastore.core.DataStore<androidx.datastore.preferences.core.Preferences> 
          return (T) PlaybackModule_ProvidePlaybackDataStoreFactory.providePlaybackDataStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 15: // com.jalranor.powtv_mobile.data.recording.RecordingRepository 
          return (T) new RecordingRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideSettingsDataStoreProvider.get(), singletonCImpl.provideGsonProvider.get());

          case 16: // com.jalranor.powtv_mobile.data.reminder.ReminderRepository 
          return (T) new ReminderRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.providePlaybackDataStoreProvider.get());

          case 17: // com.jalranor.powtv_mobile.data.trakt.TraktRepository 
          return (T) new TraktRepository(singletonCImpl.provideTraktApiServiceProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.traktOutboxRepositoryProvider.get());

          case 18: // com.jalranor.powtv_mobile.data.trakt.TraktApiService 
          return (T) NetworkModule_ProvideTraktApiServiceFactory.provideTraktApiService(singletonCImpl.retrofitBuilder());

          case 19: // com.jalranor.powtv_mobile.data.trakt.TraktOutboxRepository 
          return (T) new TraktOutboxRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 20: // com.jalranor.powtv_mobile.data.auth.VerificateurLiaisonCompte 
          // Needs DeviceRepository, AuthRepository and UserProfileRepository. AuthRepository in
          // turn needs DeviceRepository and UserProfileRepository, which the cache makes available
          // by then.
          return (T) new VerificateurLiaisonCompte(singletonCImpl.deviceRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.userProfileRepositoryProvider.get());

          case 21: // com.jalranor.powtv_mobile.data.device.DeviceRepository 
          return (T) new DeviceRepository(singletonCImpl.provideSupabaseServiceProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 22: // com.jalranor.powtv_mobile.data.api.SupabaseService 
          return (T) NetworkModule_ProvideSupabaseServiceFactory.provideSupabaseService(singletonCImpl.retrofitBuilder());

          case 23: // com.jalranor.powtv_mobile.data.auth.AuthRepository 
          // Asks for SupabaseService, DeviceRepository and UserProfileRepository. All three are
          // singletons, so AuthRepository sees the same device and profile objects as the rest of
          // the graph.
          return (T) new AuthRepository(singletonCImpl.provideSupabaseServiceProvider.get(), singletonCImpl.deviceRepositoryProvider.get(), singletonCImpl.userProfileRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 24: // com.jalranor.powtv_mobile.data.session.UserProfileRepository 
          return (T) new UserProfileRepository(singletonCImpl.provideSessionDataStoreProvider.get(), singletonCImpl.provideSupabaseServiceProvider.get(), singletonCImpl.deviceRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get());

          case 25: // com.jalranor.powtv_mobile.data.playback.SynchroLecture 
          // Building SynchroLecture first builds PlaybackRepository (id 26) and reuses the
          // SupabaseService and DeviceRepository singletons.
          return (T) new SynchroLecture(singletonCImpl.playbackRepositoryProvider.get(), singletonCImpl.provideSupabaseServiceProvider.get(), singletonCImpl.deviceRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.playlistDao(), singletonCImpl.provideSessionDataStoreProvider.get());

          case 26: // com.jalranor.powtv_mobile.data.playback.PlaybackRepository 
          return (T) new PlaybackRepository(singletonCImpl.providePlaybackDataStoreProvider.get(), singletonCImpl.provideSessionDataStoreProvider.get(), singletonCImpl.sessionRepositoryProvider.get());

          case 27: // com.jalranor.powtv_mobile.data.repository.TmdbRepository 
          return (T) new TmdbRepository(singletonCImpl.provideTmdbApiServiceProvider.get(), singletonCImpl.provideTmdbCacheDataStoreProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 28: // com.jalranor.powtv_mobile.data.api.TmdbApiService 
          return (T) NetworkModule_ProvideTmdbApiServiceFactory.provideTmdbApiService(singletonCImpl.retrofitBuilder());

          case 29: // androidx.datastore.core.DataStore<androidx.datastore.preferences.core.Preferences> 
          return (T) SettingsModule_ProvideTmdbCacheDataStoreFactory.provideTmdbCacheDataStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 30: // com.jalranor.powtv_mobile.data.download.DownloadRepository 
          return (T) new DownloadRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 31: // com.jalranor.powtv_mobile.data.direct.DirectMaintenantRepository 
          // Uses both DAO accessors, each a separate call on the cached database, plus the EPG,
          // playback, session and settings singletons.
          return (T) new DirectMaintenantRepository(singletonCImpl.epgRepositoryProvider.get(), singletonCImpl.epgDao(), singletonCImpl.playlistDao(), singletonCImpl.playbackRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get());

          case 32: // com.jalranor.powtv_mobile.data.veille.EcranVeilleRepository 
          return (T) new EcranVeilleRepository(singletonCImpl.playlistDao(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get());

          case 33: // com.jalranor.powtv_mobile.data.subtitle.SubtitleRepository 
          return (T) new SubtitleRepository(singletonCImpl.provideOpenSubtitlesApiServiceProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideOkHttpClientProvider.get(), singletonCImpl.settingsRepositoryProvider.get());

          case 34: // com.jalranor.powtv_mobile.data.subtitle.OpenSubtitlesApiService 
          return (T) NetworkModule_ProvideOpenSubtitlesApiServiceFactory.provideOpenSubtitlesApiService(singletonCImpl.retrofitBuilder());

          case 35: // com.jalranor.powtv_mobile.data.playback.NumerosEpisodes 
          return (T) new NumerosEpisodes(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get());

          case 36: // com.jalranor.powtv_mobile.tv.accueiltv.PublieurWatchNext 
          return (T) new PublieurWatchNext(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get());

          case 37: // com.jalranor.powtv_mobile.data.repository.SupabasePlaylistRepository 
          // Depends on AuthRepository and PlaylistRepository. Its first build can therefore start
          // both the Supabase and Xtream network chains.
          return (T) new SupabasePlaylistRepository(singletonCImpl.provideSupabaseServiceProvider.get(), singletonCImpl.deviceRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.provideSessionDataStoreProvider.get());

          case 38: // com.jalranor.powtv_mobile.data.repository.ActivateurDePlaylist 
          return (T) new ActivateurDePlaylist(singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.tmdbRepositoryProvider.get());

          case 39: // com.jalranor.powtv_mobile.data.search.MoteurDeRecherche 
          return (T) new MoteurDeRecherche(singletonCImpl.provideAppDatabaseProvider.get(), singletonCImpl.playlistDao(), singletonCImpl.playlistRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.playlistMatcherProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 40: // com.jalranor.powtv_mobile.data.device.SourceInstallation 
          return (T) new SourceInstallation(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideSupabaseServiceProvider.get(), singletonCImpl.deviceRepositoryProvider.get());

          case 41: // com.jalranor.powtv_mobile.data.sport.SportHubRepository 
          return (T) new SportHubRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideGsonProvider.get(), singletonCImpl.sportsDataRepositoryProvider.get(), singletonCImpl.epgRepositoryProvider.get(), singletonCImpl.epgDao(), singletonCImpl.playlistDao(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get());

          case 42: // com.jalranor.powtv_mobile.data.sport.SportsDataRepository 
          return (T) new SportsDataRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideOkHttpClientProvider.get(), singletonCImpl.provideGsonProvider.get());

          case 43: // com.jalranor.powtv_mobile.data.update.UpdateRepository 
          return (T) new UpdateRepository(singletonCImpl.provideSupabaseServiceProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 44: // com.jalranor.powtv_mobile.data.update.UpdateDownloader 
          return (T) new UpdateDownloader(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Fires only for an id outside 0 to 44, none of which initialize or initialize2 assign.
          default: throw new AssertionError(id);
        }
      }
    }
  }
}
