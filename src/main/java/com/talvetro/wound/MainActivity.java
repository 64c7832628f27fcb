/*
 * Cordova entry screen: it stores itself in a static field for other code, then loads the
 * configured launch URL.
 */
package com.talvetro.wound;

import android.app.Activity;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

  public static Activity context;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    loadUrl(launchUrl);
  }
}
