/*
 * A React Native module that takes an image URI from JavaScript, decodes it, downsamples it when
 * both sides are large, saves it as a PNG under external storage and uploads that PNG to Qiniu
 * under the given key and token. The promise resolves with the "url" field of the upload response,
 * or rejects. Progress callbacks are sent back to JavaScript as "upload_progress_listener" events
 * through the static context field that the constructor sets.
 */
package com.renvinia.children;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RnTest extends ReactContextBaseJavaModule {

    /**
     * Static, so it holds the context of the most recently constructed module, and the progress
     * callback reads it from here.
     */
    private static ReactApplicationContext reactContext;
    public RnTest(ReactApplicationContext reactContext){
        super(reactContext);
        RnTest.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "RnTest";
    }
    @ReactMethod
    public void rnQiniu(String path,String keyName,String token,Promise promise){
        // The upload sends this re-encoded local PNG, not the original content at the URI.
        File file = this.getUriToBytes(Uri.parse(path),getReactApplicationContext().getContentResolver());
        // The upload region is fixed to zone0 rather than looked up for the token.
        Configuration config =  new Configuration.Builder().zone(FixedZone.zone0).build();
        UploadManager manager = new UploadManager(config);
        manager.put(file, keyName, token,new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                //res包含hash、key等信息，具体字段取决于上传策略的设置
                if(info.isOK()) {
                    try {
                        // The upload response carries "url" only if the upload policy returns it;
                        // when it is absent, getString throws and the promise rejects with the
                        // JSON error.
                        String url = res.getString("url");
                        promise.resolve(url);

                    } catch (JSONException je) {
                        je.printStackTrace();
                        promise.reject("error", "json 错误");
                    }
                } else{
                    // Any non-OK response rejects with one generic message, and the details in
                    // info are not passed on.
                    promise.reject("error","失败");
                }
            }
        }, new UploadOptions(null, null, false,
            new UpProgressHandler(){
                @Override
                public void progress(String key, double percent){
                    WritableMap event = Arguments.createMap();
                    event.putDouble("progress", percent);
                    sendEvent(reactContext,"upload_progress_listener",event);
                }
            }, null));
    }
    /**
     * JavaScript receives this by subscribing to the event name on the device event emitter.
     */
    private void sendEvent(ReactContext reactContext, String eventName, WritableMap event){
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, event);
    }
    /**
     * Instance state that each call overwrites with the full bytes of the last image read.
     */
    byte[] bytes;
    public File getUriToBytes(Uri uri, ContentResolver resolver) {
        Bitmap photoBmp = null;
        try {
            InputStream inputStream = resolver.openInputStream(uri);
            //获取到byte数组
            bytes = readStream(inputStream);
            //inSampleSize设为1表示原比例
            int inSampleSize = 1;

            //先完整解码一次，分别获取宽高
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode is at full size, only to learn the dimensions; options is not
            // applied yet.
            photoBmp = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
            float width = photoBmp.getWidth();
            float height = photoBmp.getHeight();

            //图片宽高都大于这个值时，进行压缩
            int maxSize = 1000;
            int minSize = 800;
            // Example: a 3000x2000 image gives scales 3 and 2, so the smaller, 2, is used, which
            // is already even. A 2500x1200 image gives 1, which is bumped to 2. If either side is
            // 1000 or less, the sample size stays 1.
            if (width > maxSize && height > maxSize) {
                int widthScale = (int) (width / minSize);
                int heightScale = (int) (height / minSize);
                if (widthScale < heightScale) {
                    inSampleSize = widthScale;
                } else {
                    inSampleSize = heightScale;
                }
                //采样率为奇数时补成偶数
                if (inSampleSize % 2 != 0) {
                    inSampleSize++;
                }
            }

            //按采样率重新解码
            options.inSampleSize = inSampleSize;
            // BitmapFactory treats inSampleSize as a power of 2 and rounds other values down.
            photoBmp = BitmapFactory.decodeByteArray(bytes,0,bytes.length,options);
        } catch (Exception e) {
            // If reading or the first decode fails, photoBmp stays null and the method returns
            // null.
            System.out.println(e.getMessage());
        }
        if (photoBmp == null) {
            return null;
        }
        // mkdir creates only this one folder, directly under the storage root.
        File imagePathDir = new File(Environment.getExternalStorageDirectory(), File.separator + "child_girls/");
        if (!imagePathDir.exists()) {
            imagePathDir.mkdir();
        }
        String name = System.currentTimeMillis() + ".png";
        File imageFile = new File(imagePathDir, name);
        try (FileOutputStream outStream = new FileOutputStream(imageFile)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            photoBmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The file is returned even if writing it threw.
        return imageFile;
    }
    /**
     * Reads the whole stream into memory in 1 KB chunks and closes both streams once the end is
     * reached.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        int len = -1;
        while((len = inStream.read(buffer)) != -1){
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();
        outStream.close();
        inStream.close();
        return data;
    }
}
