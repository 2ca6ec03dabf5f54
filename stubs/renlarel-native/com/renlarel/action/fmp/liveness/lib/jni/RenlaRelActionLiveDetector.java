// Stand-in for the liveness SDK's native action detector (the JNI class RenlaRelActionLiveDetector,
// whose library is not served): plain Java for the members the SDK calls. Each frame is judged from
// its own pixels (FaceFrame): step 0 checks the face's quality; step 1 asks for the queued actions
// in turn, an action being done when a frame shows its gesture and a later frame no longer does
// (1 blink: the upper half of the face darker than the lower half by 30; 2 open mouth: the lower
// half darker than the upper; 3 shake: the left and right halves differ by 30; 4 nod: the upper and
// lower halves differ by 30); step 3 is the end, with failed type 0 when every action was done and
// 3 when an action took longer than the timeout. The best image is the frame that passed the
// quality check (its luma plane); the mirror image is that frame flipped.
package com.renlarel.action.fmp.liveness.lib.jni;

import com.renlarel.action.fmp.liveness.lib.callback.IDetectStatusCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RenlaRelActionLiveDetector {
    private static final Map<Long, State> handles = new HashMap<>();
    private static long nextHandle = 1L;

    private static final class State {
        int[] queue;
        int actionCount;
        long timeoutMs;
        int step;
        int index;
        int quality;
        int failedType = -1;
        int[] rect = new int[4];
        long actionStart;
        boolean gestureSeen;
        byte[] best;
        byte[] mirror;
    }

    /** Takes the first actionCount actions of the queue; the timeout is in seconds. */
    public long nativeCreateActionHandle(boolean selectFromQueue, boolean buildEnabled, int timeoutSeconds, int actionCount,
                                         String token, int[] queue, String info) {
        if (queue == null || actionCount <= 0 || timeoutSeconds <= 0) {
            return 0L;
        }
        synchronized (handles) {
            State state = new State();
            state.actionCount = Math.min(actionCount, queue.length);
            state.queue = Arrays.copyOf(queue, state.actionCount);
            state.timeoutMs = timeoutSeconds * 1000L;
            long handle = nextHandle++;
            handles.put(handle, state);
            return handle;
        }
    }

    /** The three models must be there; their contents are not read here. */
    public boolean nativeLoadActionModel(long handle, byte[] rect, byte[] landmark, byte[] action) {
        return state(handle) != null && rect != null && rect.length > 0 && landmark != null && landmark.length > 0
                && action != null && action.length > 0;
    }

    /** The native camera is not offered by this stand-in: nothing starts. */
    public boolean nativeStartActionLiveDetectWithNDKCamera(long handle, int cameraId, long timeout, IDetectStatusCallback callback) {
        return false;
    }

    public void nativeActionLiveDetect(long handle, byte[] frame, int width, int height, int orientation) {
        State s = state(handle);
        if (s == null || s.step == 3) {
            return;
        }
        FaceFrame face = new FaceFrame(frame, width, height);
        s.rect = face.rect;
        long now = System.currentTimeMillis();
        if (s.step == 0) {
            s.quality = face.quality();
            if (s.quality == FaceFrame.QUALITY_OK) {
                s.best = Arrays.copyOf(frame, width * height);
                s.mirror = FaceFrame.mirror(frame, width, height);
                s.step = 1;
                s.index = 0;
                s.actionStart = now;
                s.gestureSeen = false;
            }
            return;
        }
        if (now - s.actionStart > s.timeoutMs) {
            s.step = 3;
            s.failedType = 3;
            return;
        }
        boolean gesture = gesture(s.queue[s.index], face);
        if (gesture) {
            s.gestureSeen = true;
        } else if (s.gestureSeen) {
            s.index++;
            s.gestureSeen = false;
            s.actionStart = now;
            if (s.index >= s.actionCount) {
                s.index = s.actionCount - 1;
                s.step = 3;
                s.failedType = 0;
            }
        }
    }

    private static boolean gesture(int action, FaceFrame f) {
        switch (action) {
            case 1:
                return f.upper < f.lower - 30;
            case 2:
                return f.lower < f.upper - 30;
            case 3:
                return Math.abs(f.left - f.right) > 30;
            case 4:
                return Math.abs(f.upper - f.lower) > 30;
            default:
                return false;
        }
    }

    public int getActionCurrentStep(long handle) {
        State s = state(handle);
        return s == null ? 0 : s.step;
    }

    public int getActionDetectFailedType(long handle) {
        State s = state(handle);
        return s == null ? -1 : s.failedType;
    }

    public int[] nativeGetCurFaceRect(long handle) {
        State s = state(handle);
        return s == null ? new int[4] : s.rect;
    }

    public String getFailedValue(long handle) {
        State s = state(handle);
        return s == null || s.quality == 0 ? "" : String.valueOf(s.quality);
    }

    public int getActionQualityErrorType(long handle) {
        State s = state(handle);
        return s == null ? 0 : s.quality;
    }

    public int getCurrentActionIndex(long handle) {
        State s = state(handle);
        return s == null ? 0 : s.index;
    }

    public int getSelectedAction(long handle) {
        State s = state(handle);
        return s == null ? 0 : s.queue[s.index];
    }

    public long getActionTimeout(long handle) {
        State s = state(handle);
        return s == null ? 0L : s.timeoutMs;
    }

    public long getDetectTime(long handle) {
        State s = state(handle);
        return s == null ? 0L : System.currentTimeMillis() - s.actionStart;
    }

    public int getActionCount(long handle) {
        State s = state(handle);
        return s == null ? 0 : s.actionCount;
    }

    public void nativeEnableWhiteBalance(long handle, boolean enable) {
    }

    public void nativeSetBadImageTypes(long handle, int[] badImageTypes) {
    }

    public void nativeSetImageConfig(long handle, int mask, int occlusion, int blur, int brightness, int multiFace, int faceLost) {
    }

    public byte[] nativeActionGetImageBest(long handle) {
        State s = state(handle);
        return s == null ? null : s.best;
    }

    public byte[] nativeActionGetMirrorImageBest(long handle) {
        State s = state(handle);
        return s == null ? null : s.mirror;
    }

    /** A new order for the queued actions, as many as were chosen at creation. */
    public void nativeResetActionQueue(long handle, int[] queue) {
        State s = state(handle);
        if (s != null && queue != null && queue.length > 0) {
            s.actionCount = Math.min(s.actionCount, queue.length);
            s.queue = Arrays.copyOf(queue, s.actionCount);
        }
    }

    public void nativeActionDetectReset(long handle) {
        State s = state(handle);
        if (s != null) {
            s.step = 0;
            s.index = 0;
            s.quality = 0;
            s.failedType = -1;
            s.gestureSeen = false;
            s.best = null;
            s.mirror = null;
        }
    }

    private static State state(long handle) {
        synchronized (handles) {
            return handles.get(handle);
        }
    }
}
