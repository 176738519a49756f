/*
 * Callback the app supplies to receive StateEvent values from the SDK.
 */
package com.xj.gamesir.sdk;

/**
 * Implemented by the app to hear the SDK's state events.
 */
public interface IGameSirEventListener {
    void onGamesirStateEvent(StateEvent stateEvent);
}
