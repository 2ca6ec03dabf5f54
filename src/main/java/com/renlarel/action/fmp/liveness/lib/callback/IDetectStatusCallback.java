/*
 * Receives liveness results from three detection modes, one method per mode, each with the frame
 * bytes plus width, height and rotation. Because it extends Serializable, an implementation's
 * fields must be serializable too, or serializing it throws NotSerializableException.
 */
package com.renlarel.action.fmp.liveness.lib.callback;

import com.renlarel.action.fmp.liveness.lib.result.RenlaRelActionLivenessDetectResult;
import com.renlarel.action.fmp.liveness.lib.result.RenlaRelFMPLivenessDetectResult;
import com.renlarel.action.fmp.liveness.lib.result.RenlaRelFlashLivenessDetectResult;

import java.io.Serializable;

public interface IDetectStatusCallback extends Serializable {
    void onFMPDetectResult(RenlaRelFMPLivenessDetectResult result, byte[] frameData, int width, int height, int rotation);

    void onActionDetectResult(RenlaRelActionLivenessDetectResult result, byte[] frameData, int width, int height, int rotation);

    void onFlashDetectResult(RenlaRelFlashLivenessDetectResult result, byte[] frameData, int width, int height, int rotation);
}
