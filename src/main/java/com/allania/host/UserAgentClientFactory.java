package com.allania.host;

import android.os.Build;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;

import okhttp3.OkHttpClient;

/**
 * Makes React Native's HTTP clients; every request they send carries the app's User-Agent, for
 * example "com.example.app/5.11.1 (511013649; Android 15)".
 */
public class UserAgentClientFactory implements OkHttpClientFactory {
  static final String USER_AGENT = BuildConfig.APPLICATION_ID + "/" + BuildConfig.VERSION_NAME + " ("
      + BuildConfig.VERSION_CODE + "; Android " + Build.VERSION.RELEASE + ")";

  @Override
  public OkHttpClient createNewNetworkModuleClient() {
    return OkHttpClientProvider.createClientBuilder()
        .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("User-Agent", USER_AGENT).build()))
        .build();
  }
}
