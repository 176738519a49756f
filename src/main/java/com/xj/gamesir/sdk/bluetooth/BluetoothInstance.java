/*
 * Keeps one shared controller that finds game pads and links the phone to them over BLE, classic
 * SPP or HID, and hands USB devices to USBInstance. Scans fill the foundDevices list, and
 * notifyScanCallback passes that list to the stored IScanDeviceListener after marking devices the
 * BLE service reports as connected. BLE connects go through BluetoothBLeService: the target
 * address is stored in deviceAddress first, then the service is bound if needed, and
 * onServiceConnected connects to it. The context, listeners, scan state and service reference are
 * instance fields shared across these calls, so a method that needs the context works only after
 * one that stores it. SPP links run through GamesirBTConnector or GamesirService, and
 * connectedDevices records the MAC addresses already linked.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;

import com.xj.gamesir.sdk.Constants;
import com.xj.gamesir.sdk.FoundDevice;
import com.xj.gamesir.sdk.GamesirIndex;
import com.xj.gamesir.sdk.IGameSirEventListener;
import com.xj.gamesir.sdk.IScanDeviceListener;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.StateEvent;
import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;
import com.xj.gamesir.sdk.usb.USBInstance;
import com.xj.gamesir.sdk.usb.UsbHidDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

// 控制单例: 实现手机到手柄BLE和SPP的连接
public class BluetoothInstance
{
    // 发现状态 : 适配器为空
    public final static int DISCOVERY_ADAPTER_NULL = 0;
    // 发现状态 : 已经在工作 的意思是根本不必执行发现.
    public final static int DISCOVERY_ALREADY_ONGOING = 1;
    // 发现状态 : 函数执行完就开始发现了.
    public final static int DISCOVERY_STARTED = 2;
    // 发现状态 : 重新启动了发现服务.
    public final static int DISCOVERY_RESTARTED = 3;
    // 单例
    private static BluetoothInstance instance;
    // 适配器
    private static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // 是否强制开启蓝牙.
    public static boolean forceOpenBluetooth = false;
    /**
     * Set by scanGamePad, scanLeDevice, connectToBle, autoConnectToBLE and disConnectBLE, then
     * used later for binding, broadcasts and main-thread posts, so one of those calls must come
     * first.
     */
    private Context context;
    /**
     * Address the BLE service is told to connect to; it must be set before binding, because
     * onServiceConnected reads it when the bind completes, and it may hold an address rewritten by
     * change86.
     */
    private String deviceAddress;
    private static final long timeoutMillis = 10000L;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; the methods that use it
     * check it and bind, or do nothing, while it is null.
     */
    private BluetoothBLeService bleService;
    /**
     * Last BLE device handed straight to an already bound service; it is set only on that branch,
     * not when a bind is started.
     */
    private BluetoothDevice device;
    // 已经连接的设备. -- mac --> code
    private HashMap<String, String> connectedDevices = new HashMap<String, String>();
    /**
     * True while an LE scan started here is expected to be running; cleared by the timer task or a
     * stop request, and read by scanGamePad to decide whether to stop an earlier scan first.
     */
    private boolean scanning;

    /**
     * Mirrors the binding state: set in onServiceConnected, cleared in onServiceDisconnected.
     */
    private boolean serviceBound = false;

    public void setGamesirEventListener(IGameSirEventListener listener)
    {
        eventListener = listener;
    }

    /**
     * Receives StateEvent notices from isOn and from the paths that report missing BLE support.
     */
    private IGameSirEventListener eventListener;

    /**
     * Bluetooth is turned on only if forceOpenBluetooth was already true when getInstance first
     * ran; setting the flag afterwards has no effect here.
     */
    private BluetoothInstance()
    {
        if (BluetoothInstance.forceOpenBluetooth)
        {
            ensureBluetoothOn();
        }
    }

    /**
     * Held only for callers through getFoundDevice and setFoundDevice; the local variables of the
     * same name elsewhere are separate.
     */
    private FoundDevice foundDevice;

    /**
     * Read only by disableBluetooth when keepOnIfRequired is set.
     */
    private boolean keepBluetoothOn = false;

    /**
     * Set true by autoConnectToSPP and false by autoConnectToHID, recording which classic mode was
     * last chosen.
     */
    private boolean isConnSPP = false;

    public boolean isConnSPP()
    {
        return isConnSPP;
    }

    public void setConnSPP(boolean isConnSPP)
    {
        this.isConnSPP = isConnSPP;
    }

    /**
     * Latest SPP connector, stored by connectToSpp; forceDiscovery asks it to stop retrying before
     * discovery restarts.
     */
    private GamesirBTConnector btConnector;

    /**
     * Callback of the current scan, kept so a later stop request or the timer can pass the same
     * object to stopLeScan.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * Creates the instance lazily on the first call; every later call returns that same object.
     */
    public static BluetoothInstance getInstance()
    {
        if (BluetoothInstance.instance == null)
        {
            BluetoothInstance.instance = new BluetoothInstance();
            return BluetoothInstance.instance;
        }
        else
        {
            return BluetoothInstance.instance;
        }
    }

    /**
     * Returns true at once if isOn reports the adapter enabled, otherwise asks initBluetooth to
     * enable it; the isOn check may send the adapter-off StateEvent first.
     */
    private boolean ensureBluetoothOn()
    {
        if (!this.isOn())
        {
            return this.initBluetooth();
        }
        return true;
    }

    private String getAdapterName()
    {
        return adapter.getName();
    }

    private void setAdapterName(String name)
    {
        adapter.setName(name);
    }

    private String getAdapterAddress()
    {
        return adapter.getAddress();
    }

    /**
     * A null adapter counts the same as a disabled one, and in both cases the listener gets state
     * 14 before false is returned, so this check has a side effect for every caller.
     */
    public boolean isOn()
    {
        boolean opening = adapter != null && adapter.isEnabled();

        if (!opening)
        {
            StateEvent stateEvent = new StateEvent();
            stateEvent.setState(14);
            if (eventListener != null)
            {
                eventListener.onGamesirStateEvent(stateEvent);
            }
        }
        return opening;
    }

    private boolean isDiscovering()
    {
        return adapter.isDiscovering();
    }

    /**
     * The static adapter is read once at class load and may be null then; this retries the lookup
     * so later calls can still find one.
     */
    private boolean ensureAdapter()
    {
        if (adapter == null)
            adapter = BluetoothAdapter.getDefaultAdapter();

        return adapter != null;
    }

    private Set<BluetoothDevice> getBondedDevices()
    {
        return adapter.getBondedDevices();
    }

    private BluetoothDevice getRemoteDevice(String mac)
    {
        return adapter.getRemoteDevice(mac);
    }

    /**
     * 开启蓝牙, 返回是否已开启或开启请求是否成功.
     */
    public boolean initBluetooth()
    {
        if (!this.ensureAdapter())
            return false;
        // enable() only requests the change, so a true result means the request was accepted, not
        // that the adapter is already on.
        if (!adapter.isEnabled())
            return adapter.enable();

        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void connectToBle(Context context, FoundDevice selectedFoundDevice)
    {
        LogUtil.d(GamesirUtil.LOGTAG, "BluetoothInstance -->connectToBle() id = " + Thread.currentThread().getId());

        // An existing controller link is dropped first; disConnectBLE drops the USB link instead
        // when a USB controller is flagged as connected.
        if (InputInterceptor.gamesirGCMConnected)
        {
            disConnectBLE(context);
        }

        // Bluetooth devices go the BLE way, a UsbHidDevice is passed to USBInstance, and any other
        // device type is ignored.
        if (selectedFoundDevice.getDevice() instanceof BluetoothDevice)
        {
            try
            {
                // Reports state 13 and stops when the platform lacks BLE; if the feature check
                // itself throws, the exception is only logged and the connect goes on.
                if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                {
                    Log.e("sdk", "该设备不支持GCM, no support");
                    StateEvent stateEvent = new StateEvent();
                    stateEvent.setState(13);
                    eventListener.onGamesirStateEvent(stateEvent);
                    return;
                }
            }
            catch (Exception e)
            {
                LogUtil.e(GamesirUtil.LOGTAG, "connectToBle  --- START exception " + e.getMessage());
            }
            // Stored before any bind, because the bind below and connectBleDevice both use
            // this.context.
            this.context = context;

            // Entries added with RSSI 0, as addConnectedDevicesFirst does, go through
            // connectToBleDevice, which may rewrite the address with change86; other entries
            // connect to their listed MAC unchanged.
            if (selectedFoundDevice.getDeviceRssi() == 0)
            {
                connectToBleDevice((BluetoothDevice) selectedFoundDevice.getDevice());
            }
            else
            {
                deviceAddress = selectedFoundDevice.getDeviceMac();
                // Without a bound service the address is parked in deviceAddress and
                // onServiceConnected performs the connect once the bind completes; with a bound
                // service the connect happens now.
                if (bleService == null)
                {
                    Intent gattServiceIntent = new Intent(this.context, BluetoothBLeService.class);
                    this.context.getApplicationContext().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    if (deviceAddress != null)
                    {
                        LogUtil.d(GamesirUtil.LOGTAG, "call connect " + selectedFoundDevice.getDeviceName() + " " + selectedFoundDevice.getDeviceMac());
                        bleService.connect(deviceAddress);
                    }
                }
            }
        }
        else if (selectedFoundDevice.getDevice() instanceof UsbHidDevice)
        {
            USBInstance.getInstance().autoConnectToUSB(context, (UsbHidDevice) selectedFoundDevice.getDevice());
        }
    }

    public void connectToSpp(Context context, FoundDevice device)
    {
        LogUtil.d(GamesirUtil.LOGTAG, "BluetoothInstance -->connectToSpp() id = " + Thread.currentThread().getId());
        if (device.getDevice() instanceof BluetoothDevice)
        {
            // Builds a connector for the device with a fixed service UUID and registers it on the
            // singleton before starting it, so forceDiscovery can stop its retries; non-Bluetooth
            // devices are ignored.
            GamesirBTConnector btConnector = new GamesirBTConnector(device, "00001101-0000-1000-8000-00805f9b34fb", context);
            BluetoothInstance.getInstance().setBTConnector(btConnector);
            btConnector.execute();
        }
    }

    public void disConnectHID(Context context)
    {
        // When the helper reports the connected HID list, each device whose name passes
        // checkHidDeviceName is unpaired; the others are left alone.
        final HidConnectUtil hidUtil = new HidConnectUtil(context.getApplicationContext());
        hidUtil.getHidConnectList(new HidConnectUtil.GetHidConnectListListener()
        {
            @Override
            public void getSuccess(ArrayList<BluetoothDevice> list)
            {
                for (BluetoothDevice dev : list)
                {
                    if (GamesirUtil.checkHidDeviceName(dev.getName()))
                    {
                        hidUtil.unpairDevice(dev);
                    }
                }
            }
        });
    }

    public void connectToHid(Context context, FoundDevice device)
    {
        // Only Bluetooth devices are passed on, and the helper gets the application context.
        if (device.getDevice() instanceof BluetoothDevice)
        {
            new HidConnectUtil(context.getApplicationContext()).connect((BluetoothDevice) device.getDevice());
        }
    }

    public void autoConnectToSPP(Context context)
    {
        // Marks SPP as the chosen mode, then starts GamesirService once for each paired device
        // whose name matches and whose MAC is not in connectedDevices.
        setConnSPP(true);
        LogUtil.d(GamesirUtil.LOGTAG, "1--> connectToSPPFromPairedDevices");

        boolean newConnectTry = false;
        Set<BluetoothDevice> pairedDevices = this.getBondedDevices();
        if (pairedDevices.size() > 0)
        {
            LogUtil.d(GamesirUtil.LOGTAG, "pairedDevices.size() = " + pairedDevices.size());

            for (BluetoothDevice device : pairedDevices)
            {
                if (GamesirUtil.checkHidDeviceName(device.getName()))
                {
                    // 只对符合gamesir名称匹配的设备进行处理.
                    FoundDevice foundDevice = new FoundDevice(device.getName(), device, 0);

                    // Skips devices already recorded by putDeviceToConnectedDevice, so a linked
                    // pad does not get a second service start.
                    if (!isConnected(device.getAddress()))
                    {
                        // 尝试连接一次.
                        LogUtil.d(GamesirUtil.LOGTAG, "2--> connectToSPPFromPairedDevices--> startServiceConnectToSPP");
                        this.startServiceConnectToSPP(context, foundDevice);
                        newConnectTry = true;
                    }
                    else
                    {
                        LogUtil.e(GamesirUtil.LOGTAG, device.getAddress() + "  has connected");
                    }
                }
            }
            // 没有发起新的连接时才执行搜索发现.
            if (!newConnectTry)
                forceDiscovery();
        }
        else
        {
            LogUtil.d(GamesirUtil.LOGTAG, "pairedDevices.size()<" + "=0----forceDiscovery");
            // With nothing paired, discovery is restarted so that new devices can be found.
            forceDiscovery();
        }
    }

    private BluetoothDevice getDevice()
    {
        return device;
    }

    /**
     * Runs a one-shot connect scan: the first device whose name isDeviceSupport accepts stops the
     * scan and is connected, unlike scanGamePad, which keeps scanning and lists results; below API
     * 18 nothing happens.
     */
    @SuppressLint("NewApi")
    public void scanLeDevice(final Context context, final boolean enable)
    {
        this.context = context;
        LogUtil.o("scanLeDevice: 0");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            LogUtil.o("scanLeDevice: 1");
            LogUtil.e(GamesirUtil.LOGTAG, "sdk > 23");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback()
            {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord)
                {
                    LogUtil.o("onLeScan: " + device.getName() + ",mac  " + getAdapterAddress());
                    LogUtil.d(GamesirUtil.LOGTAG, "find device " + device.getName() + " " + device.getAddress());
                    // Results without an address are dropped before the name check.
                    if (TextUtils.isEmpty(device.getAddress()))
                        return;
                    if (GamesirUtil.isDeviceSupport(device.getName()))
                    {
                        // The scan is stopped at the first supported device, before that device is
                        // connected.
                        adapter.stopLeScan(this);
                        deviceAddress = device.getAddress();
                        LogUtil.o("get  mDeviceAddress = " + device.getName() + " " + device.getAddress());
                        if (bleService == null)
                        {
                            Intent gattServiceIntent = new Intent(context, BluetoothBLeService.class);
                            context.getApplicationContext().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                        }
                        else
                        {
                            BluetoothInstance.this.device = device;

                            if (deviceAddress != null)
                            {
                                LogUtil.d(GamesirUtil.LOGTAG, "call connect " + device.getName() + " " + device.getAddress());
                                LogUtil.o("call connect " + device.getName() + " " + device.getAddress());
                                bleService.connect(deviceAddress);
                            }

                        }
                    }
                }
            };
            // With enable, a one-off Timer stops this scan after InputInterceptor.scanTime
            // milliseconds and broadcasts ACTION_BLE_SCAN_STOP; the stop runs on the Timer's own
            // thread, not the main thread.
            if (enable)
            {
                // 扫描时间到后停止扫描
                new Timer().schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            scanning = false;
                            LogUtil.d(GamesirUtil.LOGTAG, "autoConnectToBLE --- stopLeScan");
                            adapter.stopLeScan(scanCallback);
                            Intent intent = new Intent("ACTION_BLE_SCAN_STOP");
                            context.sendBroadcast(intent);

                        }
                        catch (Exception ignored)
                        {
                            LogUtil.e(GamesirUtil.LOGTAG, "autoConnectToBLE  --- stopLeScan, " + ignored.toString());
                        }
                    }
                }, InputInterceptor.scanTime);

                scanning = true;
                // Saved so a later call with enable false can stop this same callback.
                leScanCallback = scanCallback;
                LogUtil.d(GamesirUtil.LOGTAG, "autoConnectToBLE  --- startLeScan");
                adapter.startLeScan(scanCallback);
                Intent intent = new Intent("ACTION_BLE_SCAN_START");
                context.sendBroadcast(intent);

            }
            else
            {
                // Stops the saved callback, then posts notifyScanCallback to the main looper, so
                // the listener hears the current list after this call returns; exceptions from it
                // are swallowed.
                scanning = false;
                adapter.stopLeScan(leScanCallback);
                Handler mHandler = new Handler(context.getMainLooper());
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            notifyScanCallback();
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                }, 0);
            }
        }
    }

    /**
     * 扫描发现的设备列表.
     */
    private ArrayList<FoundDevice> foundDevices = new ArrayList<>();

    /**
     * Bluetooth entries are matched by MAC, ignoring case; a match gets the new RSSI and its
     * status ORed with connectState, so status 1 from the HID list followed by 2 from the BLE list
     * gives 3. Other device types, such as USB entries, never match and are always appended.
     */
    private synchronized void addOrUpdateFoundDevice(Object device, int deviceRssi, int connectState)
    {

        boolean isFoundDevExist = false;

        // 用于后续连接列表的显示和操作.
        for (int i = 0; i < foundDevices.size(); i++)
        {
            FoundDevice curDev = foundDevices.get(i);

            // 如果存在相同mac的设备则更新其信号强度和连接状态.
            if (device instanceof BluetoothDevice && curDev.getDevice() instanceof BluetoothDevice)
            {
                if (((BluetoothDevice) curDev.getDevice()).getAddress().equalsIgnoreCase(((BluetoothDevice) device).getAddress()))
                {
                    isFoundDevExist = true;
                    curDev.setDeviceRssi(deviceRssi);
                    curDev.setConnectStatus(curDev.getConnectStatus() | connectState);
                    break;
                }
            }
        }

        if (!isFoundDevExist)
        {
            FoundDevice foundDev = new FoundDevice(device, deviceRssi, connectState);
            foundDevices.add(foundDev);
        }
    }

    /**
     * Called at the start of each enabled scanGamePad, so the list holds only that scan's results
     * plus the connected devices added next.
     */
    private synchronized void clearFoundDevices()
    {
        foundDevices.clear();
    }

    /**
     * Seeds the list before scanning with devices already linked: BLE devices the service reports,
     * but only the one whose MAC equals bleConnectMac (status 2), HID devices from HidConnectUtil
     * (status 1) and USB HID devices (status 8), each with RSSI 0. The listener is notified after
     * the BLE check and after each other group that adds something.
     */
    private synchronized void addConnectedDevicesFirst()
    {
        if (bleService != null)
        {
            List<BluetoothDevice> connectedBleDeviceList = bleService.getConnectedBleDeviceList();
            if (connectedBleDeviceList == null)
            {
                LogUtil.o("addConnectedDevFirst:  connectedBleDeviceList ==null ");
            }
            else
            {
                LogUtil.o("addConnectedDevFirst size:" + connectedBleDeviceList.size());
                for (BluetoothDevice dev : connectedBleDeviceList)
                {
                    LogUtil.o("addConnectedDevFirst: " + dev.getName() + ", mac:" + dev.getAddress());
                    // Added directly, not through addOrUpdateFoundDevice; the following
                    // notifyScanCallback finds this entry and ORs status 2 in again. While
                    // bleConnectMac is still null, no BLE device is added.
                    if (dev.getAddress().equals(bleConnectMac))
                        foundDevices.add(new FoundDevice(dev, 0, 2));
                }
                notifyScanCallback();
            }
        }

        // The context comes from the field that scanGamePad sets just before calling this method.
        HidConnectUtil hidConnectUtil = new HidConnectUtil(context);
        hidConnectUtil.getHidConnectList(new HidConnectUtil.GetHidConnectListListener()
        {
            @Override
            public void getSuccess(ArrayList<BluetoothDevice> list)
            {
                if (list != null && list.size() >= 1)
                {
                    for (BluetoothDevice connectDevice : list)
                    {
                        LogUtil.o("addConnectedDevFirst hid connect device :" + connectDevice.getAddress() + connectDevice.getName());
                        addOrUpdateFoundDevice(connectDevice, 0, 1);
                    }
                    notifyScanCallback();
                }
            }
        });

        ArrayList<UsbHidDevice> usbList = HidConnectUtil.getUsbHidDeviceList(context);
        if (usbList.size() > 0)
        {
            for (UsbHidDevice connectDevice : usbList)
            {
                LogUtil.o("addConnectedDevFirst usb connect device :" + connectDevice.getUsbDevice().getDeviceName());
                // Status 8 marks the USB entries; because they are not BluetoothDevice objects,
                // they are appended rather than merged.
                addOrUpdateFoundDevice(connectDevice, 0, 8);
            }
            notifyScanCallback();
        }
    }

    /**
     * The one BLE MAC that the list code treats as connected; it is set through setBleConnectMac
     * and is null until then, in which case no BLE device is marked connected.
     */
    private String bleConnectMac;

    /**
     * Before each report, re-marks any service-reported BLE device matching bleConnectMac with
     * status 2, so the mark survives clearFoundDevices. The listener gets the foundDevices list
     * itself, and nothing is sent while scanListener is null.
     */
    private synchronized void notifyScanCallback()
    {
        //ble是否已经连接检测..
        if (bleService != null)
        {
            List<BluetoothDevice> devs = bleService.getConnectedBleDeviceList();
            for (int i = 0; i < devs.size(); i++)
            {
                if (devs.get(i).getAddress().equals(bleConnectMac))
                {
                    addOrUpdateFoundDevice(devs.get(i), 0, 2);
                }
            }
        }

        if (scanListener != null)
            scanListener.scanCallback(foundDevices);
    }

    /**
     * Defaults to starting a scan.
     */
    public void scanGamePad(Context context, IScanDeviceListener scanListener)
    {
        scanGamePad(context, scanListener, true);
    }

    /**
     * Builds an id from a controller name: the BLE service's name when a BLE controller is
     * connected, otherwise the name of each non-virtual input device. Each marker found is cut out
     * together with everything after it, and its prefix is swapped for a fixed digit string, e.g.
     * "pad MGV2100_AB12" becomes "11101704AB12". Later matches overwrite earlier ones, and with no
     * match the result is empty.
     */
    public String getGamepadImei()
    {
        String ret = "";

        if(InputInterceptor.gamesirBLEConnected)
        {
            String  gamesirName = BluetoothBLeService.getGamesirName();
            if (null != gamesirName)
            {
                gamesirName = gamesirName.trim();
                if (gamesirName.contains("MMIGU-M1_"))
                {
                    int index = gamesirName.indexOf("MIGU-M1_");
                    String tmp = gamesirName.substring(index);
                    ret = tmp.replace("MIGU-M1_", "11101302");
                }
                if (gamesirName.contains("MGV2100_"))
                {
                    int index = gamesirName.indexOf("MGV2100_");
                    String tmp = gamesirName.substring(index);
                    ret = tmp.replace("MGV2100_", "11101704");
                }
                if (gamesirName.contains("MGV2110_"))
                {
                    int index = gamesirName.indexOf("MGV2110_");
                    String tmp = gamesirName.substring(index);
                    ret = tmp.replace("MGV2110_", "11101705");
                }
            }
        }
        else
        {
            // Walks every input device, so when several match, the last one in getDeviceIds order
            // decides the result.
            int[] deviceIds = InputDevice.getDeviceIds();
            for (int i = 0; i < deviceIds.length; i++)
            {
                InputDevice inputDevice = InputDevice.getDevice(deviceIds[i]);
                if (inputDevice != null && !inputDevice.isVirtual())
                {
                    inputDevice.getDescriptor();
                    String  gamesirName = inputDevice.getName();
                    if (null != gamesirName)
                    {
                        gamesirName = gamesirName.trim();
                        if (gamesirName.contains("MMIGU-M1_"))
                        {
                            int index = gamesirName.indexOf("MIGU-M1_");
                            String tmp = gamesirName.substring(index);
                            ret = tmp.replace("MIGU-M1_", "11101302");
                        }
                        if (gamesirName.contains("MGV2100_"))
                        {
                            int index = gamesirName.indexOf("MGV2100_");
                            String tmp = gamesirName.substring(index);
                            ret = tmp.replace("MGV2100_", "11101704");
                        }
                        if (gamesirName.contains("MGV2110_"))
                        {
                            int index = gamesirName.indexOf("MGV2110_");
                            String tmp = gamesirName.substring(index);
                            ret = tmp.replace("MGV2110_", "11101705");
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Replaced on each scanGamePad call, including the stop call that autoConnectToBLE makes with
     * null, which silences later reports.
     */
    private IScanDeviceListener scanListener;
    /**
     * Timer of the current enabled scan, kept so the next scan can cancel it.
     */
    private Timer scanTimer;

    // 扫描手柄.
    @SuppressLint("NewApi")
    public void scanGamePad(final Context context, IScanDeviceListener scanListener, final boolean enable)
    {
        this.context = context;
        this.scanListener = scanListener;
        // isOn also sends the adapter-off StateEvent; nothing is scanned while the adapter is off,
        // though the context and listener are already stored.
        if (!isOn())
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            LogUtil.e(GamesirUtil.LOGTAG, "sdk > 23");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            if (enable)
            {
                //先关闭前面的扫描..
                if (scanning && leScanCallback != null)
                {
                    // A running scan is stopped before the callback is replaced, because once the
                    // field points at the new object the old one can no longer be passed to
                    // stopLeScan.
                    scanning = false;
                    adapter.stopLeScan(leScanCallback);
                    try
                    {
                        scanning = false;
                        LogUtil.d(GamesirUtil.LOGTAG, "connectToBLE --- stopLeScan");
                        adapter.stopLeScan(leScanCallback);

                    }
                    catch (Exception ignored)
                    {
                        LogUtil.e(GamesirUtil.LOGTAG, "connectToBLE  --- stopLeScan, " + ignored.toString());
                    }
                }

                // Unlike scanLeDevice's callback, this one keeps scanning and reports each
                // supported device with status 0, merging repeat hits for the same MAC into one
                // entry.
                leScanCallback = new BluetoothAdapter.LeScanCallback()
                {
                    @Override
                    public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord)
                    {
                        LogUtil.o("onLeScan2:" + device.getAddress() + ",name:" + device.getName());
                        LogUtil.d(GamesirUtil.LOGTAG, "scanLeDevice2 find device " + device.getName() + " "
                                + device.getAddress() + ", rssi:" + rssi);

                        if (TextUtils.isEmpty(device.getAddress()))
                            return;

                        if (GamesirUtil.isDeviceSupport(device.getName()))
                        {
                            if (device.getAddress() == null)
                                return;

                            addOrUpdateFoundDevice(device, rssi, 0);

                            // 找到一个设备即通知回调, 不停止扫描以发现其他的设备.
                            notifyScanCallback();
                        }
                    }
                };
                //清空BLE已发现的设备..
                clearFoundDevices();
                //把已经连接的设备添加进去.
                addConnectedDevicesFirst();

                // 扫描时间到后停止扫描. The earlier scan's timer is cancelled, so it cannot stop this one.
                if (scanTimer != null)
                    scanTimer.cancel();
                scanTimer = new Timer();
                scanTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            scanning = false;
                            LogUtil.d(GamesirUtil.LOGTAG, "Scan finish --- stopLeScan");
                            // Reads the leScanCallback field when the timer fires; because each
                            // new scan cancels the previous timer first, the field then still
                            // holds this scan's callback.
                            adapter.stopLeScan(leScanCallback);
                            Intent intent = new Intent("ACTION_BLE_SCAN_STOP");
                            context.sendBroadcast(intent);
                        }
                        catch (Exception ignored)
                        {
                            LogUtil.e(GamesirUtil.LOGTAG, "Scan finish  --- stopLeScan, " + ignored.toString());
                        }
                    }
                }, InputInterceptor.scanTime);

                scanning = true;
                adapter.startLeScan(leScanCallback);
                Intent intent = new Intent("ACTION_BLE_SCAN_START");
                context.sendBroadcast(intent);
            }
            else
            {
                // A stop request does nothing unless a scan started here is marked running; the
                // found list is kept either way.
                if (scanning)
                {
                    scanning = false;
                    adapter.stopLeScan(leScanCallback);
                    try
                    {
                        scanning = false;
                        LogUtil.d(GamesirUtil.LOGTAG, "connectToBLE --- stopLeScan");
                        adapter.stopLeScan(leScanCallback);

                    }
                    catch (Exception ignored)
                    {
                        LogUtil.e(GamesirUtil.LOGTAG, "connectToBLE  --- stopLeScan, " + ignored.toString());
                    }
                }
            }
        }
        else
        {
            // Below API 18 no scan is possible; only a missing BLE feature is reported, with state
            // 13.
            Log.e("hys", "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT + "<= 18");
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            {
                Log.e("sdk", "该设备不支持GCM, no support");
                StateEvent stateEvent = new StateEvent();
                stateEvent.setState(13);
                eventListener.onGamesirStateEvent(stateEvent);
            }
        }
    }

    /**
     * Shared by every bind in this class: the connect targets whatever deviceAddress holds when
     * the bind completes, and it runs even when initialize reports failure, which is only logged.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            LogUtil.d(GamesirUtil.LOGTAG, "autoConnectToBLE  --- onServiceConnected");
            LogUtil.o("onServiceConnected");
            bleService = ((BluetoothBLeService.LocalBinder) iBinder).getService();
            if (!bleService.initialize())
                LogUtil.o("mBluetoothLeService.initialize()  fail..");
            LogUtil.o("onServiceConnected  2");
            bleService.connect(deviceAddress);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Clearing the reference makes the next connect attempt bind again instead of calling
            // the lost service.
            bleService = null;
            serviceBound = false;
        }
    };

    private byte[] macToBytes(String mac)
    {
        byte[] bytes = new byte[6];
        int len = mac.length();
        for (int i = 0, j = 0; i < len && j < 6; i += 3, j += 1)
        {
            String s = mac.substring(i, i + 1) + mac.substring(i + 1, i + 2);
            int a = Integer.parseInt(s, 16);
            bytes[j] = (byte) a;
        }
        return bytes;
    }

    /**
     * Tries USB first and scans only when USBInstance starts no USB connect. The first report with
     * at least one entry connects to entry 0 and then stops the scan with a null listener. Entry 0
     * is whichever device entered the list first, which can be one added by
     * addConnectedDevicesFirst.
     */
    public void autoConnectToBLE(Context context)
    {
        this.context = context;

        if(InputInterceptor.gamesirGCMConnected)
        {
            disConnectBLE( context);
        }

        boolean connectingUSB = USBInstance.getInstance().autoConnectToUSB(context);
        if(!connectingUSB)
        {
            scanGamePad(
                    this.context,
                    new IScanDeviceListener() {
                        @Override
                        public void scanCallback(ArrayList<FoundDevice> foundDevices) {
                            if (foundDevices != null && foundDevices.size() > 0) {

                                FoundDevice selectedFoundDevice = foundDevices.get(0);
                                connectToBle(BluetoothInstance.this.context, selectedFoundDevice);
                                scanGamePad(BluetoothInstance.this.context, null, false);
                            }
                        }
                    }
                    , true);
        }
    }

    /**
     * Decides from the lower-cased name whether to rewrite the address: names ending in "t1d" keep
     * it even though they also contain "t1", while names containing g2, g3, g4 or t1 get change86.
     * For example, "Pad-T1D" keeps its MAC and "Pad-G3" is rewritten.
     */
    private void connectToBleDevice(BluetoothDevice device)
    {
        boolean need86 = false;
        String name = device.getName();
        if (name.toLowerCase().endsWith("t1d"))
        {
            need86 = false;
        }
        else if (name.toLowerCase().contains("g2") || name.toLowerCase().contains("g3") || name.toLowerCase().contains("g4") || name.toLowerCase().contains("t1"))
        {
            need86 = true;
        }
        connectBleDevice(device, need86);
    }

    /**
     * Uses the same bind-or-connect pattern as connectToBle, with the possibly rewritten address;
     * the device field is updated only when the service is already bound.
     */
    private void connectBleDevice(BluetoothDevice device, boolean need86)
    {
        if (need86)
        {
            deviceAddress = change86(device.getAddress());
        }
        else
        {
            deviceAddress = device.getAddress();
        }

        LogUtil.o("get  mDeviceAddress = " + device.getName() + " " + device.getAddress());
        if (bleService == null)
        {
            Intent gattServiceIntent = new Intent(context, BluetoothBLeService.class);
            context.getApplicationContext().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            BluetoothInstance.this.device = device;

            if (deviceAddress != null)
            {
                LogUtil.d(GamesirUtil.LOGTAG, "call connect " + device.getName() + " " + device.getAddress());
                LogUtil.o("call connect " + device.getName() + " " + device.getAddress());
                bleService.connect(deviceAddress);
            }
        }
    }

    /**
     * Replaces the first two characters with "86" and keeps the rest, e.g. "AB:CD:EF:01:23:45"
     * becomes "86:CD:EF:01:23:45"; the input must have at least two characters.
     */
    public String change86(String mac)
    {
        int len = mac.length();
        String result = mac.substring(2, len);
        return "86" + result;
    }

    /**
     * Drops only one link: the USB controller when one is flagged as connected, otherwise the BLE
     * link if the service is bound; with neither, it does nothing.
     */
    public void disConnectBLE(Context context)
    {
        this.context = context;
        if (InputInterceptor.gamesirUSBGCMConnected)
        {
            USBInstance.getInstance().disConnectUSB(context);
        }
        else
        {
            if (bleService != null)
            {
                LogUtil.d(GamesirUtil.LOGTAG, "----disBleConnect  ");
                bleService.disconnect();
            }
        }
    }

    /**
     * 控制手柄震动
     */
    public void Alert(int flag)
    {
        // Passes the packed flag straight to the service; nothing happens while the service is
        // unbound.
        if (bleService != null)
        {
            bleService.Alert(flag);
        }
    }

    /**
     * Marks HID as the chosen mode, asks HidConnectUtil to connect each paired device with a
     * matching name, and then always restarts discovery, unlike autoConnectToSPP, which skips
     * discovery when it started a connect.
     */
    public void autoConnectToHID(Context context)
    {
        setConnSPP(false);

        LogUtil.d(GamesirUtil.LOGTAG, "connectToHIDFromPairedDevices  --- START");

        Set<BluetoothDevice> pairedDevices = this.getBondedDevices();
        if (pairedDevices.size() > 0)
        {
            LogUtil.d(GamesirUtil.LOGTAG, "pairedDevices.size() = " + pairedDevices.size());

            for (BluetoothDevice device : pairedDevices)
            {
                if (GamesirUtil.checkHidDeviceName(device.getName()))
                {
                    // 只对符合gamesir名称匹配的设备进行处理.
                    FoundDevice foundDevice = new FoundDevice(device.getName(), device, 0);
                    LogUtil.d(GamesirUtil.LOGTAG, "connectToHIDFromPairedDevices-->connectToHID");
                    connectToHid(context, foundDevice);
                }
            }
            forceDiscovery();
        }
        else
        {

            LogUtil.d(GamesirUtil.LOGTAG, "pairedDevices.size()<" + "=0----forceDiscovery");
            forceDiscovery();
        }
    }

    /**
     * 通过服务启动SPP连接.
     *
     * @param selectedFoundDevice
     *            选择的对象. <br />
     */
    public void startServiceConnectToSPP(Context context, FoundDevice selectedFoundDevice)
    {
        // The device is sent as an intent extra under SPP_DEVICE; when GamesirService is already
        // running, each further call delivers another intent to that same service.
        Intent intent = new Intent(context, GamesirService.class);
        intent.putExtra("SPP_DEVICE", selectedFoundDevice);
        context.startService(intent);
    }

    public void disConnectSPP(Context hwContext)
    {
        LogUtil.d(GamesirUtil.LOGTAG, "dis--> 1 --> disConnectSPP");
        // Stops the whole GamesirService, not the link of one device.
        Intent intent = new Intent(hwContext, GamesirService.class);
        hwContext.stopService(intent);
    }

    /**
     * 启动设备发现.
     *
     * @return 发现状态, 见 DISCOVERY_* 常量.
     */
    private int startDiscoveryInternal(boolean withReset)
    {
        // Returns one of the DISCOVERY_* codes: no adapter; started because discovery was idle;
        // restarted by cancel then start when withReset is set; or left running as it was.
        if (adapter == null)
        {
            return BluetoothInstance.DISCOVERY_ADAPTER_NULL;
        }
        else if (!adapter.isDiscovering())
        {
            adapter.startDiscovery();
            return BluetoothInstance.DISCOVERY_STARTED;
        }
        else if (withReset)
        {
            adapter.cancelDiscovery();
            adapter.startDiscovery();
            return BluetoothInstance.DISCOVERY_RESTARTED;
        }
        // 如果已经发现并且不继续发现.
        return BluetoothInstance.DISCOVERY_ALREADY_ONGOING;
    }

    /**
     * 开始 设备发现
     *
     */
    public int startDiscovery()
    {
        return startDiscoveryInternal(false);
    }

    /**
     * 停止设备发现. <br />
     */
    public boolean stopDiscovery()
    {
        ensureAdapter();
        return adapter.cancelDiscovery();
    }

    /**
     * Stops the SPP connector's retries before restarting discovery, so discovery ends up freshly
     * started unless there is no adapter.
     */
    public int forceDiscovery()
    {
        // 只要重新启动发现服务.就把重新连接线程关闭
        if (getBTConnector() != null)
        {
            // 正在连接就停止之. 因为重新发现.
            getBTConnector().stopRetryConnect();
        }
        return startDiscoveryInternal( true);
    }

    /**
     * 关闭系统的蓝牙.
     *
     * @param keepOnIfRequired
     *            ：若需保持蓝牙开启且蓝牙当前已关闭, 则重新开启蓝牙
     * @return 是否成功.
     */
    private boolean disableBluetooth(boolean keepOnIfRequired)
    {
        // With keepOnIfRequired, the adapter is turned off when it is on or keepBluetoothOn is
        // false; only when keepBluetoothOn is true and the adapter is already off is it turned on
        // again, returning false. Without the flag, running discovery is cancelled first. A null
        // adapter counts as success.
        if (null == adapter)
        {
            return true;
        }
        else
        {
            if (keepOnIfRequired)
            {
                if (!keepBluetoothOn || adapter.isEnabled())
                {
                    return adapter.disable();
                }
                else
                {
                    adapter.enable();
                    return false;
                }
            }
            else
            {
                if (adapter.isDiscovering())
                {
                    adapter.cancelDiscovery();
                }
                return adapter.disable();
            }
        }
    }

    public boolean turnOffBluetooth()
    {
        return disableBluetooth(false);
    }

    public boolean turnOffBluetoothGracefully()
    {
        return disableBluetooth(true);
    }

    public FoundDevice getFoundDevice()
    {
        return foundDevice;
    }

    public void setFoundDevice(FoundDevice foundDevice)
    {
        this.foundDevice = foundDevice;
    }

    /**
     * The map serves as a set of MACs with the value "1"; a second call for the same MAC changes
     * nothing.
     */
    public void putDeviceToConnectedDevice(String macAddress)
    {
        LogUtil.d(GamesirUtil.LOGTAG, "4--> putDeviceToConnectedDevice put macAddress " + macAddress);
        if (connectedDevices.get(macAddress) == null)
        {
            connectedDevices.put(macAddress, "1");

            LogUtil.d(GamesirUtil.LOGTAG, "4--> putDeviceToConnectedDevice put macAddress " + macAddress + " ok");
        }
    }

    /**
     * Removes the MAC if present, and always frees the gamepad index for hashCode, even when the
     * MAC was not recorded.
     */
    public void removeDeviceFromConnectedDevice(String macAddress, int hashCode)
    {
        LogUtil.d(GamesirUtil.LOGTAG, "dis--> 4 --> removeDeviceFromConnectedDevice  mac = " + macAddress + "  hashCode = " + hashCode);

        if (connectedDevices.get(macAddress) != null)
        {
            LogUtil.d(GamesirUtil.LOGTAG, "dis--> 4 --> removeDeviceFromConnectedDevice  mac = " + macAddress + "  hashCode = " + hashCode + " OK");
            connectedDevices.remove(macAddress);
        }

        GamesirIndex.removeGamepadIndex(hashCode);
    }

    /**
     * 判断当前连接的设备里有没有此macAddress的设备. 避免重复连接.
     *
     * @param macAddress
     * @return
     */
    public boolean isConnected(String macAddress)
    {
        // Matching is exact, so a MAC must use the same letter case as when it was stored.
        if (connectedDevices.get(macAddress) != null)
        {
            return true;
        }
        return false;
    }

    public void setBTConnector(GamesirBTConnector conn)
    {
        this.btConnector = conn;
    }

    public GamesirBTConnector getBTConnector()
    {
        return this.btConnector;
    }

    public void writeLEDNO()
    {
        // Sends Constants.CMD_LED_NO through the service; the call is ignored while the service is
        // unbound.
        if (bleService != null)
        {
            bleService.writeData(Constants.CMD_LED_NO);
        }
    }

    public void writeLEDOFF()
    {
        // Sends Constants.CMD_LED_OFF through the service; the call is ignored while the service
        // is unbound.
        if (bleService != null)
        {
            bleService.writeData(Constants.CMD_LED_OFF);
        }
    }

    /**
     * Limits a value to 0..255 so that it fits one byte of the packed vibration value.
     */
    private int clampToByte(int num)
    {
        if (num < 0)
            num = 0;
        if (num > 255)
            num = 255;
        return num;
    }

    public void Vibrate(int leftLevel, int rightLevel, int timeMs)
    {
        Log.e("hys", "Vibrate l:" + leftLevel + ",r" + rightLevel + ",time:" + timeMs);
        leftLevel = clampToByte(leftLevel);
        rightLevel = clampToByte(rightLevel);
        timeMs = clampToByte(timeMs);

        // Packs left into bits 16-23, right into bits 8-15 and time into bits 0-7; e.g. left 300,
        // right 128 and time 50 clamp to 255, 128 and 50 and give 16711680 + 32768 + 50 =
        // 16744498.
        int value = (leftLevel << 16) | (rightLevel << 8) | (timeMs);
        Log.e("hys ", "value " + value);
        // Goes through the singleton, which is this same object, so Alert is skipped while BLE is
        // unbound.
        BluetoothInstance.getInstance().Alert(value);
    }

    public void ControlLED(int type, boolean on)
    {
        Log.e("hys", "ControlLED type:" + type + ", on :" + on);
        // Only type 1 is handled; any other type is ignored.
        if (type == 1)
        {
            if (on)
            {
                writeLEDNO();
            }
            else
            {
                writeLEDOFF();
            }
        }
    }

    public void setBleConnectMac(String mac)
    {
        // notifyScanCallback reads this value to mark the service-reported device with this MAC as
        // connected, status 2, in the found list.
        bleConnectMac = mac;

        // The context must already have been stored by scanGamePad, scanLeDevice, connectToBle,
        // autoConnectToBLE or disConnectBLE, or this line throws. The post makes the listener run
        // on the main thread, after this call returns.
        Handler mHandler = new Handler(context.getMainLooper());
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    notifyScanCallback();
                }
                catch (Exception ignored)
                {
                }
            }
        }, 0);
    }
}
