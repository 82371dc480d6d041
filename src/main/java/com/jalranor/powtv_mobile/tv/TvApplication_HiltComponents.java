/*
 * Declares the Dagger component tree that Hilt uses for this app, with no runtime logic. Each
 * *CBuilderModule names one subcomponent and binds its Builder to Hilt's builder interface, and
 * the component that lists that module becomes the subcomponent's parent. SingletonC owns
 * ActivityRetainedC and ServiceC, ActivityRetainedC owns ActivityC and ViewModelC, ActivityC owns
 * FragmentC and ViewC, and FragmentC owns ViewWithFragmentC. A child can inject all of its
 * ancestors' bindings, so SingletonC's database, network and session modules reach every level.
 * SingletonC carries both the jakarta and javax Singleton scopes so bindings marked with either
 * fit there, and its entry-point interfaces let the application, workers and receivers read
 * singleton bindings.
 */
package com.jalranor.powtv_mobile.tv;

import com.jalranor.powtv_mobile.data.epg.EpgSyncWorker;
import com.jalranor.powtv_mobile.data.externe.CiblesReprisesModule;
import com.jalranor.powtv_mobile.data.recording.RecordingAlarmReceiver;
import com.jalranor.powtv_mobile.data.recording.RecordingBootReceiver;
import com.jalranor.powtv_mobile.data.recording.RecordingService;
import com.jalranor.powtv_mobile.data.reminder.ReminderAlarmReceiver;
import com.jalranor.powtv_mobile.data.repository.PlaylistSyncWorker;
import com.jalranor.powtv_mobile.data.trakt.TraktSyncWorker;
import com.jalranor.powtv_mobile.di.DatabaseModule;
import com.jalranor.powtv_mobile.di.DownloadModule;
import com.jalranor.powtv_mobile.di.NetworkModule;
import com.jalranor.powtv_mobile.di.PlaybackModule;
import com.jalranor.powtv_mobile.di.SessionModule;
import com.jalranor.powtv_mobile.di.SettingsModule;
import com.jalranor.powtv_mobile.tv.di.ReprisesTvModule;
import com.jalranor.powtv_mobile.tv.ui.screens.veille.EcranVeilleService_GeneratedInjector;
import com.jalranor.powtv_mobile.tv.ui.screens.veille.EcranVeilleViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.ActeurViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.AuthViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.DetailsViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.DirectMaintenantViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.EssaiViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.FavoritesViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.GlobalPlayerViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.GuideAccueilViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.HistoryViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.HomeViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.LanguageSelectViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.LicenseViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.LiveTvViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.LoginViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.MoviesViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.PairingViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.PlaylistSwitchViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.ProfileInfoEditViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.ProfileSelectionViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.SearchViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.SeriesViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.SplashViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.TraktSheetViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.UpdateViewModel_HiltModules;
import com.jalranor.powtv_mobile.ui.viewmodel.WhoIsWatchingViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

/**
 * A collection of classes to represent the components created by Hilt.
 */
public final class TvApplication_HiltComponents {
  /**
   * Private and empty because the class only groups the nested component and module types and is
   * never instantiated.
   */
  private TvApplication_HiltComponents() {
  }

