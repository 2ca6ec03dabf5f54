package com.syvonix.lib.applet.sdk.api;

import kotlin.collections.CollectionsKt;

import com.syvonix.lib.applet.client.FinAppInfo;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Subclasses must implement all three entry points, even ones that delegateAPIs() leaves out.
 */
abstract public class IAppletNetWorkRequestHandler {

    /**
     * 委托给业务侧处理的API
     */

    public enum DelegateNetWorkAPI {
        /**
         * This enum is separate from NetWorkAPI and has no ImageLoad entry.
         */
        Request,
        UploadFile,
        DownloadFile
    }

    // region Request {*.request}

    public interface ChunkedDispatchCallback {
        void dispatchChunked(byte[] chunkData, boolean chunkNeedEnd);
    }

    public interface ResultDispatchCallback {
        void dispatchResult(DelegateResult apiResultType, int statusCode, String header, Map<String, ? extends List<String>> headerFields, String strings);
    }

    /**
     * 请求自定义实现入口 *.request
     * @param finAppInfo 小程序基础信息
     * @param requestParams 请求传人参数
     * @param resultCompletion 返回结果必须要处理的
     * @param chunkedCompletion （可选）服务端是否分块返回话，需要先告知SDK，并请持续性的返回数据
     */
    public abstract void getRequestResult(FinAppInfo finAppInfo, JSONObject requestParams, ResultDispatchCallback resultCompletion, ChunkedDispatchCallback chunkedCompletion);

    // endregion Request -


    // region UploadFile {*/upload*}

    /**
     * 上传/下载进度回调
     */
    public interface ProgressDispatchCallback {

        /**
         * Key names for the map passed to dispatchProgress: upload uses the Sent keys, and
         * download uses the Written keys plus progress.
         */
        String taskIdKey = "taskId";
        String totalBytesSentKey = "totalBytesSent";
        String totalBytesExpectedToSendKey = "totalBytesExpectedToSend";
        String totalBytesWrittenKey = "totalBytesWritten";
        String totalBytesExpectedToWriteKey = "totalBytesExpectedToWrite";
        String progressKey = "progress";

        /**
         * Values are typed Object, so a receiver must cast each entry by its key.
         */
        void dispatchProgress(Map<String, ? extends Object> progressInfos);
    }


    /**
     * 上传自定义实现入口 *.uploadFile、*.uploadAndDownload
     * @param finAppInfo 小程序基础信息
     * @param requestParams 请求传人参数
     * @param resultCompletion 返回结果必须要处理的
     * @param progressCompletion （可选）处理上传进度信息（taskId，totalBytesSent，totalBytesExpectedToSend）
     */
    public abstract void getUploadFileResult(FinAppInfo finAppInfo, JSONObject requestParams, ResultDispatchCallback resultCompletion, ProgressDispatchCallback progressCompletion);

    // endregion UploadFile -


    // region DownloadFile {*/download*}
    /**
     * 文件下载自定义实现入口 *.downloadFile、*.uploadAndDownload
     * @param finAppInfo 小程序基础信息
     * @param requestParams 请求传人参数
     * @param resultCompletion 返回结果必须要处理的
     * @param progressCompletion （可选）下载进度信息（taskId，totalBytesWritten，totalBytesExpectedToWrite，progress）
     */
    public abstract void getDownloadFileResult(FinAppInfo finAppInfo, JSONObject requestParams, ResultDispatchCallback resultCompletion, ProgressDispatchCallback progressCompletion);

    // endregion DownloadFile -

    public List<DelegateNetWorkAPI> delegateAPIs() {
        // Defaults to all three values; narrowing this list changes what isAPIDelegated reports.
        return CollectionsKt.listOf(
                DelegateNetWorkAPI.Request,
                DelegateNetWorkAPI.UploadFile,
                DelegateNetWorkAPI.DownloadFile
        );
    }

    /**
     * Final, so subclasses change delegation only through delegateAPIs(), which runs on every
     * check.
     */
    public final boolean isAPIDelegated(DelegateNetWorkAPI api) {
        return delegateAPIs().contains(api);
    }
}
