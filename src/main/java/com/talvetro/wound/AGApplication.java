/*
 * Application that creates one signaling client at startup and exposes it, and itself, statically;
 * the() returns null until onCreate has run.
 */
package com.talvetro.wound;

import android.app.Application;

import io.agora.NativeAgoraAPI;

public class AGApplication extends Application {

  private static AGApplication INSTANCE;

  private NativeAgoraAPI agoraAPI;

  public static AGApplication the() {
    return INSTANCE;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    INSTANCE = this;
    agoraAPI = new NativeAgoraAPI();
  }

  public NativeAgoraAPI getAgoraAPI() {
    return agoraAPI;
  }
}
