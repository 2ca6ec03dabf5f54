/*
 * A lazily created singleton. Only when the stored liveness config has mask enabled does it record
 * CommonProtectorManager's class and make that class's declared constructors accessible through
 * reflection. Otherwise protectorClass stays null.
 */
package com.renlarel.face_sdk;

import com.neutralbase.y3l.safex.lv5.CommonProtectorManager;

import java.lang.reflect.AccessibleObject;

public class ProtectorLoader {
    public static ProtectorLoader instance;

    public Class<?> protectorClass = null;

    public ProtectorLoader(){
        try{
            if (false){
                throw new ClassNotFoundException("");
            }else{
                if(!LivenessPrefs.getLivenessConfig(LivenessSession.getInstance().getContext()).isMaskEnabled()){
                    return;
                }

                protectorClass = CommonProtectorManager.class;
                AccessibleObject.setAccessible(CommonProtectorManager.class.getDeclaredConstructors(), true);
            }

        }catch (ClassNotFoundException e){
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that concurrent first calls build just one instance. The config is read only
     * on that first call, so later changes to it have no effect here.
     */
    public synchronized static ProtectorLoader getInstance() {
        if (instance == null) {
            instance = new ProtectorLoader();
        }
        return instance;
    }
}
