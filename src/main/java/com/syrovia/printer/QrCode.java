package com.syrovia.printer;

import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.QRCode;

/**
 * 编码好的二维码
 */
public final class QrCode {
    private final QRCode code;

    public QrCode(QRCode code) {
        this.code = code;
    }

    public ByteMatrix getMatrix() {
        return code.getMatrix();
    }
}
