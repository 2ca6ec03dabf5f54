package com.syvonix.lib.applet.camera2

/**
 * 每次调用创建一个同时识别条码和二维码的解码器
 */
val DefaultDecoderHolder = {
    BarcodeDecoder(qrCode = true, barcode = true)
}
