/*
 * Bridges Cordova actions to the Agora signaling API for video invitations. The "login" action
 * builds an expiring MD5-signed token, logs in, and installs one callback set that reports results
 * back to JavaScript. "invite" sends a channel invitation, records the invited peer and opens the
 * outgoing-call screen. The installed callbacks report invite outcomes through the most recent
 * CallbackContext as negative codes. When a peer accepts, they end the invites to the other
 * recorded peers and open the chat screen. Invite results reach JavaScript only after "login" has
 * run, because that is where the callback set is registered.
 */
package com.seltavia.VideoCall;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.talvetro.DynamicKey4;
import com.talvetro.VideoChatReceivedActivity;
import com.talvetro.VideoChatViewActivity;
import com.talvetro.wound.AGApplication;
import com.talvetro.wound.MainActivity;

import io.agora.NativeAgoraAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoCall extends CordovaPlugin {

  private static final String TAG = "VideoCall";

  /**
   * Negative codes passed to callback.error so the JavaScript side can tell apart a failed,
   * refused, peer-ended or self-cancelled invite.
   */
  private static final int INVITE_END_BY_PEER = -2;
  private static final int INVITE_FAILED = -1;
  private static final int INVITE_REFUSED = -3;
  private static final int INVITE_CANCELED = -4;
  /**
   * Read once when the plugin is constructed; if MainActivity.context is still null then, every
   * execute call only logs and returns false.
   */
  private Activity context = MainActivity.context;

  public static final String AGORA_APP_ID = "YOUR_AGORA_APP_ID";

  public static final String AGORA_CERTIFICATE = "YOUR_AGORA_APP_CERTIFICATE";

  /**
   * Holds the CallbackContext of the latest execute call, whatever the action, and every event in
   * the registered callback set reports to this one, so a later "end" or "login" becomes the
   * target of results for an earlier invite.
   */
  private CallbackContext callback;


  /**
   * Keyed by "channel peer", so inviting the same peer to the same channel twice keeps one entry;
   * the values are the peer accounts that are ended when someone else accepts.
   */
  private HashMap<String, String> invites = new HashMap<>();

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    // Stays false only when context is null; an unknown action returns false before reaching the
    // assignment below.
    boolean isSuccess = false;
    if (this.context == null) {
      Log.e(TAG, "context is null");
    } else {

      callback = callbackContext;
      Log.d(TAG, "execute: " + action + " " + args.toString() + "callback：" + callbackContext);
      if (action.equals("invite")) {
        String channelName = args.getString(0);
        String peerAccount = args.getString(1);
        // Kept in the field ex so onInviteAcceptedByPeer can fall back to the caller's own extra
        // when the peer sends an empty one.
        ex = args.getString(2);

        AGApplication.the().getAgoraAPI().channelInviteUser2(channelName, peerAccount, ex);
        addInviteRecord(channelName, peerAccount);
        VideoChatViewActivity.registerCallback(callbackContext);
        // Passing false makes the screen show "waiting" with a cancel button and no accept button
        // or ringtone.
        VideoChatReceivedActivity.go(this.context, channelName, peerAccount, ex, false);
      } else if (action.equals("end")) {
        String channel = args.getString(0);
        String account = args.getString(1);

        endInvite(channel, account);

      } else if (action.equals("login")) {
        login(args.getString(0));
      } else if (action.equals("logout")) {
        logout();
      } else {
        Log.e(TAG, "execute: invalid Action");
        return false;
      }
      // True means the action was dispatched, not that Agora succeeded; outcomes arrive later
      // through the registered callbacks.
      isSuccess = true;
    }


    return isSuccess;
  }

  /**
   * 添加邀请记录
   * @param channel
   * @param peerAccount
   */
  private void addInviteRecord(String channel, String peerAccount) {
    Log.d(TAG, "addInvite: " + channel + " " + peerAccount);
    invites.put(channel + " " + peerAccount, peerAccount);
  }

  /**
   * 挂断
   *
   * @param channel
   * @param account
   */
  public static void endInvite(String channel, String account) {
    Log.d(TAG, "endInvite: "+ channel + " " + account);
    // Static so the call screen can cancel an invite without a plugin instance.
    AGApplication.the().getAgoraAPI().channelInviteEnd(channel, account, 0);
  }


  private String account;
  private String expireTime;
  private String ex;

  public void login(String account) {
    // Order matters: account and expireTime must be set before generateToken, because
    // generateSignature reads both fields.
    this.account = account;
    expireTime = generateTimeStamp();
      AGApplication.the().getAgoraAPI()
              .login2(AGORA_APP_ID, account, generateToken(), 0, "", 5, 1);
      registerCallback();
  }

  private String generateTimeStamp() {
    // Expiry is Unix seconds plus 3600; at 1000000000 s this yields "1000003600".
    return String.valueOf(System.currentTimeMillis() / 1000 + 3600);
  }

  private String generateToken() {
      // Token layout is "1:<app id>:<expiry>:<signature>", reusing the same expireTime that was
      // hashed into the signature.
      return "1:" + AGORA_APP_ID + ":" + expireTime + ":" + generateSignature();
  }

  private String generateSignature() {
    Log.d(TAG, "generateSignature: " + account + ", " + expireTime);
    // The hash input is account, app id, certificate and expiry concatenated in exactly this order
    // without separators; any change of order gives a different digest.
    String signature = account +  AGORA_APP_ID + AGORA_CERTIFICATE + expireTime;
    return DynamicKey4.MD5(signature);
  }

  // 初始化回调
  private void registerCallback() {
    // Runs on every login, so each login installs a fresh anonymous handler bound to this plugin's
    // callback and invites fields.
    AGApplication.the().getAgoraAPI().callbackSet(new NativeAgoraAPI.CallBack() {
      @Override
      public void onLoginFailed(final int ecode) {
        super.onLoginFailed(ecode);
        Log.d(TAG, "onLoginFailed: " + ecode);
        show("声网登录失败" + ecode);
        if (callback != null) {
          callback.error(ecode);
        }
      }

      @Override
      public void onLoginSuccess(int uid, int fd) {
        super.onLoginSuccess(uid, fd);
        Log.d(TAG, "onLoginSuccess: ");
        if (callback != null) {
          callback.success();
        }
      }

      @Override
      public void onInviteFailed(String channelID, String account, int uid, int code, String extra) {
        super.onInviteFailed(channelID, account, uid, code, extra);
          Log.d(TAG, "onInviteFailed: " + code + extra);
        if (callback != null) {
          callback.error(INVITE_FAILED);
        }
      }

      @Override
      public void onInviteRefusedByPeer(String channelID, String account, int uid, String extra) {
        super.onInviteRefusedByPeer(channelID, account, uid, extra);
        if (callback != null) {
          callback.error(INVITE_REFUSED);
        }
        Log.d(TAG, "onInviteRefusedByPeer: ");
        show(String.format("用户%s已拒绝", account));
        VideoChatViewActivity.close();
        VideoChatReceivedActivity.close();
      }

      @Override
      public void onInviteEndByPeer(String channelID, String account, int uid, String extra) {
        super.onInviteEndByPeer(channelID, account, uid, extra);
        show("对方已挂断");
        if (callback != null) {
          callback.error(INVITE_END_BY_PEER);
        }
        VideoChatReceivedActivity.close();
        VideoChatViewActivity.close();
      }

      @Override
      public void onInviteAcceptedByPeer(String channelID, String account, int uid, String extra) {
        super.onInviteAcceptedByPeer(channelID, account, uid, extra);
        // Snapshot of the recorded peers, so every pending invite can be walked before the map is
        // cleared.
        List<String> list = new ArrayList<>(invites.values());
        Log.d(TAG, "onInviteAcceptedByPeer: " + list.toString() + account +  "----"+ extra + "----" + ex);
        for (int i = 0; i < list.size(); i++) {
          // Every recorded peer other than the one who accepted gets its invite ended on the
          // accepted channel.
          if (!list.get(i).equals(account)) {
            endInvite(channelID, list.get(i));
          }
        }
        invites.clear();
        try {
          // Expects a JSON object keyed by account; if the key is missing or the text is not JSON,
          // a JSONException shows a toast and the chat screen is not opened.
          JSONObject json = new JSONObject(TextUtils.isEmpty(extra) ? ex : extra);
          VideoChatReceivedActivity.close();
          VideoChatViewActivity.goChat(context, channelID, uid, json.getJSONObject(account).toString());

        } catch (JSONException e) {
          show("extra信息不是json格式");
          e.printStackTrace();
        }
      }

      @Override
      public void onInviteEndByMyself(String channelID, String account, int uid) {
        super.onInviteEndByMyself(channelID, account, uid);
        if (callback != null) {
          Log.d(TAG, "onInviteEndByMyself: callback");
          callback.error(INVITE_CANCELED);
        }
      }

      @Override
      public void onInviteReceived(String channelID, String account, int uid, String extra) {
        super.onInviteReceived(channelID, account, uid, extra);
        Log.d(TAG, "onInviteReceived: channel:" + channelID + " account:" + account + " uid:" + uid
                + " extra:" + extra);
        VideoChatReceivedActivity.go(context, channelID, account, extra, true);
      }
    });
  }

  /**
   * Toasts must be made on the UI thread, so the text is posted through runOnUiThread; the log
   * text is the same for every caller.
   */
  private void show(final String text) {
    context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "run: onInviteEndByPeer");
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
      }
    });
  }

  private void logout() {
    AGApplication.the().getAgoraAPI().logout();
  }
}
