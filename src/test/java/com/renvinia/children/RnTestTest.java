package com.renvinia.children;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import com.facebook.react.bridge.ReactApplicationContext;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RnTestTest {
    static File photo(int width, int height) throws Exception {
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static void assertPng(File file, int width, int height) {
        Bitmap png = BitmapFactory.decodeFile(file.getPath());
        assertEquals(width + "x" + height, png.getWidth() + "x" + png.getHeight());
    }

    @Test
    public void getUriToBytesShrinksOnlyPhotosWithBothSidesOver1000() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        RnTest module = new RnTest(context);
        File file = module.getUriToBytes(Uri.fromFile(photo(4000, 3000)), context.getContentResolver());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "child_girls"), file.getParentFile());
        assertPng(file, 1000, 750);
        assertPng(module.getUriToBytes(Uri.fromFile(photo(1200, 900)), context.getContentResolver()), 1200, 900);
    }

    @Test
    public void readStreamReturnsEveryByte() throws Exception {
        byte[] data = new byte[3000];
        new Random().nextBytes(data);
        assertArrayEquals(data, RnTest.readStream(new ByteArrayInputStream(data)));
        assertArrayEquals(new byte[0], RnTest.readStream(new ByteArrayInputStream(new byte[0])));
    }
}
