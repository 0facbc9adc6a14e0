/*
 * Hosts the React Native screen through a delegate that supplies fixed launch options and a root
 * view from ReactRootViewCreator. It picks its theme from the stored background mode and routes
 * incoming intent URIs either to the app-to-app channel or to side-loading. While resumed it is
 * registered as a background-mode listener, which re-applies the theme on change, and it is
 * unregistered on destroy. Configuration changes recreate the activity when the locale changes,
 * pass UI-mode changes to React, and are always broadcast. Volume keys become JavaScript events
 * while the volume manager is listening and no music plays.
 */
package com.allania.host;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;

import androidx.work.WorkManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.allania.host.actionmode.RNActionModeModule;
import com.allania.host.actionmode.RNActionModePackage;
import com.allania.host.backgroundmode.RNBackgroundModeManager;
import com.allania.host.communication.App2AppManager;
import com.allania.host.sideload.SideLoadManager;
import com.allania.host.volumechange.VolumeChangeManager;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity implements RNBackgroundModeManager.OnRNBackgroundModeListener {
  private String currentLocale;
  
  private int currentUiMode;
  
  /**
   * Only intents with a data URI do anything: the scheme "epublishing" goes to the shared
   * App2AppManager, and any other scheme goes to a new SideLoadManager import. A URI with no
   * scheme throws inside the try, so, like any failure from either handler, it is only logged.
   */
  private void handleIntent(Intent intent) {
    Uri uri = intent.getData();
    if (uri != null)
      try {
        if (uri.getScheme().equals("epublishing")) {
          App2AppManager.getInstance().sendData(uri);
        } else {
          new SideLoadManager(this).importData(uri);
        } 
      } catch (Exception exception) {
        Log.e("MAINACTIVITY", exception.getMessage());
      }  
  }
  
  /**
   * Any value other than exactly "light" selects the dark theme, and backgroundMode must not be
   * null.
   */
  private void setAppTheme(String backgroundMode) {
    if (backgroundMode.equals("light")) {
      setTheme(R.style.AppTheme);
    } else {
      setTheme(R.style.AppThemeDark);
    } 
  }
  
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // The bundle is built once per delegate and returned on every getLaunchOptions call, so the
    // root component always receives the same resellerGroup value.
    Bundle launchOptions = new Bundle();
    launchOptions.putString("resellerGroup", "tolino");
    // The Fabric flag comes from the default new-architecture entry point, and the root view comes
    // from ReactRootViewCreator for this activity rather than from the default delegate.
    return new DefaultReactActivityDelegate(this, getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled()) {
        @Override
        protected Bundle getLaunchOptions() {
          return launchOptions;
        }
        
        @Override
        protected ReactRootView createRootView() {
          return ReactRootViewCreator.createRootView(MainActivity.this);
        }
      };
  }
  
  @Override
  protected String getMainComponentName() {
    // Must match the name under which the JavaScript bundle registers its root component.
    return "native";
  }
  
  @Override
  public void onActionModeStarted(ActionMode actionMode) {
    // When the action-mode module reports text selection menus as disabled, the menu is finished
    // at once. If either the package or its module is null, the menu stays. super runs afterwards
    // in every case.
    RNActionModePackage actionModePackage = ((MainApplication)getApplication()).getActionModePackage();
    if (actionModePackage != null) {
      RNActionModeModule actionModeModule = actionModePackage.getModule(); 
      if (actionModeModule != null && actionModeModule.isTextSelectionMenuDisabled())
        actionMode.finish(); 
    } 
    super.onActionModeStarted(actionMode);
  }
  
  @Override
  public void onBackgroundModeChanged(String backgroundMode) {
    setAppTheme(backgroundMode);
  }
  
  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // Locales are compared by their toString form, and a change recreates the activity so that
    // resources load for the new locale. Both fields are set in onCreate and must be set before
    // this runs.
    String newLocale = configuration.locale.toString();
    if (!this.currentLocale.equals(newLocale)) {
      this.currentLocale = newLocale;
      recreate();
    } 
    // The two checks are independent, so a change in both locale and UI mode both recreates the
    // activity and notifies React.
    if (configuration.uiMode != this.currentUiMode) {
      this.currentUiMode = configuration.uiMode;
      getReactInstanceManager().onConfigurationChanged(this, configuration);
    } 
    // Every configuration change, even one that changed neither tracked field, is broadcast under
    // the action "onConfigurationChanged" with the configuration as the "newConfig" extra.
    Intent intent = new Intent("onConfigurationChanged").putExtra("newConfig", configuration);
    sendBroadcast(intent);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme must be set before super.onCreate builds any views, so the stored background mode
    // is read first. The splash screen is also shown before super.
    setAppTheme(RNBackgroundModeManager.getInstance().getBackgroundMode(getApplicationContext()));
    SplashScreen.show(this);
    super.onCreate(savedInstanceState);
    // App2AppManager gets the React instance manager before handleIntent runs, because a launch
    // URI with the "epublishing" scheme is sent through it straight away.
    App2AppManager.getInstance().setReactInstanceManager(getReactNativeHost().getReactInstanceManager());
    handleIntent(getIntent());
    // Records the starting locale and UI mode that onConfigurationChanged compares against.
    Configuration configuration = getResources().getConfiguration();
    this.currentLocale = configuration.locale.toString();
    this.currentUiMode = configuration.uiMode;
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removes the listener added in onResume. WorkManager tasks tagged "RNDownload" are cancelled
    // on every destroy, including the one caused by a locale-triggered recreate.
    RNBackgroundModeManager.getInstance().unregisterListener(this);
    WorkManager.getInstance(this).cancelAllWorkByTag("RNDownload");
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    VolumeChangeManager volumeChangeManager = VolumeChangeManager.getInstance();
    AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    // Volume keys are captured only while the manager is listening and no music is playing.
    // Otherwise, and for every other key, the default handling runs.
    if (volumeChangeManager.getListeningStatus() && !audioManager.isMusicActive()) {
      WritableMap writableMap = Arguments.createMap();
      // The default branch is written first, but it still matches only keys other than the two
      // volume keys.
      switch (keyCode) {
        default:
          return super.onKeyDown(keyCode, keyEvent);
        // Volume down is sent as direction 1, volume up as -1.
        case KeyEvent.KEYCODE_VOLUME_DOWN:
          writableMap.putInt("direction", 1);
          break;
        case KeyEvent.KEYCODE_VOLUME_UP:
          writableMap.putInt("direction", -1);
          break;
      } 
      // The event goes to the current React context, and returning true consumes the key press.
      ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
      volumeChangeManager.sendEvent(reactContext, "VolumeKeyDownEvent", writableMap);
      return true;
    } 
    return super.onKeyDown(keyCode, keyEvent);
  }
  
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Intents delivered to the running activity go through the same URI routing as the launch
    // intent.
    handleIntent(intent);
  }
  
  @Override
  protected void onPause() {
    SplashScreen.hide(this);
    super.onPause();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // The listener is registered on each resume and removed in onDestroy.
    RNBackgroundModeManager.getInstance().registerListener(this);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    // Calls PackageCreator's start hook after the framework start.
    PackageCreator.onStartMainActivity(this);
  }
}
