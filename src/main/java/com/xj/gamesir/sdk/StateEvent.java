/*
 * Mutable holder for one state code passed to IGameSirEventListener. The state is 0 until setState
 * is called.
 */
package com.xj.gamesir.sdk;

/**
 * A state reported to the app: 13 when the device has no BLE, 14 when Bluetooth is off.
 */
public class StateEvent {
    private int state;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
