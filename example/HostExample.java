/*
 * Drives the libraries from the host's side in one Robolectric test. run builds a resumed Activity
 * and takes the Application, then goes through crash reporting, the device and location utilities,
 * the SdkGoogle login and leaderboard flow, and the USB, BLE and SPP gamepad paths, in that fixed
 * order. The shared heard list collects listener method names and broadcast actions, and waitFor
 * polls it while idling the main looper. registerReceiver has to run before sppGamepad, because
 * the SPP callbacks only reach heard through the receiver it registers. usbGamepad detaches its
 * device before bleGamepad runs, so the BLE path finds no USB gamepad.
 */
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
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
import com.xj.gamesir.sdk.FoundDevice;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.GamesirService;
import com.xj.gamesir.sdk.bluetooth.OnBluetoothListener;
import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;
import com.xj.gamesir.sdk.receiver.BluetoothBroadcastReceiver;
import com.xj.gamesir.sdk.usb.ShadowGamesirX2;
import com.xj.gamesir.sdk.usb.USBDeviceService;
import com.xj.gamesir.sdk.usb.USBInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import host.BleGamepad;
import host.ShadowProcessMemory;
import host.ShadowUsbDeviceId;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part: what the game engine, the channel framework and Android do to start the
 * plug-ins, under Robolectric. Run with
 * mvn -B test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGamesirX2.class, ShadowUsbDeviceId.class, ShadowProcessMemory.class})
