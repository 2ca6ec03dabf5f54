/*
 * Interface that a host implements to pick media. It reports whether it has its own image engine,
 * checks permissions, and runs a selection whose outcome comes back only through callbacks.
 */
package com.syvonix.lib.applet.sdk.api;

import android.content.Context;

import com.syvonix.lib.applet.model.FileInfo;

import java.util.List;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.functions.Function0;

/**
 * chooseMedia returns nothing. Results arrive as a Boolean plus file list through callback,
 * cancellation arrives through onCancel, and permissions to request are passed as a name array to
 * requestPermission.
 */
public interface IMediaPickerAppletHandler {


    /**
     * 宿主是否拥有图片选择引擎。
     * 会影响 `chooseImage`、`chooseImageEx`、`chooseVideo` 等接口的实现逻辑。
     */
    boolean hasImageEngineDelegate();

    /**
     * 检查宿主是否有相应的权限。
     */
    boolean hasPermission(Context context, List<String> permissionList);

    /**
     * 处理媒体选择逻辑。
     */
    void chooseMedia(Context context, String appId,
                     int count, boolean originalRequested, List<String> mediaTypeList,
                     Function2<Boolean, List<FileInfo>, Unit> callback,
                     Function0<Unit> onCancel,
                     Function1<String[], Unit> requestPermission);
}
