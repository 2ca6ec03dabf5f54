/*
 * Walks a string in 2000-character slices, at most 100 of them; e.g. length 4500 yields [0,2000),
 * [2000,4000) and [4000,4500). Each slice is held only in a local variable.
 */
package com.renlarel.face_sdk;

public class StringChunker {

    public static void splitIntoChunks(String input) {
        int chunkSize = 2000;
        int length = input.length();
        int start = 0;
        int perLen =100;
        String substring;
        for (int i=0; i<perLen; i++) {
            if(length <=chunkSize) {
                substring =input.substring(start, length);
                break;
            }else {
                substring =input.substring(start, chunkSize);
                start=chunkSize;
                chunkSize = chunkSize +2000;
            }
        }
    }
}
