/*
 * Turns system Bluetooth and USB broadcasts into calls on one OnBluetoothListener, or into updates
 * of the floating window and the USB connection. onReceive reads the action, the adapter state and
 * the device extra once at the start. It then runs only the first branch whose action (and, for
 * adapter changes, state) matches, and other actions are ignored. Discovery, found, bond, ACL and
 * SPP events go to the listener given at construction. USB attach and detach refresh the input
 * device list and the window's log and icon, and detach also notifies the USBInstance singleton;
 * any exception inside is printed and swallowed.
 */
package com.xj.gamesir.sdk.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.InputDeviceUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.bluetooth.OnBluetoothListener;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.usb.USBInstance;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    /**
     * Target of the Bluetooth callbacks. It is public, so callers may replace it after
     * construction.
     */
    public OnBluetoothListener onBluetoothListener;

    public BluetoothBroadcastReceiver(OnBluetoothListener bluetoothListener) {
        super();
        onBluetoothListener = bluetoothListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            String action = intent.getAction();
            // -1 marks an intent without an adapter state, so neither adapter-state branch can
            // match for other actions.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            // Null for actions that carry no device, such as adapter-state and USB broadcasts;
            // each branch that passes it on checks it first.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // ON and OFF arrive under the same action, so each adapter-state branch tests both
            // action and state. Both branches are empty; they only stop the event from reaching
            // the later branches.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && state == BluetoothAdapter.STATE_ON) {
                //蓝牙开启了
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {// 开始搜索设备
                if (onBluetoothListener != null) {
                    onBluetoothListener.onSearchStart();
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {// 每找到一个设备都会有一次
                if (null != device) {
                    if (onBluetoothListener != null) {
                        onBluetoothListener.onDeviceFound(device);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {// 结束搜索设备
                if (onBluetoothListener != null) {
                    onBluetoothListener.onSearchOver();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {// 配对状态改变
                // Missing bond extras default to BOND_NONE, so an intent without them matches none
                // of the three transitions below.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
                LogUtil.d(GamesirUtil.LOGTAG,"BluetoothReceiver Receiver ACTION_BOND "+previousBondState +" --> "+bondState);
                // A device with no readable name ends handling here, after the log line, so no
                // bond callback fires for it.
                if (device == null || device.getName() == null) {
                    return;
                }

                // Only three transitions are reported: BONDING to BONDED is success, BONDING to
                // NONE is failure, and BONDED to NONE is unpairing. For example, a log of 11 -->
                // 12 reaches onBondedSuccess, while 10 --> 11 (starting to pair) is only logged.
                if (bondState == BluetoothDevice.BOND_BONDED
                        && previousBondState == BluetoothDevice.BOND_BONDING) {
                    onBluetoothListener.onBondedSuccess(device);
                } else if (bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDING) {
                    onBluetoothListener.onBondedFaild(device);
                } else if (bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDED) {
                    onBluetoothListener.onUnBonded(device);
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {//hid设备已连接
                // ACL connects are forwarded only while the global auto-connect flag is on;
                // disconnects below are forwarded regardless of it.
                if (InputInterceptor.isAutoConnect) {
                    if (device != null) {
                        onBluetoothListener.onHidConnected(device);
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {//hid设备已断开
                if (device != null) {
                    onBluetoothListener.onHidDisConnected(device);
                }
            } else if ("ACTION_SPP_CONNECTED".equals(action)) {//SPP串口通信已连接
                LogUtil.d(GamesirUtil.LOGTAG, "BluetoothReceiver Receiver ACTION_SPP_CONNECTED");
                if (device != null) {
                    onBluetoothListener.onSPPConnected(device);
                }
            } else if ("ACTION_SPP_DISCONNECTED".equals(action)) {//SPP 串口通信已断开
                LogUtil.d(GamesirUtil.LOGTAG, "BluetoothReceiver Receiver ACTION_SPP_DISCONNECTED");
                if (device != null) {
                    onBluetoothListener.onSPPDisConnected(device);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && state == BluetoothAdapter.STATE_OFF) {
                //蓝牙关闭了
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Both USB branches rebuild the input device list before updating the floating
                // window's log and icon.
                InputDeviceUtil.updateInputDeviceList(context);
                // The log text uses the name stored in the window manager, not anything read from
                // this intent.
                MyWindowManager.updateConnLog(MyWindowManager.conn_dev_name + " 已连接");
                MyWindowManager.updateConnIcon();

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                InputDeviceUtil.updateInputDeviceList(context);
                MyWindowManager.updateConnLog(MyWindowManager.conn_dev_name + " 断开连接");
                MyWindowManager.updateConnIcon();
                // Only detach is passed to the USB singleton, which forwards it to its service
                // only if one is bound.
                USBInstance.getInstance().onUSBDeviceDetached(context);

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
