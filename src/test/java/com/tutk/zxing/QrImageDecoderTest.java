/*
 * Feeds QrImageDecoder.decode real image files and checks which callback answers. picture draws a
 * ZXing BitMatrix into a PNG in a temporary folder, and decode turns the callback into a string
 * and waits for it.
 */
package com.tutk.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/**
 * The album path of the QR screen: a picture file is decoded and the answer comes back on the
 * UI thread.
 */
@RunWith(RobolectricTestRunner.class)
public class QrImageDecoderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The answer the decoder gives for the file: "text:" plus the code's text, or "failure".
     */
    private String decode(File file) throws InterruptedException {
        // The callback may run on another thread than the one polling below, so the answer is held
        // in an AtomicReference.
        final AtomicReference<String> answer = new AtomicReference<>();
        QrImageDecoder.decode(file.getPath(), new QrImageDecoder.DecodeCallback() {
            @Override
            public void onFailure() {
                answer.set("failure");
            }

            @Override
            public void onSuccess(String result) {
                answer.set("text:" + result);
            }
        });
        // Polls up to 500 times at 10 ms, about five seconds. Each pass idles the paused main
        // looper so a callback posted to it runs. With no answer by then decode returns null,
        // which fails the test's assertEquals.
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer.get();
    }

    private File picture(BitMatrix matrix) throws Exception {
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Each module becomes one pixel: set modules black (0x000000), others white (0xFFFFFF).
        for (int x = 0; x < matrix.getWidth(); x++)
            for (int y = 0; y < matrix.getHeight(); y++)
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        File file = folder.newFile();
        // ImageIO.write returns false when it finds no writer for "png", so the test stops here
        // rather than decoding an empty file.
        assertTrue(ImageIO.write(image, "png", file));
        return file;
    }

    @Test
    public void readsTheUidOfAQrCodePicture() throws Exception {
        BitMatrix code = new QRCodeWriter().encode("ABCDEFGHJKLMNPRSTUVW/111", BarcodeFormat.QR_CODE, 300, 300);
        assertEquals("text:ABCDEFGHJKLMNPRSTUVW/111", decode(picture(code)));
    }

    @Test
    public void pictureWithoutCodeAndFileWithoutPictureFail() throws Exception {
        // An all-false BitMatrix gives a plain white picture with no code, and notes.txt is an
        // empty file that is no picture; each must end in onFailure.
        assertEquals("failure", decode(picture(new BitMatrix(300, 300))));
        assertEquals("failure", decode(folder.newFile("notes.txt")));
    }
}
