/*
 * Converts bytes to Base64 text with '=' padding: encode packs each group of up to three bytes
 * into 24 bits and emits four characters from ENCODE_TABLE, while DECODE_TABLE holds the reverse
 * map from character code to 6-bit value.
 */
package com.renlarel.face_sdk;

public class Base64Encoder {

    public static char[] ENCODE_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
    /**
     * Every character outside the 64-symbol alphabet, '=' included, maps to -1.
     */
    public static byte[] DECODE_TABLE = new byte[256];

    static {
        for (int i = 0; i < DECODE_TABLE.length; ++i) {
            DECODE_TABLE[i] = -1;
        }
        for (int i = 'A'; i <= 'Z'; ++i) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }
        for (int i = 'a'; i <= 'z'; ++i) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }
        for (int i = '0'; i <= '9'; ++i) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;
    }

    public static char[] encode(byte[] data) {
        // One group of four characters for each started group of three bytes, e.g. 4 input bytes
        // give 8 characters.
        char[] out = new char[((data.length + 2) / 3) * 4];
        for (int i = 0, index = 0; i < data.length; i += 3, index += 4) {
            boolean quad = false;
            boolean trpl = false;
            int val = (0xFF & data[i]);
            val <<= 8;
            if ((i + 1) < data.length) {
                val |= (0xFF & data[i + 1]);
                trpl = true;
            }
            val <<= 8;
            if ((i + 2) < data.length) {
                val |= (0xFF & data[i + 2]);
                quad = true;
            }
            // Index 64 is '='. The shifts still run for padded positions, so the top 12 bits
            // always land in the first two characters; e.g. the single byte 0x4D gives "TQ==".
            out[index + 3] = ENCODE_TABLE[(quad? (val & 0x3F): 64)];
            val >>= 6;
            out[index + 2] = ENCODE_TABLE[(trpl? (val & 0x3F): 64)];
            val >>= 6;
            out[index + 1] = ENCODE_TABLE[val & 0x3F];
            val >>= 6;
            out[index + 0] = ENCODE_TABLE[val & 0x3F];
        }
        return out;
    }
}
