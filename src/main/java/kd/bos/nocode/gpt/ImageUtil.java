/*
 * Reads an image from the platform image file service by URL and returns it as a data URI string:
 * the prefix data:image/png;base64, followed by the Base64 of every byte read. The prefix stays
 * the same whatever format the stored file has. An IOException from opening, reading or closing
 * the stream is logged as a warning and rethrown as KDBizException with the same message.
 */
package kd.bos.nocode.gpt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ImageUtil {

    private static final Log logger = LogFactory.getLog(ImageUtil.class);
    private static final String OCR_IMAGE_PREFIX = "data:image/png;base64,";


    public static String getImageBase64(String url){
        FileService imageFileService = FileServiceFactory.getImageFileService();
        try (InputStream in = imageFileService.getInputStream(url)) {
            return getImageBase64ByIO(in);
        } catch (IOException e) {
            logger.warn(String.format("获取图片异常：%s", e.getMessage()), e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 获取图片base64
     */
    private static String getImageBase64ByIO(InputStream in) throws IOException {
        try (ByteArrayOutputStream ba = new ByteArrayOutputStream()) {
            // Copies in 1024-byte chunks until read returns -1, so the whole image is held in
            // memory before encoding.
            byte[] bs = new byte[1024];
            int len;
            while ((len = in.read(bs)) != -1) {
                ba.write(bs, 0, len);
            }
            Base64.Encoder encoder = Base64.getEncoder();
            byte[] imgByte = encoder.encode(ba.toByteArray());
            return OCR_IMAGE_PREFIX + new String(imgByte, StandardCharsets.UTF_8);
        }
    }
}
