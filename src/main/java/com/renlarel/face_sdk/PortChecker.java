package com.renlarel.face_sdk;

import com.neutralbase.y3l.safex.SafeXNative;

public class PortChecker {

    public PortChecker() {
    }

    public  boolean isPortInUse(int port) {
        try {
            return SafeXNative.isPortUsing("127.0.0.1",port);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Lazy holder for one shared instance, created when this class is first loaded.
     */
    public static class SingletonHolder {
        public static final  PortChecker INSTANCE = new  PortChecker();
    }
}
