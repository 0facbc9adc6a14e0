package com.allania.host;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;

import androidx.work.WorkManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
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

import java.util.Locale;

import org.devio.rn.splashscreen.SplashScreen;

/**
 * Sets the theme from the background mode and caches the locale and uiMode to react to
 * configuration changes.
 */
public class MainActivity extends ReactActivity implements RNBackgroundModeManager.OnRNBackgroundModeListener {
  private String currentLocale;
  
  private int currentUiMode;
  
  private void handleIntent(Intent intent) {
    Uri uri = intent.getData();
    if (uri != null)
      try {
        // The match is case-sensitive, so only exactly "epublishing" goes to App2App; every other
        // URI goes to the sideload import. A null scheme throws here and is only logged below.
        boolean isApp2App = uri.getScheme().equals("epublishing");
        if (isApp2App) {
          App2AppManager.getInstance().sendData(uri);
        } else {
          SideLoadManager sideLoadManager = new SideLoadManager(this);
          sideLoadManager.importData(uri);
        } 
      } catch (Exception exception) {
        String message = exception.getMessage();
        Log.e("MAINACTIVITY", message);
      }  
  }
  
  private void setAppTheme(String backgroundMode) {
    // Any value other than "light" selects the dark theme; null throws.
    if (backgroundMode.equals("light")) {
      setTheme(R.style.AppTheme);
    } else {
      setTheme(R.style.AppThemeDark);
    } 
  }
  
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // Passed to the JS root component "native" as its initial props.
    Bundle launchOptions = new Bundle();
    launchOptions.putString("resellerGroup", "tolino");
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
    return "native";
  }
  
  @Override
  public void onActionModeStarted(ActionMode actionMode) {
    MainApplication mainApplication = (MainApplication)getApplication();
    RNActionModePackage actionModePackage = mainApplication.getActionModePackage();
    // With no package or module present, the selection menu stays open.
    if (actionModePackage != null) {
      RNActionModeModule actionModeModule = actionModePackage.getModule(); 
      if (actionModeModule != null) {
        boolean menuDisabled = actionModeModule.isTextSelectionMenuDisabled();
        if (menuDisabled)
          actionMode.finish(); 
      } 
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
    Locale locale = configuration.locale;
    String newLocale = locale.toString();
    String oldLocale = this.currentLocale;
    boolean sameLocale = oldLocale.equals(newLocale);
    if (!sameLocale) {
      this.currentLocale = newLocale;
      // recreate() does not return early, so the uiMode check and the broadcast below still run
      // for this instance.
      recreate();
    } 
    int newUiMode = configuration.uiMode;
    int oldUiMode = this.currentUiMode;
    // Any change in the uiMode bits, such as night mode, counts.
    int uiModeDelta = newUiMode - oldUiMode;
    if (uiModeDelta != 0) {
      this.currentUiMode = newUiMode;
      getReactInstanceManager().onConfigurationChanged(this, configuration);
    } 
    Intent intent = new Intent();
    intent = intent.setAction("onConfigurationChanged");
    intent = intent.putExtra("newConfig", configuration);
    // Sent on every configuration change through a system broadcast, not a local one.
    sendBroadcast(intent);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    RNBackgroundModeManager backgroundModeManager = RNBackgroundModeManager.getInstance();
    Context context = getApplicationContext();
    String backgroundMode = backgroundModeManager.getBackgroundMode(context);
    // The theme must be set before super.onCreate inflates views, or it does not apply to them.
    setAppTheme(backgroundMode);
    SplashScreen.show(this);
    super.onCreate(savedInstanceState);
    App2AppManager app2AppManager = App2AppManager.getInstance();
    ReactNativeHost reactNativeHost = getReactNativeHost();
    ReactInstanceManager reactInstanceManager = reactNativeHost.getReactInstanceManager();
    // Set before handleIntent so that an epublishing link on the launch intent can reach React.
    app2AppManager.setReactInstanceManager(reactInstanceManager);
    Intent intent = getIntent();
    handleIntent(intent);
    Resources resources = getResources();
    Configuration configuration = resources.getConfiguration();
    Locale locale = configuration.locale;
    String localeName = locale.toString();
    // Must be set here because onConfigurationChanged calls equals on it.
    this.currentLocale = localeName;
    resources = getResources();
    configuration = resources.getConfiguration();
    this.currentUiMode = configuration.uiMode;
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    RNBackgroundModeManager.getInstance().unregisterListener(this);
    // recreate() after a locale change also ends up here, so these downloads are cancelled then
    // too.
    WorkManager.getInstance(this).cancelAllWorkByTag("RNDownload");
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    VolumeChangeManager volumeChangeManager = VolumeChangeManager.getInstance();
    boolean listening = volumeChangeManager.getListeningStatus();
    AudioManager audioManager = (AudioManager)getSystemService("audio");
    boolean musicActive = audioManager.isMusicActive();
    // Volume keys are taken only while JS listens and no music plays; otherwise the system changes
    // the volume.
    if (listening && !musicActive) {
      WritableMap writableMap = Arguments.createMap();
      switch (keyCode) {
        default:
          return super.onKeyDown(keyCode, keyEvent);
        // 25 is volume down, sent as direction 1; 24 is volume up, sent as -1.
        case 25:
          writableMap.putInt("direction", 1);
          break;
        case 24:
          writableMap.putInt("direction", -1);
          break;
      } 
      String eventName = "VolumeKeyDownEvent";
      ReactInstanceManager reactInstanceManager = getReactInstanceManager();
      ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
      volumeChangeManager.sendEvent(reactContext, eventName, writableMap);
      // Consuming the key leaves the system volume unchanged.
      return true;
    } 
    return super.onKeyDown(keyCode, keyEvent);
  }
  
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Intents delivered to the running instance get the same handling as the launch intent.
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
    RNBackgroundModeManager backgroundModeManager = RNBackgroundModeManager.getInstance();
    // Registered on each resume and removed only in onDestroy, so mode changes also arrive while
    // paused.
    backgroundModeManager.registerListener(this);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    // PackageCreator.onStartMainActivity has an empty body.
    PackageCreator.onStartMainActivity(this);
  }
}
