package com.syvonix.lib.applet.api.share;

import com.syvonix.lib.applet.ipc.IpcCallback;

/** The main process's answer to a share: a share the host app made is recorded. */
class ResultCallback extends IpcCallback.Stub {
    private final ShareTask task;

    ResultCallback(ShareTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(String result) {
        ShareAppMessageApi.recordShareEventFor(task.shareApi, task.appInfo);
    }

    @Override
    public void onFail(int code, String reason) {
    }

    @Override
    public void onCancel() {
    }
}