public class HostExample {
    // The host Activity handed to every SDK call, created once in run.
    private Activity game;
    private Application app;
    // Copy-on-write, so waitFor's contains never throws ConcurrentModificationException while a
    // callback appends to the list.
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        // setup() takes the Activity through create, start and resume, so it is a running, visible
        // host when the SDKs get it.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        crashReporting();
        deviceUtilities();
        playGames();
        registerReceiver();
        usbGamepad();
        bleGamepad();
        sppGamepad();
    }

    // The url, project info and version are all set before start, and the script dump is posted
    // afterwards. try-with-resources closes the collector once next returns.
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

    // Prints the Common device queries, then drives LocationUtils against the shadow
    // LocationManager. GPS is enabled and given a last known fix before register is called, so
    // that fix is already in place when register runs.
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
        // Copied from fix, so the provider and time carry over and only the latitude changes,
        // moving 0.1 degree from 48.1 to 48.2.
        Location moved = new Location(fix);
        moved.setLatitude(48.2);
        locations.simulateLocation(moved);
        // Idles the main looper so that the simulated update reaches the listener before
        // unregister removes it.
        shadowOf(getMainLooper()).idle();
        LocationUtils.unregister();
    }

    // Runs the SdkGoogle flow through SdkMgr. After init and login, the started sign-in Activity
    // is answered with the result Intent from SignInScreen.signIn for a test account, which makes
    // the uid and name readable. A rank update is then polled for in SdkMgr.getResults, and the
    // extras of the leaderboard screen's Intent are printed.
    private void playGames() throws Exception {
        SdkBase google = SdkMgr.init(game, SdkGoogle.class);
        google.init(code -> System.out.println("finishInit: " + code));
        google.login();
        // Idled so that anything login posted to the main thread has run before the started
        // Activity is read.
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        System.out.println("sign-in screen, request " + screen.requestCode);
        // The request code goes back unchanged, as the system would return it, so
        // sdkOnActivityResult can match it to its sign-in request.
        google.sdkOnActivityResult(screen.requestCode, Activity.RESULT_OK,
                SignInScreen.signIn(game, screen.intent, "1001", "Ann", "ann@example.org"));
        System.out.println("getLoginUid: " + google.getLoginUid() + ", name " + google.getPropStr("USR_NAME"));
        google.updateRank("lb1", 420.5);
        // Polls up to 200 times with 5 ms sleeps, about one second in all. The loop stops early
        // once the result appears and does not fail if it never does.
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

    /** The game registers the SDK's receiver with a listener that prints each callback. */
    private void registerReceiver() {
        // One dynamic proxy implements every OnBluetoothListener method. Each call records the
        // method name in heard, prints the device name when there are arguments, and returns null,
        // which fits because all the methods are void.
        OnBluetoothListener listener = (OnBluetoothListener) Proxy.newProxyInstance(OnBluetoothListener.class.getClassLoader(),
                new Class<?>[]{OnBluetoothListener.class}, (p, m, a) -> {
                    heard.add(m.getName());
                    System.out.println("OnBluetoothListener." + m.getName() + (a == null ? "" : " " + ((BluetoothDevice) a[0]).getName()));
                    return null;
                });
        // The filter takes only the two actions that GamesirBTConnector broadcasts.
        IntentFilter filter = new IntentFilter("ACTION_SPP_CONNECTED");
        filter.addAction("ACTION_SPP_DISCONNECTED");
        // Not exported, so only broadcasts from within this app, such as the connector's
        // sendBroadcast, reach the receiver.
        app.registerReceiver(new BluetoothBroadcastReceiver(listener), filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** The system's part of bindService: the service's binder for the SDK's bind Intent. */
    private void registerBinder(Class<?> service, android.os.IBinder binder) {
        // Robolectric hands the binder to a bindService call whose Intent matches this one; any
        // other Intent gets no binder.
        Intent bind = new Intent(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, service), binder);
    }

    // Attaches a USB gamepad, supplies USBDeviceService's binder and listens for the three USB
    // actions. It then waits for the connect, pushes one input report, waits for the key
    // broadcast, disconnects and waits for that too. Finally it detaches the device.
    private void usbGamepad() throws Exception {
        UsbDevice x2 = ShadowGamesirX2.attach(app, ShadowGamesirX2.gamepad("X2-0001"), true);
        // setupService creates the service, and onBind(null) returns the binder that
        // registerBinder hands to the SDK's later bindService.
        registerBinder(USBDeviceService.class, Robolectric.setupService(USBDeviceService.class).onBind(null));
        IntentFilter filter = new IntentFilter("ACTION_USB_GCM_CONNECT_SUCCESS");
        filter.addAction("KEY_CODE_FROM_SERVICE_SDK");
        filter.addAction("ACTION_USB_GCM_DISCONNECTED");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent in) {
                heard.add(in.getAction());
                // copyOf to length 17 truncates a longer array or pads a shorter one with zeros,
                // so the line always shows exactly 17 button values.
                System.out.println(in.getAction() + ": " + (in.hasExtra("KEY_CODE")
                        ? "buttons " + Arrays.toString(Arrays.copyOf(in.getIntArrayExtra("KEY_CODE"), 17))
                        + " axes " + Arrays.toString(in.getFloatArrayExtra("KEY_3D"))
                        : in.getStringExtra("DEVICE_NAME")));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // USB first: the SDK binds its service, opens the gamepad and runs the handshake.
        BluetoothInstance.getInstance().autoConnectToBLE(game);
        waitFor("ACTION_USB_GCM_CONNECT_SUCCESS");
        // copyOf pads the 12 given bytes with zeros to a 29-byte report.
        ShadowGamesirX2.report(Arrays.copyOf(new byte[]{0x43, 0x25, 0, (byte) 255, 0, (byte) 128, (byte) 192,
                (byte) 255, (byte) 192, (byte) 0x81, 0x10, 0x03}, 29));
        waitFor("KEY_CODE_FROM_SERVICE_SDK");
        USBInstance.getInstance().disConnectUSB(game);
        waitFor("ACTION_USB_GCM_DISCONNECTED");
        // Removing the device leaves no USB gamepad for bleGamepad's autoConnectToBLE.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(x2);
    }

    private void bleGamepad() {
        // Bluetooth is turned on and BLE declared in the shadows before any SDK call, so the SDK
        // finds both present.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        registerBinder(BluetoothBLeService.class, Robolectric.setupService(BluetoothBLeService.class).onBind(null));
        // Cuts the scan from the default 10000 ms to 300 ms.
        InputInterceptor.scanTime = 300;
        // The name lowercases to "mgv2100_abc", which contains "mgv2100_", so
        // GamesirUtil.isDeviceSupport accepts it.
        BleGamepad pad = new BleGamepad("MGV2100_ABC", "AA:BB:CC:DD:EE:01");
        BluetoothInstance bt = BluetoothInstance.getInstance();
        // No USB gamepad now: the SDK scans and connects the first gamepad found.
        bt.autoConnectToBLE(game);
        pad.advertise(-40);
        shadowOf(getMainLooper()).idle();
        bt.scanGamePad(game, list -> {
            for (FoundDevice d : list) {
                System.out.println("scanGamePad: " + d.getDeviceName() + " " + d.getDeviceMac()
                        + " rssi " + d.getDeviceRssi() + " state " + d.getConnectStatus());
            }
        });
        System.out.println("BLE connected: " + InputInterceptor.gamesirBLEConnected + ", getGamepadImei: " + bt.getGamepadImei());
    }

    private void sppGamepad() throws Exception {
        // The name lowercases to "gamesir-g3s", which passes GamesirUtil.checkHidDeviceName, and
        // the device is the only bonded one.
        BluetoothDevice pad = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        shadowOf(pad).setName("Gamesir-G3s");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(pad));
        BluetoothInstance.getInstance().autoConnectToSPP(app);
        // The system starts the service the SDK asked for.
        Intent started = shadowOf(app).getNextStartedService();
        // Services started earlier are skipped until the GamesirService start appears. The loop
        // relies on that start having been requested.
        while (!started.getComponent().getClassName().equals(GamesirService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // Starts the service with the SDK's own Intent, so onStartCommand finds the FoundDevice in
        // SPP_DEVICE and runs a connector. The arguments are flags 0 and start id 1.
        ServiceController<GamesirService> spp = Robolectric.buildService(GamesirService.class, started).create().startCommand(0, 1);
        waitFor("onSPPConnected");
        System.out.println("isConnected: " + BluetoothInstance.getInstance().isConnected(pad.getAddress()));
        BluetoothInstance.getInstance().disConnectSPP(app);
        // onDestroy closes every connector. Closing the socket ends the read loop, which then
        // broadcasts ACTION_SPP_DISCONNECTED.
        spp.destroy();
        waitFor("onSPPDisConnected");
    }

    // Polls up to 300 times, sleeping 10 ms and idling the main looper each time so that posted
    // broadcasts are delivered. After about 3 s it gives up silently, so a missing callback only
    // shows in the printed output.
    private void waitFor(String callback) throws InterruptedException {
        for (int i = 0; i < 300 && !heard.contains(callback); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }
}
