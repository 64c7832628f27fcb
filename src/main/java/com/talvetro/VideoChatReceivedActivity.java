/*
 * Call screen used both for incoming invites, which ring and show an accept button, and for
 * outgoing ones, which show a waiting message. go() packs the channel, account and extra into the
 * Intent, narrowing extra to the account's own object when one exists. onCreate reads them back
 * and fills in the name and hospital. The static INSTANCE and ringtone let VideoCall's callbacks
 * stop ringing and close the screen from outside. End cancels the invite through
 * VideoCall.endInvite, and accept accepts it and opens the chat.
 */
package com.talvetro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.seltavia.VideoCall.VideoCall;
import com.talvetro.wound.AGApplication;
import com.talvetro.wound.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoChatReceivedActivity extends AppCompatActivity {

  private static final String TAG = "VideoChatReceivedActivi";
  /**
   * Set only when the Intent carries extras; close() finishes whichever instance set it last.
   */
  private static Activity INSTANCE;
  String channelId;

  String account;
  int uid;

  String extra;

  /**
   * Static and created at most once, so the stop in close() and the stop in onEnd act on the same
   * Ringtone that playRingtone started.
   */
  private static Ringtone ringtone;

  boolean shouldShowAccept;

  public static void close() {
    stopRingtone();
    if (INSTANCE != null) {
      INSTANCE.finish();
    }
  }

  public static void go(Context context, String channel, String account, String extra, boolean shouldShowAccept) {
    Intent intent = new Intent(context, VideoChatReceivedActivity.class);
    intent.putExtra("channel", channel);
    intent.putExtra("account", account);
    // uid is always 0 here, and onAccept passes it on to channelInviteAccept and goChat.
    intent.putExtra("uid", 0);
    intent.putExtra("shouldShowAccept", shouldShowAccept);
    try {
        // With extra {"bob":{"name":"A"}} and account "bob", extra becomes {"name":"A"}; if extra
        // is not JSON or has no such key, it is passed on unchanged.
        JSONObject object = new JSONObject(extra);
        JSONObject accountExtra = object.optJSONObject(account);
        if (accountExtra != null) {
            extra = accountExtra.toString();
        }
    } catch (JSONException e) {
        e.printStackTrace();
    }
    intent.putExtra("extra", extra);
    context.startActivity(intent);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_video_chat_received);
    if (getIntent().getExtras() != null) {
      INSTANCE = this;
      channelId = getIntent().getStringExtra("channel");
      account = getIntent().getStringExtra("account");
      uid = getIntent().getIntExtra("uid", 0);
      extra = getIntent().getStringExtra("extra");
      // Defaults to true, so an Intent without this flag is treated as an incoming call.
      shouldShowAccept = getIntent().getBooleanExtra("shouldShowAccept", true);

      setupView(extra);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    if (shouldShowAccept) {
      playRingtone();
    }

  }

  /**
   * Left empty so the back key cannot dismiss the screen; the user must press end or accept.
   */
  @Override
  public void onBackPressed() {

  }

  private void playRingtone() {
    // The second null check covers getRingtone returning null, in which case nothing plays.
    if (ringtone == null) {
      Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
    }
    if (ringtone != null) {
      ringtone.play();
    }

  }

  private static void stopRingtone() {
    if (ringtone != null) {
      ringtone.stop();
    }
  }

  private void setupView(String extra) {

    Log.d(TAG, "setupView: " + extra);
    View accept = findViewById(R.id.accept);
    TextView end = findViewById(R.id.end);
    TextView waitingTip = findViewById(R.id.waitingTip);
    accept.setVisibility(shouldShowAccept ? View.VISIBLE : View.GONE);
    if (!shouldShowAccept) {
      waitingTip.setText("等待对方接听...");
      end.setText("取消");
    }
    // Missing fields show as empty text via optString; if extra is not JSON, the name and info
    // views keep their layout text.
    try {
      JSONObject json = new JSONObject(extra);
      String name = json.optString("name");
      String hospital = json.optString("hospital");
      TextView nameView = findViewById(R.id.name);
      TextView infoView = findViewById(R.id.info);
      nameView.setText(name);
      infoView.setText(hospital);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void onEnd(View view) {
    stopRingtone();
    VideoCall.endInvite(this.channelId, this.account);
    finish();
  }

  public void onAccept(View view) {
    stopRingtone();
    // Accepts the invite, then opens the chat with the already narrowed extra before finishing
    // this screen.
    AGApplication.the().getAgoraAPI().channelInviteAccept(channelId, account, uid);
    VideoChatViewActivity.goChat(this, channelId, uid, extra);
    finish();
  }
}
