import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.SignInScreen;
import com.netease.crashhunter.CrashCollector;
import com.netease.crashhunter.CrashHunter4U3D;
import com.netease.ntunisdk.SdkGoogle;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.weltabex.util.Common;
import com.weltabex.util.LocationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;

/**
 * The host's part: what the game engine, the channel framework and Android do to start the
 * plug-ins, under Robolectric. Run with
 * mvn -B test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private Activity game;

    @Test
    public void run() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        crashReporting();
        deviceUtilities();
        playGames();
    }

    private void crashReporting() throws Exception {
        try (CrashCollector collector = new CrashCollector()) {
            CrashHunter4U3D.setUrl(collector.url());
            CrashHunter4U3D.setProjectInfo("demo", "key1");
            CrashHunter4U3D.setVersion("1.0", "7");
            CrashHunter4U3D.start(game, (t, e) -> System.out.println("crash callback: " + e));
            System.out.println("postScriptDump: " + CrashHunter4U3D.postScriptDump("main", "script error at line 3"));
            collector.next(10000);
        }
    }

    private void deviceUtilities() {
        System.out.println("joinQQGroup: " + Common.joinQQGroup(game, "abc"));
        System.out.println("getFreeDiskSpace: " + Common.getFreeDiskSpace());
        System.out.println("brand/manufacturer: " + Common.getDeviceBrand() + "/" + Common.getDeviceManufacture());
        System.out.println("getNotchSize: " + Arrays.toString(Common.getNotchSize(game)));
        System.out.println("GetMemory: " + Common.GetMemory(game));
        ShadowLocationManager locations = shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.6);
        fix.setTime(System.currentTimeMillis());
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        System.out.println("isLocationEnabled: " + LocationUtils.isLocationEnabled(game));
        System.out.println("register: " + LocationUtils.register(game, 1000, 1, new LocationUtils.OnLocationChangeListener() {
            public void getLastKnownLocation(Location l) { System.out.println("last known location: " + l); }
            public void onLocationChanged(Location l) { System.out.println("location changed: " + l); }
            public void onStatusChanged(String p, int s, Bundle e) { System.out.println("status: " + p + " " + s); }
        }));
        Location moved = new Location(fix);
        moved.setLatitude(48.2);
        locations.simulateLocation(moved);
        shadowOf(getMainLooper()).idle();
        LocationUtils.unregister();
    }

    private void playGames() throws Exception {
        SdkBase google = SdkMgr.init(game, SdkGoogle.class);
        google.init(code -> System.out.println("finishInit: " + code));
        google.login();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        System.out.println("sign-in screen, request " + screen.requestCode);
        google.sdkOnActivityResult(screen.requestCode, Activity.RESULT_OK,
                SignInScreen.signIn(game, screen.intent, "1001", "Ann", "ann@example.org"));
        System.out.println("getLoginUid: " + google.getLoginUid() + ", name " + google.getPropStr("USR_NAME"));
        google.updateRank("lb1", 420.5);
        for (int i = 0; i < 200 && !SdkMgr.getResults().contains("updateRankFinished(true)"); i++) {
            Thread.sleep(5);
        }
        google.displayLeaderboard("lb1");
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult board = shadowOf(game).getNextStartedActivityForResult();
        System.out.println("leaderboard screen " + board.intent.getStringExtra("leaderboardId")
                + ", score " + board.intent.getLongExtra("score:lb1", -1));
        System.out.println("framework results: " + SdkMgr.getResults());
    }
}
