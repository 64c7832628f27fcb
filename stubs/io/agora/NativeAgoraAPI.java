/*
 * Stand-in for the vendor's call-signaling SDK, which no registry serves and whose servers can't be
 * reached here. It plays the signaling server for clients in one process: each client is
 * `new NativeAgoraAPI()`, clients find each other by account, and every callback arrives on the main
 * looper after the call returns. Only the members that the app calls.
 */
package io.agora;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.*;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public class NativeAgoraAPI {

  public static final int LOGIN_REFUSED = 1;
  public static final int PEER_OFFLINE = 2;

  private static final Map<String, NativeAgoraAPI> ONLINE = new HashMap<>();
  private static final Set<String> PENDING = new HashSet<>();

  private CallBack callback;
  private String account;

  public static class CallBack {
    public void onLoginSuccess(int uid, int fd) {}
    public void onLoginFailed(int ecode) {}
    public void onInviteReceived(String channelID, String account, int uid, String extra) {}
    public void onInviteAcceptedByPeer(String channelID, String account, int uid, String extra) {}
    public void onInviteRefusedByPeer(String channelID, String account, int uid, String extra) {}
    public void onInviteFailed(String channelID, String account, int uid, int code, String extra) {}
    public void onInviteEndByPeer(String channelID, String account, int uid, String extra) {}
    public void onInviteEndByMyself(String channelID, String account, int uid) {}
  }

  public void callbackSet(CallBack callback) {
    this.callback = callback;
  }

  public void login2(String appId, String account, String token, int uid, String deviceID, int retryTimeInS, int retryCount) {
    if (TextUtils.isEmpty(account) || !token.matches("1:" + Pattern.quote(appId) + ":\\d+:[0-9a-fA-F]{32}")) {
      post(this, cb -> cb.onLoginFailed(LOGIN_REFUSED));
      return;
    }
    this.account = account;
    ONLINE.put(account, this);
    post(this, cb -> cb.onLoginSuccess(uid, 0));
  }

  public void logout() {
    ONLINE.remove(account, this);
  }

  public void channelInviteUser2(String channel, String peer, String extra) {
    NativeAgoraAPI to = ONLINE.get(peer);
    if (to == null) {
      post(this, cb -> cb.onInviteFailed(channel, peer, 0, PEER_OFFLINE, extra));
      return;
    }
    PENDING.add(invite(channel, account, peer));
    post(to, cb -> cb.onInviteReceived(channel, account, 0, extra));
  }

  public void channelInviteAccept(String channel, String inviter, int uid) {
    PENDING.remove(invite(channel, inviter, account));
    post(ONLINE.get(inviter), cb -> cb.onInviteAcceptedByPeer(channel, account, uid, ""));
  }

  public void channelInviteEnd(String channel, String peer, int uid) {
    post(this, cb -> cb.onInviteEndByMyself(channel, peer, uid));
    NativeAgoraAPI to = ONLINE.get(peer);
    if (PENDING.remove(invite(channel, peer, account))) {
      post(to, cb -> cb.onInviteRefusedByPeer(channel, account, uid, ""));
    } else {
      PENDING.remove(invite(channel, account, peer));
      post(to, cb -> cb.onInviteEndByPeer(channel, account, uid, ""));
    }
  }

  private static String invite(String channel, String inviter, String invitee) {
    return channel + " " + inviter + " " + invitee;
  }

  private static void post(NativeAgoraAPI to, Consumer<CallBack> event) {
    if (to != null) {
      new Handler(Looper.getMainLooper()).post(() -> {
        if (to.callback != null) {
          event.accept(to.callback);
        }
      });
    }
  }
}
