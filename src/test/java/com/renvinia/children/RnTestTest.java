/*
 * Robolectric tests drive RnTest.rnQiniu through RnTestPackage, standing in for React Native's
 * JavaScript side. Each case writes a blank PNG of a chosen size and builds a token. It then calls
 * Example.upload, which turns the promise outcome into a "resolve value" or "reject code message"
 * string. The tests check that string, the first event the context recorded, and the size of the
 * PNG found under stubs/run/uploads.
 */
package com.renvinia.children;

import static com.renvinia.children.RnTestTest.Example.upload;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RnTestTest {
    static String photo(int width, int height) throws Exception {
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "file://" + file;
    }

    static void assertPng(File file, int width, int height) {
        Bitmap png = BitmapFactory.decodeFile(file.getPath());
        assertEquals(width + "x" + height, png.getWidth() + "x" + png.getHeight());
    }

    static String token(String returnBody) {
        // returnBody is spliced in verbatim, so callers pass either an empty string or a leading
        // comma plus a field; the whole policy is then Base64url-encoded and given a fixed prefix.
        String policy = "{\"scope\":\"photos\",\"deadline\":2000000000" + returnBody + "}";
        return "ak:sign:" + Base64.getUrlEncoder().encodeToString(policy.getBytes());
    }

    private void assertUploaded(int width, int height, int storedWidth, int storedHeight) throws Exception {
        // nanoTime makes each key new, so a file left under stubs/run/uploads by an earlier call
        // cannot pass the size check.
        String key = "photo" + System.nanoTime();
        String token = token(",\"returnBody\":\"{\\\"url\\\":\\\"https://cdn.test/$(key)\\\"}\"");
        assertEquals("resolve https://cdn.test/" + key, upload(photo(width, height), key, token));
        // Index 0 holds only this upload's events, because upload creates a new context each time.
        assertEquals("upload_progress_listener", Example.context.events.get(0)[0]);
        assertPng(new File("stubs/run/uploads", key), storedWidth, storedHeight);
    }

    @Test
    public void rnQiniuUploadsFormOrResumableAndResolvesWithTheUrl() throws Exception {
        // The 4000x3000 photo is expected to be stored at 1000x750, a quarter of each side, while
        // 1200x900 is expected to be stored unchanged.
        assertUploaded(4000, 3000, 1000, 750);
        assertUploaded(1200, 900, 1200, 900);
    }

    @Test
    public void rnQiniuRejectsAnAnswerWithoutUrlAndAFailedUpload() throws Exception {
        String path = photo(100, 100);
        // token("") carries no returnBody, and the rejection expected here differs from the one
        // expected for an empty token or a missing file.
        assertEquals("reject error json 错误", upload(path, "nourl", token("")));
        assertEquals("reject error 失败", upload(path, "failed", ""));
        assertEquals("reject error 失败", upload("file:///none", "none", token("")));
    }

    /** The start: plays React Native's part for one upload, given -Dphoto, -Dkey and -Dtoken. */
    @RunWith(RobolectricTestRunner.class)
    public static class Example {
        static ReactApplicationContext context;
        static String result;

        static String upload(String path, String key, String token) throws InterruptedException {
            context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
            // Reset so the wait loop below cannot return the previous call's result.
            result = null;
            for (NativeModule module : new RnTestPackage().createNativeModules(context)) {
                if (module.getName().equals("RnTest")) {
                    ((RnTest) module).rnQiniu(path, key, token, new Promise() {
                        public void resolve(Object value) {
                            System.out.println(result = "resolve " + value);
                        }

                        public void reject(String code, String message) {
                            System.out.println(result = "reject " + code + " " + message);
                        }
                    });
                }
            }
            // Waits for either callback: each round runs pending main-looper tasks and then sleeps
            // 10 ms, for at most 3000 rounds (about 30 s); null is returned if neither callback
            // fires.
            for (int i = 0; result == null && i < 3000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return result;
        }

        @Test
        public void run() throws InterruptedException {
            upload("file://" + System.getProperty("photo"), System.getProperty("key"), System.getProperty("token"));
        }
    }
}
