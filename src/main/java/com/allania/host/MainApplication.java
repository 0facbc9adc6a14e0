/*
 * Sets up the process for the React Native app. It owns the React host, whose package list is a
 * fixed set followed by PackageCreator's configuration packages, and it shares one action-mode
 * package instance with MainActivity. On create it starts an asynchronous security-provider update
 * and installs a user-agent HTTP client factory for React networking. It then initialises native
 * library loading, stores the application context statically, runs PackageCreator's startup hook,
 * registers orientation lifecycle callbacks and creates the player receiver. It also supplies a
 * default WorkManager configuration.
 */
package com.allania.host;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.entria.views.RNViewOverflowPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.futurepress.staticserver.FPStaticServerPackage;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.horcrux.svg.SvgPackage;
import com.allania.host.actionmode.RNActionModePackage;
import com.reactNativeQuickActions.AppShortcutsPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.reactnativepagerview.PagerViewPackage;
import com.rnfs.RNFSPackage;
import com.rnziparchive.RNZipArchivePackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.swmansion.reanimated.ReanimatedPackage;
import com.swmansion.rnscreens.RNScreensPackage;
import com.zoontek.rnlocalize.RNLocalizePackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.devio.rn.splashscreen.SplashScreenReactPackage;
import org.pgsqlite.SQLitePluginPackage;
import org.wonday.orientation.OrientationActivityLifecycle;
import org.wonday.orientation.OrientationPackage;

public class MainApplication extends Application implements ReactApplication, androidx.work.Configuration.Provider {
  /**
   * This one instance is both registered in getPackages and returned by getActionModePackage, so
   * MainActivity reads the same module that React uses.
   */
  private final RNActionModePackage actionModePackage = new RNActionModePackage();
  
  private final ReactNativeHost mReactNativeHost = new DefaultReactNativeHost(this) {
      @Override
      public boolean getUseDeveloperSupport() {
        return false;
      }
      
      @Override
      protected List<ReactPackage> getPackages() {
        // A new list is built on each call; the configuration packages are appended after the
        // fixed ones, keeping both orders. The copy into an ArrayList is what allows addAll.
        List<ReactPackage> packages = new ArrayList<>(Arrays.asList(new ReactPackage[] { new AppShortcutsPackage(), new FPStaticServerPackage(), new MainReactPackage(), new OrientationPackage(), new PagerViewPackage(), new ReanimatedPackage(), actionModePackage, new RNCWebViewPackage(), new RNFSPackage(), new RNGestureHandlerPackage(), new RNLocalizePackage(), new RNScreensPackage(), new RNViewOverflowPackage(), new RNZipArchivePackage(), new SplashScreenReactPackage(), new SQLitePluginPackage(), new SvgPackage() }));
        packages.addAll(PackageCreator.getConfigurationPackages());
        return packages;
      }
      
      @Override
      protected String getJSMainModuleName() {
        return "index";
      }
      
      @Override
      protected Boolean isHermesEnabled() {
        // Hermes is enabled and the new architecture is off here; MainActivity takes its Fabric
        // flag separately from the default entry point.
        return true;
      }
      
      @Override
      protected boolean isNewArchEnabled() {
        return false;
      }
    };
  
  /**
   * The receiver registers itself with the local broadcast manager in its constructor, so creating
   * it is enough for it to start listening.
   */
  private PlayerReceiver playerReceiver;
  
  /**
   * Set in onCreate, so getContext returns null before the application has been created.
   */
  private static Context sContext;
  
  public static Context getContext() {
    return sContext;
  }
  
  private void upgradeSecurityProvider() {
    // Runs asynchronously: on failure a Google Play services error notification is shown for the
    // error code, and success needs no action.
    ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
          @Override
          public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
            GoogleApiAvailability.getInstance().showErrorNotification(MainApplication.this, errorCode);
          }
          
          @Override
          public void onProviderInstalled() {}
        });
  }
  
  public RNActionModePackage getActionModePackage() {
    return this.actionModePackage;
  }
  
  @Override
  public ReactNativeHost getReactNativeHost() {
    return this.mReactNativeHost;
  }
  
  /**
   * WorkManager initialises on demand with this configuration.
   */
  @Override
  public androidx.work.Configuration getWorkManagerConfiguration() {
    return new androidx.work.Configuration.Builder().build();
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    upgradeSecurityProvider();
    // Installed before any React instance exists, so network clients that React builds later come
    // from this factory.
    OkHttpClientProvider.setOkHttpClientFactory(new UserAgentClientFactory());
    SoLoader.init(this, false);
    // Stored before PackageCreator and PlayerReceiver receive it as their context.
    sContext = getApplicationContext();
    PackageCreator.onCreateApplication(this);
    registerActivityLifecycleCallbacks(OrientationActivityLifecycle.getInstance());
    this.playerReceiver = new PlayerReceiver(sContext);
  }
}
