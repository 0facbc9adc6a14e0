/*
 * Stand-in for the package of react-native-sqlite-storage, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package org.pgsqlite;

import com.facebook.react.ReactPackage;

public class SQLitePluginPackage implements ReactPackage {
}
