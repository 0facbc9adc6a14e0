/*
 * Supplies the extra React Native packages that MainApplication appends to its fixed list, plus
 * two startup hooks. The application's onCreate calls onCreateApplication, which initialises
 * StorageUtil with the context after the static context has been stored. MainActivity.onStart
 * calls onStartMainActivity, which does nothing. Each call to getConfigurationPackages creates new
 * package instances.
 */
package com.allania.host;

import android.content.Context;

import cl.json.RNSharePackage;

import com.BV.LinearGradient.LinearGradientPackage;
import com.ReactNativeBlobUtil.ReactNativeBlobUtilPackage;
import com.azendoo.reactnativesnackbar.SnackbarPackage;
import com.corbt.keepawake.KCKeepAwakePackage;
import com.doublesymmetry.trackplayer.TrackPlayer;
import com.dylanvann.fastimage.FastImageViewPackage;
import com.facebook.react.ReactPackage;
import com.ibits.react_native_in_app_review.AppReviewPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.allania.host.audiobookmetadataextractor.RNAudioMetadataExtractorPackage;
import com.allania.host.backgroundmode.RNBackgroundModePackage;
import com.allania.host.bgtasks.RNBGTasksPackage;
import com.allania.host.communication.RNApp2AppPackage;
import com.allania.host.download.RNDownloadPackage;
import com.allania.host.migration.RNDataMigrationPackage;
import com.allania.host.offlinedatamigration.RNOfflineDataMigrationPackage;
import com.allania.host.sendintent.RNSendIntentPackage;
import com.allania.host.sideload.RNSideLoadPackage;
import com.allania.host.sideload.StorageUtil;
import com.allania.host.tabutton.TAButtonPackage;
import com.allania.host.texttospeech.RNTextToSpeechPackage;
import com.allania.host.uuid.RNUUIDPackage;
import com.allania.host.volumechange.RNVolumeChangePackage;
import com.ninty.system.setting.SystemSettingPackage;
import com.reactnativecommunity.clipboard.ClipboardPackage;
import com.reactnativecommunity.netinfo.NetInfoPackage;
import com.rjblopes.opensettings.OpenSettingsPackage;
import com.valbetra.ValbeTraPackage;
import com.th3rdwave.safeareacontext.SafeAreaContextPackage;

import fr.greweb.reactnativeviewshot.RNViewShotPackage;

import io.invertase.firebase.app.ReactNativeFirebaseAppPackage;
import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsPackage;

import java.util.Arrays;
import java.util.List;

import org.wonday.pdf.RNPDFPackage;

import os.juanamd.backgroundtimer.BackgroundTimerAndroidPackage;

public abstract class PackageCreator {
  public static List<ReactPackage> getConfigurationPackages() {
    // Arrays.asList returns a fixed-size list, so callers must copy it before adding or removing
    // items, as MainApplication does by passing it to addAll on its own ArrayList. These packages
    // follow the fixed ones in the final list.
    return Arrays.asList(new ReactPackage[] {
        new AppReviewPackage(),
        new BackgroundTimerAndroidPackage(),
        new ClipboardPackage(),
        new FastImageViewPackage(),
        new KCKeepAwakePackage(),
        new LinearGradientPackage(),
        new NetInfoPackage(),
        new OpenSettingsPackage(),
        new ReactNativeBlobUtilPackage(),
        new ReactNativeFirebaseAppPackage(),
        new ReactNativeFirebaseCrashlyticsPackage(),
        new RNApp2AppPackage(),
        new RNAudioMetadataExtractorPackage(),
        new RNBackgroundModePackage(),
        new RNBGTasksPackage(),
        new RNDataMigrationPackage(),
        new RNDeviceInfo(),
        new RNDownloadPackage(),
        new RNOfflineDataMigrationPackage(),
        new RNPDFPackage(),
        new RNSendIntentPackage(),
        new RNSharePackage(),
        new RNSideLoadPackage(),
        new RNTextToSpeechPackage(),
        new RNUUIDPackage(),
        new RNViewShotPackage(),
        new RNVolumeChangePackage(),
        new SafeAreaContextPackage(),
        new SnackbarPackage(),
        new ValbeTraPackage(),
        new SystemSettingPackage(),
        new TAButtonPackage(),
        new TrackPlayer()
    });
  }
  
  /**
   * Runs during MainApplication.onCreate, so StorageUtil is initialised before any activity
   * starts.
   */
  public static void onCreateApplication(Context context) {
    StorageUtil.init(context);
  }
  
  /**
   * Empty hook called after super.onStart, so code added here runs on every start of the activity.
   */
  public static void onStartMainActivity(MainActivity activity) {}
}
