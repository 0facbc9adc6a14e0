/*
 * Stand-in for React Native's MainReactPackage, which holds React Native's own core modules (not
 * part of this stand-in). It registers nothing here.
 */
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

public class MainReactPackage implements ReactPackage {
}
