/*
 * Stand-in for React Native's Promise: a native method's answer to the JS side.
 */
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String message);

  void reject(String code, String message);

  void reject(Throwable throwable);
}
