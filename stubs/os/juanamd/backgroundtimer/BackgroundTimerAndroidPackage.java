/*
 * Stand-in for the package of react-native-background-timer, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package os.juanamd.backgroundtimer;

import com.facebook.react.ReactPackage;

public class BackgroundTimerAndroidPackage implements ReactPackage {
}
