package cn.draravik.utils;

import cn.hutool.extra.qrcode.QrCodeUtil;
import cn.hutool.extra.qrcode.QrConfig;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QRcodeUtil {

    private static final Logger log = LoggerFactory.getLogger(QRcodeUtil.class);

    /**
     * Write a 300x300 PNG QR code of content to the response, with logo in the centre when not null.
     */
    public static void generateQrcode(HttpServletResponse response, String content, Image logo) {
        QrConfig config = new QrConfig(300, 300);
        config.setImg(logo);
        response.setContentType("image/png");
        try (OutputStream os = response.getOutputStream()) {
            QrCodeUtil.generate(content, config, "png", os);
        } catch (IOException e) {
            log.error("write QR code failed", e);
        }
    }
}