  /**
   * The innermost component, for views created with a fragment context. It lists no modules, so it
   * only sees bindings inherited from FragmentC and that component's ancestors.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * Extending Hilt's builder interface lets ViewWithFragmentCBuilderModule expose this builder
     * under the library type that view component managers request.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * A child of ActivityC, because ActivityC lists FragmentCBuilderModule. Listing
   * ViewWithFragmentCBuilderModule in turn makes ViewWithFragmentC its child. FragmentEntryPoint
   * gives fragments the default view model factory, and the builder entry point lets views inside
   * a fragment obtain ViewWithFragmentC's builder.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    /**
     * Fragments obtain this builder through FragmentCBuilderModule's binding under
     * FragmentComponentBuilder.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * The component for views that have only an activity context. It has no modules and no child,
   * and it sits under ActivityC through ViewCBuilderModule.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Built for view model creation as a child of ActivityRetainedC, so view model dependencies can
   * come from the activity-retained and singleton levels but not from ActivityC. Each BindsModule
   * here has a KeyModule with the same name in ActivityRetainedC, and both lists cover the same 28
   * view models, so a new view model needs an entry in both. HiltViewModelFactory reaches these
   * bindings through ViewModelFactoriesEntryPoint.
   */
  @Subcomponent(
      modules = {
          ActeurViewModel_HiltModules.BindsModule.class,
          AuthViewModel_HiltModules.BindsModule.class,
          DetailsViewModel_HiltModules.BindsModule.class,
          DirectMaintenantViewModel_HiltModules.BindsModule.class,
          EcranVeilleViewModel_HiltModules.BindsModule.class,
          EssaiViewModel_HiltModules.BindsModule.class,
          FavoritesViewModel_HiltModules.BindsModule.class,
          GlobalPlayerViewModel_HiltModules.BindsModule.class,
          GuideAccueilViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          HistoryViewModel_HiltModules.BindsModule.class,
          HomeViewModel_HiltModules.BindsModule.class,
          LanguageSelectViewModel_HiltModules.BindsModule.class,
          LicenseViewModel_HiltModules.BindsModule.class,
          LiveTvViewModel_HiltModules.BindsModule.class,
          LoginViewModel_HiltModules.BindsModule.class,
          MoviesViewModel_HiltModules.BindsModule.class,
          PairingViewModel_HiltModules.BindsModule.class,
          PlaylistSwitchViewModel_HiltModules.BindsModule.class,
          ProfileInfoEditViewModel_HiltModules.BindsModule.class,
          ProfileSelectionViewModel_HiltModules.BindsModule.class,
          SearchViewModel_HiltModules.BindsModule.class,
          SeriesViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          SplashViewModel_HiltModules.BindsModule.class,
          SportViewModel_HiltModules.BindsModule.class,
          TraktSheetViewModel_HiltModules.BindsModule.class,
          UpdateViewModel_HiltModules.BindsModule.class,
          WhoIsWatchingViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // Hilt's view model factory gets this builder through the ViewModelComponentBuilder binding in
    // ViewModelCBuilderModule.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * The per-activity component, a child of ActivityRetainedC. It implements
   * MainActivity_GeneratedInjector so MainActivity's fields are injected from here. Its
   * entry-point interfaces let the activity obtain default view model factories and the builders
   * for FragmentC and ViewC, whose builder modules are listed here.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    // ActivityCBuilderModule binds this builder under ActivityComponentBuilder, the type the
    // activity component manager requests.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Survives an activity's configuration changes and parents both ActivityC and ViewModelC through
   * their builder modules. The KeyModule entries declare which view models the app provides and
   * match the BindsModule list in ViewModelC. The lifecycle and SavedStateHandle wrapper modules
   * supply retained-lifecycle and saved-state bindings that the child components can inject.
   */
  @Subcomponent(
      modules = {
          ActeurViewModel_HiltModules.KeyModule.class,
          AuthViewModel_HiltModules.KeyModule.class,
          DetailsViewModel_HiltModules.KeyModule.class,
          DirectMaintenantViewModel_HiltModules.KeyModule.class,
          EcranVeilleViewModel_HiltModules.KeyModule.class,
          EssaiViewModel_HiltModules.KeyModule.class,
          FavoritesViewModel_HiltModules.KeyModule.class,
          GlobalPlayerViewModel_HiltModules.KeyModule.class,
          GuideAccueilViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          HistoryViewModel_HiltModules.KeyModule.class,
          HomeViewModel_HiltModules.KeyModule.class,
          LanguageSelectViewModel_HiltModules.KeyModule.class,
          LicenseViewModel_HiltModules.KeyModule.class,
          LiveTvViewModel_HiltModules.KeyModule.class,
          LoginViewModel_HiltModules.KeyModule.class,
          MoviesViewModel_HiltModules.KeyModule.class,
          PairingViewModel_HiltModules.KeyModule.class,
          PlaylistSwitchViewModel_HiltModules.KeyModule.class,
          ProfileInfoEditViewModel_HiltModules.KeyModule.class,
          ProfileSelectionViewModel_HiltModules.KeyModule.class,
          SearchViewModel_HiltModules.KeyModule.class,
          SeriesViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          SplashViewModel_HiltModules.KeyModule.class,
          SportViewModel_HiltModules.KeyModule.class,
          TraktSheetViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          UpdateViewModel_HiltModules.KeyModule.class,
          WhoIsWatchingViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Requested as ActivityRetainedComponentBuilder, which ActivityRetainedCBuilderModule binds
    // inside SingletonC.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * A child of SingletonC with no modules of its own. Services injected through it, such as
   * EcranVeilleService through the injector interface it implements, therefore see only
   * singleton-level bindings.
   */
  @Subcomponent
  public abstract static class ServiceC implements EcranVeilleService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    /**
     * Bound under ServiceComponentBuilder by ServiceCBuilderModule. The service component manager
     * reaches it through SingletonC's ServiceComponentBuilderEntryPoint.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is the life of the application.
   */
  @Component(
      modules = {
          ApplicationContextModule.class,
          CiblesReprisesModule.class,
          DatabaseModule.class,
          DownloadModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          NetworkModule.class,
          PlaybackModule.class,
          ReprisesTvModule.class,
          SessionModule.class,
          SettingsModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements EpgSyncWorker.EpgSyncEntryPoint,
      RecordingAlarmReceiver.Deps,
      RecordingBootReceiver.Deps,
      RecordingService.HiltDeps,
      ReminderAlarmReceiver.Deps,
      PlaylistSyncWorker.PlaylistSyncEntryPoint,
      TraktSyncWorker.TraktSyncEntryPoint,
      TvApplication_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Naming ViewWithFragmentC in subcomponents makes it a child of whatever component lists this
   * module, which here is only FragmentC.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Only ActivityC lists this module, so every FragmentC is a child of an ActivityC.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    /**
     * Lets fragment component managers ask for the library builder type and receive FragmentC's
     * builder.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Only ActivityC lists this module, which makes ViewC a sibling of FragmentC under it.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    /**
     * Maps the library ViewComponentBuilder type to ViewC's builder.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * ActivityRetainedC lists this module instead of ActivityC, which is why view models cannot
   * inject activity-level bindings.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    /**
     * Maps ViewModelComponentBuilder to ViewModelC's builder for HiltViewModelFactory.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Only ActivityRetainedC lists this module, so every ActivityC sits under a retained component.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    /**
     * Maps ActivityComponentBuilder to ActivityC's builder.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * SingletonC lists this module, which places ActivityRetainedC directly under the
   * application-wide component. SingletonC exposes the builder through its
   * ActivityRetainedComponentBuilderEntryPoint interface.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    /**
     * Maps ActivityRetainedComponentBuilder to ActivityRetainedC's builder.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * SingletonC lists this module, so services get a component directly under the application
   * level, bypassing the activity levels.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    /**
     * Maps ServiceComponentBuilder to ServiceC's builder.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
