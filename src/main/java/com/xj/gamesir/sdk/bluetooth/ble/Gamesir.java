/*
 * A stateless static helper that deciphers X2 reports by repeating the handshake key over them.
 */
package com.xj.gamesir.sdk.bluetooth.ble;

/**
 * The cipher of the X2 gamepad's enciphered (0x44) reports. The key is the one the handshake
 * derived; each report byte is XORed with the key byte at its position, modulo the key's length.
 */
public class Gamesir {

    public static int[] decryJoytouchDataX2(int[] data, byte[] key) {
        int[] result = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            // The mask undoes sign extension of key bytes above 0x7f, keeping each result in
            // 0..255.
            result[i] = (data[i] ^ key[i % key.length]) & 0xff;
        }
        return result;
    }
}
