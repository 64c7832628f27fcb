/*
 * Each test builds MainActivity with Robolectric, then reads its Cordova native-to-JS queue by
 * reflection so that results() can pop what the plug-ins answered. exec sends an action the way
 * the bridge would, then drains the main looper, where NativeAgoraAPI delivers every callback.
 * Peer objects log in beside the app as other users and record the callbacks they get, so a test
 * can drive both sides of a call. Screens that the app starts are not run by Robolectric, so
 * open() builds each one from its intent.
 */
package com.talvetro.wound;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.seltavia.VideoCall.VideoCall;
import com.seltavia.nerveapp.Nerve;
import com.talvetro.*;

import io.agora.NativeAgoraAPI;

import java.lang.reflect.Field;
import java.util.*;

import org.apache.cordova.*;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Starts MainActivity as the launcher does and calls its plug-ins as the JS bridge does. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

  /**
   * The invite extra, keyed by account. The assertions expect a screen to show the entry of the
   * other party, for example the nurse2 name after nurse2 accepts.
   */
  private static final String EXTRA = "{\"nurse\":{\"name\":\"李护士\",\"hospital\":\"二院\"},\"nurse2\":{\"name\":\"张护士\"}}";

  private ActivityController<MainActivity> controller;
  private SystemWebView webView;
  private NativeToJsMessageQueue queue;

  /** A second user: another client of the signaling stand-in, noting what it hears. */
  static class Peer extends NativeAgoraAPI.CallBack {
    final NativeAgoraAPI api = new NativeAgoraAPI();
    /**
     * Events in arrival order, such as "accepted doctor". They only appear after idle(), because
     * callbacks are posted to the main looper.
     */
    final List<String> heard = new ArrayList<>();

    Peer(String account) {
      api.callbackSet(this);
      // The token takes the form that login2 checks: 1, the app id, a number, then the 32 hex
      // digits from MD5, so every Peer with a non-empty account logs in.
      api.login2(VideoCall.AGORA_APP_ID, account, "1:" + VideoCall.AGORA_APP_ID + ":1:" + DynamicKey4.MD5(account), 0, "", 5, 1);
    }

    /**
     * The account and the extra are joined with no separator, which is why the expected text reads
     * "received doctor" followed by the JSON.
     */
    @Override public void onInviteReceived(String c, String account, int u, String extra) { heard.add("received " + account + extra); }
    @Override public void onInviteAcceptedByPeer(String c, String account, int u, String e) { heard.add("accepted " + account); }
    @Override public void onInviteRefusedByPeer(String c, String account, int u, String e) { heard.add("refused " + account); }
    @Override public void onInviteFailed(String c, String account, int u, int code, String e) { heard.add("failed " + account); }
    @Override public void onInviteEndByPeer(String c, String account, int u, String e) { heard.add("ended " + account); }
  }

  @Before
  public void start() throws Exception {
    // setup() runs create, start and resume, so the launch URL and the plug-ins are loaded before
    // each test.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    webView = controller.get().findViewById(100);
    Field field = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
    field.setAccessible(true);
    queue = (NativeToJsMessageQueue) field.get(webView.getCordovaWebView());
    // In bridge mode 0 the results stay queued until results() pops them, instead of being sent to
    // the web view.
    queue.setBridgeMode(0); // keeps the results queued for results()
  }

  @After
  public void stop() {
    controller.destroy();
  }

  /** cordova.exec(service, action, args), with the action as callback id. */
  private void exec(String service, String action, Object... args) {
    // The args are sent as a JSON array string. Because the action also serves as the callback id,
    // it names each result in results().
    webView.getCordovaWebView().getPluginManager().exec(service, action, action, new JSONArray(Arrays.asList(args)).toString());
    idle();
  }

  private static void idle() {
    // Runs every task posted to the main looper, which includes any callback the sign-in or invite
    // code has queued.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** What was sent to the web app since the last call, as Cordova encodes it, e.g. "F09 invite n-3". */
  private String results() {
    // Cordova writes each result as S or F, a keep-callback digit and the status, then the
    // callback id and a payload tagged s for a string or n for a number. When nothing is queued,
    // the result is the text "null".
    return String.valueOf(queue.popAndEncode(false));
  }

  private Peer loginWithNurse() {
    exec("VideoCall", "login", "doctor");
    return new Peer("nurse");
  }

  /** Opens the screen that was last started from the given one. */
  private static <T extends Activity> T open(Activity from, Class<T> screen) {
    // Taking the next started intent removes it, so each started screen can be opened only once.
    // The check ensures the app started the expected class.
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    // Robolectric does not run activities that are started, so the screen is built and taken
    // through its lifecycle here.
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  @Test
  public void startLoadsTheLaunchUrlWithBothPlugins() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.talvetro.wound");
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
    PluginManager plugins = webView.getCordovaWebView().getPluginManager();
    assertTrue(plugins.getPlugin("Nerve") instanceof Nerve);
    assertTrue(plugins.getPlugin("VideoCall") instanceof VideoCall);
  }

  @Test
  public void setRootPathLoadsTheUrlSent() {
    exec("Nerve", "setRootPath", "http://host/www/index.html");
    assertEquals("http://host/www/index.html", shadowOf(webView).getLastLoadedUrl());
    // The Nerve plug-in loads the URL and answers OK. reload is not one of its actions, so Cordova
    // answers with an invalid-action failure.
    assertTrue(results().contains("S01 setRootPath sOK"));
    exec("Nerve", "reload");
    assertTrue(results().contains("F07 reload sInvalid action"));
  }

  @Test
  public void loginRingsForIncomingCallsUntilLogout() throws Exception {
    // An empty account is refused at login, and the toast appends the refusal code, 1.
    exec("VideoCall", "login", "");
    assertEquals("声网登录失败" + NativeAgoraAPI.LOGIN_REFUSED, ShadowToast.getTextOfLatestToast());

    Peer nurse = loginWithNurse();
    Field expire = VideoCall.class.getDeclaredField("expireTime");
    expire.setAccessible(true);
    // The plug-in keeps expireTime as a string of epoch seconds, which the test expects to fall
    // within the next hour.
    long left = Long.parseLong((String) expire.get(webView.getCordovaWebView().getPluginManager().getPlugin("VideoCall"))) - System.currentTimeMillis() / 1000;
    assertTrue(left > 0 && left <= 3600);
    nurse.api.channelInviteUser2("c1", "doctor", EXTRA);
    idle();
    VideoChatReceivedActivity ring = open(controller.get(), VideoChatReceivedActivity.class);
    assertEquals("李护士", text(ring, R.id.name));
    assertEquals("二院", text(ring, R.id.info));
    assertEquals(View.VISIBLE, ring.findViewById(R.id.accept).getVisibility());
    // Pressing back while the phone is ringing must not close the ring screen.
    ring.onBackPressed();
    assertFalse(ring.isFinishing());
    ring.findViewById(R.id.accept).performClick();
    idle();
    assertEquals("李护士", text(open(ring, VideoChatViewActivity.class), R.id.name));
    assertTrue(ring.isFinishing());

    // The second call is refused and the third goes to a logged-out doctor, so the nurse hears
    // accepted, then refused, then failed.
    nurse.api.channelInviteUser2("c2", "doctor", EXTRA);
    idle();
    ring = open(controller.get(), VideoChatReceivedActivity.class);
    ring.findViewById(R.id.end).performClick();
    idle();
    assertTrue(ring.isFinishing());
    exec("VideoCall", "logout");
    nurse.api.channelInviteUser2("c3", "doctor", EXTRA);
    idle();
    assertEquals("[accepted doctor, refused doctor, failed doctor]", nurse.heard.toString());
  }

  @Test
  public void inviteWaitsForThePeerUntilEnded() {
    Peer nurse = loginWithNurse();
    exec("VideoCall", "invite", "c4", "nurse", EXTRA);
    // The doctor's own invite opens the same screen in waiting mode: the accept button is gone and
    // the end button reads as cancel.
    VideoChatReceivedActivity waiting = open(controller.get(), VideoChatReceivedActivity.class);
    assertEquals(View.GONE, waiting.findViewById(R.id.accept).getVisibility());
    assertEquals("等待对方接听...", text(waiting, R.id.waitingTip));
    assertEquals("取消", text(waiting, R.id.end));
    assertEquals("李护士", text(waiting, R.id.name));
    // The invite key is "c4 doctor nurse", so ending it tells the nurse "ended", not "refused".
    // The plug-in answers the end call with a failure carrying -4.
    exec("VideoCall", "end", "c4", "nurse");
    assertTrue(results().contains("F09 end n-4"));
    assertEquals("[received doctor" + EXTRA + ", ended doctor]", nurse.heard.toString());

    // An invitee who is not logged in fails the invite at once, with -1.
    exec("VideoCall", "invite", "c4", "nobody", EXTRA);
    assertTrue(results().contains("F09 invite n-1"));
  }

  @Test
  public void peerDeclinesHangsUpOrSendsNoJson() {
    Peer nurse = loginWithNurse();
    exec("VideoCall", "invite", "c5", "nurse", EXTRA);
    VideoChatReceivedActivity waiting = open(controller.get(), VideoChatReceivedActivity.class);
    // The nurse ends an invite she has not answered, which counts as a refusal: the invite
    // callback fails with -3 and the waiting screen closes.
    nurse.api.channelInviteEnd("c5", "doctor", 0);
    idle();
    assertTrue(results().contains("F09 invite n-3"));
    assertEquals("用户nurse已拒绝", ShadowToast.getTextOfLatestToast());
    assertTrue(waiting.isFinishing());

    exec("VideoCall", "invite", "c6", "nurse", EXTRA);
    nurse.api.channelInviteAccept("c6", "doctor", 0);
    idle();
    VideoChatViewActivity chat = open(controller.get(), VideoChatViewActivity.class);
    // Ending after accepting reaches the doctor as a hang-up: -2, a toast, and the chat screen
    // closes.
    nurse.api.channelInviteEnd("c6", "doctor", 0);
    idle();
    assertTrue(results().contains("F09 invite n-2"));
    assertEquals("对方已挂断", ShadowToast.getTextOfLatestToast());
    assertTrue(chat.isFinishing());

    // A non-JSON extra is only reported when the invite is accepted, through a toast.
    exec("VideoCall", "invite", "c7", "nurse", "no json");
    nurse.api.channelInviteAccept("c7", "doctor", 0);
    idle();
    assertEquals("extra信息不是json格式", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void acceptOpensTheChatWhoseHangUpAnswersTheInvite() {
    Peer nurse = loginWithNurse();
    exec("VideoCall", "invite", "c8", "nurse", EXTRA);
    nurse.api.channelInviteAccept("c8", "doctor", 0);
    idle();
    VideoChatViewActivity chat = open(controller.get(), VideoChatViewActivity.class);
    assertEquals("二院", text(chat, R.id.info));
    // The click runs onHangUp at once, which answers the invite's registered callback with OK, so
    // no idle() is needed.
    chat.findViewById(R.id.hangUp).performClick();
    assertTrue(results().contains("S01 invite sOK"));
    assertTrue(chat.isFinishing());
  }

  @Test
  public void acceptEndsTheOtherInvitees() {
    Peer nurse = loginWithNurse();
    Peer nurse2 = new Peer("nurse2");
    exec("VideoCall", "invite", "c9", "nurse", EXTRA);
    exec("VideoCall", "invite", "c9", "nurse2", EXTRA);
    // Once nurse2 accepts, the app ends the other invite in the same channel, so the first nurse
    // hears "ended doctor".
    nurse2.api.channelInviteAccept("c9", "doctor", 0);
    idle();
    assertTrue(nurse.heard.contains("ended doctor"));
    assertEquals("张护士", text(open(controller.get(), VideoChatViewActivity.class), R.id.name));
  }
}
