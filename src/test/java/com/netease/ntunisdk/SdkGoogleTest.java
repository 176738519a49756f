/*
 * Robolectric tests of SdkGoogle driven through SdkMgr. start() builds an activity and the SDK.
 * next() idles the SDK's worker and the main looper, then returns the activity the SDK started for
 * a result, and answer() feeds that request a successful sign-in. Results reported through SdkMgr
 * are read back as strings to check the login, logout, leaderboard, achievement and order flows,
 * including updates held until sign-in and failed connections. Private fields are reached by
 * reflection to get the worker looper, the API client and the retry timestamp.
 */
package com.netease.ntunisdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.SignInScreen;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkGoogleTest {
    /**
     * Collects the codes SdkGoogle passes to the init callback.
     */
    private final List<Integer> inits = new ArrayList<>();
    private Activity act;
    private SdkGoogle g;

    /**
     * A second channel registered beside SdkGoogle so checkOrder has somewhere to delegate; it
     * marks the order with status 2 and reports it done.
     */
    public static class PayChannel extends SdkBase {
        public PayChannel(Context ctx) {
            super(ctx);
        }

        @Override public String getChannel() { return "pay"; }

        @Override public String getSDKVersion() { return "1"; }

        @Override public void checkOrder(OrderInfo o) {
            o.setOrderStatus(2);
            checkOrderDone(o);
        }
    }

    @SafeVarargs
    private void start(boolean init, Class<? extends SdkBase>... others) throws Exception {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // The extra classes become other channels that SdkMgr creates alongside SdkGoogle.
        g = (SdkGoogle) SdkMgr.init(act, SdkGoogle.class, others);
        if (init) {
            g.init(inits::add);
        }
    }

    private Field field(String name) throws Exception {
        Field f = SdkGoogle.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private Looper worker() throws Exception {
        return ((Handler) field("mWorker").get(g)).getLooper();
    }

    private IntentForResult next() throws Exception {
        // Work hops between the worker and the main looper, so both are idled three times to let
        // every handoff finish before looking for a started activity.
        for (int i = 0; i < 3; i++) {
            shadowOf(worker()).idle();
            shadowOf(getMainLooper()).idle();
        }
        // Null when nothing was started, which the tests use to prove that a step needed no
        // sign-in screen.
        return shadowOf(act).getNextStartedActivityForResult();
    }

    private void answer(IntentForResult r) {
        // Answers with the request code the SDK used, so the result is matched to whichever
        // request is waiting.
        g.sdkOnActivityResult(r.requestCode, Activity.RESULT_OK,
                SignInScreen.signIn(act, r.intent, "1001", "Ann", "ann@example.org"));
    }

    private void signIn() throws Exception {
        g.login();
        answer(next());
    }

    private List<String> results() {
        return SdkMgr.getResults();
    }

    @Test
    public void initFeaturesAndChannelInfo() throws Exception {
        start(true);
        assertEquals(Arrays.asList(0), inits);
        for (String f : new String[]{"LOGOUT", "GOOGLEGAMESERVICE", "RANK", "ACHIEVEMENT"}) {
            assertTrue(f, g.hasFeature("FEATURE_HAS_" + f));
        }
        assertNull(ShadowToast.getLatestToast());
        assertEquals("google", g.getChannel());
        assertEquals("15.0.1", g.getSDKVersion());
        assertEquals("15.0.1", g.getUniSDKVersion());
        g.updateEvent("e1", 2);
        g.displayQuests(new int[]{1});
        assertEquals(Arrays.asList("onQuestCompleted()"), results());
    }

    @Test
    public void loginScreenThenSilentThenLogout() throws Exception {
        start(true);
        g.login();
        IntentForResult r = next();
        assertEquals(9001, r.requestCode);
        assertTrue(results().isEmpty());
        answer(r);
        assertEquals("1001", g.getLoginUid());
        assertEquals("1001", g.getPropStr("USER_ID"));
        assertEquals("Ann", g.getPropStr("USR_NAME"));
        assertEquals("ann@example.org", g.getPropStr("UEMAIL"));
        assertNull(g.getLoginSession());
        g.login();
        // A second login while signed in starts no screen, yet still reports loginDone(0).
        assertNull(next());
        assertEquals(Arrays.asList("loginDone(0)", "loginDone(0)"), results());
        g.logout();
        // Logout clears the uid to an empty string and sets the session to not_login, so the next
        // login shows the screen again.
        assertEquals("", g.getLoginUid());
        assertEquals("not_login", g.getLoginSession());
        assertEquals("logoutDone(0)", results().get(2));
        g.login();
        assertEquals(9001, next().requestCode);
    }

    @Test
    public void loginFailures() throws Exception {
        start(false);
        g.login();
        // Login before init fails at once with code 6.
        assertEquals(Arrays.asList("loginDone(6)"), results());
        g.init(inits::add);
        g.login();
        g.sdkOnActivityResult(next().requestCode, Activity.RESULT_CANCELED, SignInScreen.cancel());
        // A cancelled sign-in reports 10 and resets the uid and session as logout does.
        assertEquals("loginDone(10)", results().get(1));
        assertEquals("not_login", g.getLoginSession());
        assertEquals("", g.getLoginUid());
    }

    /**
     * Opens the leaderboard and returns its intent so callers can read the score extras it
     * carries.
     */
    private Intent leaderboard() throws Exception {
        g.displayLeaderboard("lb1");
        IntentForResult r = next();
        assertEquals(9002, r.requestCode);
        assertEquals(Games.ACTION_LEADERBOARD, r.intent.getAction());
        assertEquals("lb1", r.intent.getStringExtra("leaderboardId"));
        return r.intent;
    }

    @Test
    public void updateRankParkedUntilSignInThenDirect() throws Exception {
        start(true);
        g.updateRank("lb1", 99.9);
        IntentForResult r = next();
        // Updating before sign-in starts the sign-in screen under its own code, 9003, and holds
        // the update until the answer.
        assertEquals(9003, r.requestCode);
        assertTrue(results().isEmpty());
        answer(r);
        assertEquals(Arrays.asList("updateRankFinished(true)"), results());
        // The score is cut to a long: 99.9 becomes 99, and later 150.5 becomes 150.
        assertEquals(99L, leaderboard().getLongExtra("score:lb1", 0));
        g.updateRank("lb1", 150.5);
        // Once signed in, the update goes straight through with no screen.
        assertNull(next());
        assertEquals("updateRankFinished(true)", results().get(1));
        assertEquals(150L, leaderboard().getLongExtra("score:lb1", 0));
    }

    /** The update reaches the worker, finds no connection and is queued; the connect then fails. */
    private void failConnectFor(Runnable update, PendingIntent resolution) throws Exception {
        GoogleApiClient client = (GoogleApiClient) field("mGoogleApiClient").get(g);
        client.disconnect();
        update.run();
        shadowOf(worker()).idle();
        // Disconnecting again after the worker ran means the failure arrives with no connection in
        // place.
        client.disconnect();
        g.onConnectionFailed(new ConnectionResult(4, resolution));
    }

    @Test
    public void updatesFailWhenSignInIsCancelledOrTheConnectionFails() throws Exception {
        start(true);
        g.updateRank("lb1", 5);
        g.sdkOnActivityResult(next().requestCode, Activity.RESULT_CANCELED, SignInScreen.cancel());
        assertEquals(Arrays.asList("updateRankFinished(false)"), results());
        // With no resolution, the failed connect fails the queued achievement update.
        failConnectFor(() -> g.updateAchievement("a1", 1), null);
        assertEquals("updateAchievementFinished(false)", results().get(1));
        // With a resolution, the SDK starts its intent sender under 9003. An OK result for it
        // leads to a new sign-in screen, whose answer completes the queued rank update.
        failConnectFor(() -> g.updateRank("lb1", 7), PendingIntent.getActivity(act, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE));
        assertEquals(9003, shadowOf(act).getLastIntentSenderRequest().requestCode);
        g.sdkOnActivityResult(9003, Activity.RESULT_OK, null);
        answer(next());
        assertEquals(Arrays.asList("updateRankFinished(false)", "updateAchievementFinished(false)",
                "updateRankFinished(true)"), results());
    }

    @Test
    public void displayLeaderboardRetriesOnceOnQuickReconnectResult() throws Exception {
        start(true);
        signIn();
        leaderboard();
        // A 10001 result on the leaderboard request right after it opened makes the SDK open it
        // again.
        g.sdkOnActivityResult(9002, 10001, null);
        assertEquals("lb1", next().intent.getStringExtra("leaderboardId"));
        // Moving preExeTime 1300 ms into the past puts the next 10001 outside the retry window, so
        // nothing is reopened.
        field("preExeTime").setLong(g, System.currentTimeMillis() - 1300);
        g.sdkOnActivityResult(9002, 10001, null);
        assertNull(next());
    }

    @Test
    public void updateAndDisplayAchievements() throws Exception {
        start(true);
        signIn();
        g.updateAchievement("a1", 3);
        g.updateAchievement("a1", 3);
        // Two increments of 3 sum to 6 steps for a1, and 0 for a2 unlocks it; none of these needs
        // a screen.
        g.updateAchievement("a2", 0);
        assertNull(next());
        // Index 0 holds the loginDone from signIn(), so the three updates sit at 1 to 3.
        assertEquals(Arrays.asList("updateAchievementFinished(true)", "updateAchievementFinished(true)",
                "updateAchievementFinished(true)"), results().subList(1, 4));
        g.displayAchievement();
        IntentForResult r = next();
        assertEquals(9005, r.requestCode);
        assertEquals(Games.ACTION_ACHIEVEMENTS, r.intent.getAction());
        assertEquals(6, r.intent.getIntExtra("steps:a1", 0));
        assertTrue(r.intent.getBooleanExtra("unlocked:a2", false));
        assertTrue(!r.intent.hasExtra("unlocked:a1"));
    }

    @Test
    public void checkOrderWithoutAndWithOtherChannel() throws Exception {
        start(true);
        OrderInfo o = new OrderInfo();
        g.checkOrder(o);
        // With no other channel to delegate to, the order fails with status 3 and a reason naming
        // sdkInstMap.
        assertEquals(3, o.getOrderStatus());
        assertTrue(o.getOrderErrReason().contains("sdkInstMap"));
        start(true, PayChannel.class);
        o = new OrderInfo();
        // Starting again with PayChannel lets checkOrder hand the order to it.
        g.checkOrder(o);
        assertEquals(2, o.getOrderStatus());
        assertEquals(Arrays.asList("checkOrderDone(2)"), results());
    }
}
