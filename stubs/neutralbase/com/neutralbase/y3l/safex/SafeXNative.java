// Stand-in for the neutralbase protector's native port check (not served): whether something
// listens on host:port, found by trying to connect.
package com.neutralbase.y3l.safex;

import java.net.InetSocketAddress;
import java.net.Socket;

public class SafeXNative {
    public static boolean isPortUsing(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
