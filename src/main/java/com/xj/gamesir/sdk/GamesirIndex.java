/*
 * Assigns player indexes from a static list whose positions are the indexes. Adding is idempotent
 * per hash code, and removing leaves a gap that the next new gamepad fills.
 */
package com.xj.gamesir.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Player indexes of the connected gamepads, keyed by the hash code of their connection. A gamepad
 * takes the lowest free index, from 0.
 */
public class GamesirIndex {
    /**
     * A removed gamepad leaves null at its position, so the gamepads after it keep their indexes.
     */
    private static final List<Integer> hashCodes = new ArrayList<>();

    /**
     * Adding A, B and C gives 0, 1 and 2. After B is removed, adding D gives 1, and adding A again
     * still returns 0.
     */
    public static synchronized int addGamepadIndex(int hashCode) {
        int index = hashCodes.indexOf(hashCode);
        if (index >= 0) {
            return index;
        }
        index = hashCodes.indexOf(null);
        if (index >= 0) {
            hashCodes.set(index, hashCode);
            return index;
        }
        hashCodes.add(hashCode);
        return hashCodes.size() - 1;
    }

    public static synchronized void removeGamepadIndex(int hashCode) {
        int index = hashCodes.indexOf(hashCode);
        if (index >= 0) {
            hashCodes.set(index, null);
        }
    }
}
