package com.renlarel.face_sdk;

/**
 * 服务端 API 端点定义
 */
public class ApiEndpoints {

    /**
     * License 与配置参数下发接口路径
     */
    public static String LICENSE_CONFIG_PATH = "/renlarel/v3/sdk/internal/get_license_and_config";
}
