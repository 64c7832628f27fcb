/*
 * A call screen that shows who is on the other end. goChat starts it with a channel, a uid and a
 * JSON extra, and onCreate shows that extra's name and hospital. Two static fields link it to
 * outside code: one holds the last screen created, so close() can finish it, and one holds a
 * Cordova callback that onHangUp answers with success.
 */
package com.talvetro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.talvetro.wound.R;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoChatViewActivity extends AppCompatActivity {

  /**
   * This is the most recently created screen, and it stays set after that screen finishes, so
   * close() only ever reaches that one.
   */
  private static Activity INSTANCE;

  private static CallbackContext callback;

  public static void close() {
    if (INSTANCE != null) {
      INSTANCE.finish();
    }
  }

  /**
   * Each call replaces the previous callback, and it is never cleared, so a later hang-up answers
   * the last callback registered.
   */
  public static void registerCallback(CallbackContext callbackContext) {
    callback = callbackContext;
  }

  public static void goChat(Context context, String channel, int uid, String extra) {
    Intent intent = new Intent(context, VideoChatViewActivity.class);
    intent.putExtra("channel", channel);
    intent.putExtra("uid", uid);
    intent.putExtra("extra", extra);
    context.startActivity(intent);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_video_chat_view);
    INSTANCE = this;
    try {
      // If the extra is malformed, the JSONException is only printed and both views keep their
      // layout text; a missing key gives optString's empty string.
      JSONObject json = new JSONObject(getIntent().getStringExtra("extra"));
      ((TextView) findViewById(R.id.name)).setText(json.optString("name"));
      ((TextView) findViewById(R.id.info)).setText(json.optString("hospital"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void onHangUp(View view) {
    // Without a registered callback, hanging up only closes the screen.
    if (callback != null) {
      callback.success();
    }
    finish();
  }
}
