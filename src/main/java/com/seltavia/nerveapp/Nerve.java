/*
 * Cordova plugin whose single action, "setRootPath", loads the given URL into the hosting
 * CordovaActivity and reports success; any other action returns false.
 */
package com.seltavia.nerveapp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Nerve extends CordovaPlugin{

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
      boolean flag = true;
      if (action.equals("setRootPath")) {
          //传来的是一个数组类型的 url
          String url = args.getString(0);
          System.out.println("========接收到更新啦========》" + url);
          // The cast requires the host activity to be a CordovaActivity, otherwise a
          // ClassCastException is thrown.
          CordovaActivity cordovaActivity = (CordovaActivity) this.cordova.getActivity();
          cordovaActivity.loadUrl(url);
          callbackContext.success();
      } else {
          flag = false;
      }
      return flag;
  }
}
