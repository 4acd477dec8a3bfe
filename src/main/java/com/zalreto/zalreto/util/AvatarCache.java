/*
 * Keeps one avatar image in the app's private files directory and records its absolute path in
 * SharedPreferences. saveFromUri (a picked image, shrunk and re-encoded as JPEG) and
 * saveRemoteAvatar (Base64 bytes) both overwrite the same file and path entry. loadBitmap and
 * toBase64 read it back through getAvatarPath, which treats a recorded path whose file is gone as
 * no avatar. clear removes the file and the entry together.
 */
package com.zalreto.zalreto.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.zalreto.zalreto.ZalretoApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 头像本地缓存 + Base64 编解码工具。
 *
 * <p>本地：JPEG → filesDir/avatar.png，SharedPreferences 记录路径。
 * <p>Base64：{@link #toBase64()} 导出缓存头像，{@link #saveRemoteAvatar(String)} 写入缓存。
 */
public final class AvatarCache {

    private static final String PREFS = "zalreto_avatar";
    private static final String KEY_PATH = "avatar_path";
    private static final String AVATAR_FILE = "avatar.png";
    /**
     * Longest edge in pixels; both sides keep their ratio when one of them exceeds it.
     */
    private static final int MAX_SIZE = 256; // 最大边长
    private static final int JPEG_QUALITY = 90;

    private AvatarCache() {}

    private static SharedPreferences prefs() {
        return ZalretoApp.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 获取已缓存头像文件路径，无则返回 null。 */
    public static String getAvatarPath() {
        // A path that was never saved comes back as the empty default, which this check turns into
        // null.
        String path = prefs().getString(KEY_PATH, "");
        if (path.isEmpty()) return null;
        File file = new File(path);
        // A recorded path whose file has been deleted counts as no avatar, so loadBitmap and
        // toBase64 return null.
        return file.exists() ? path : null;
    }

    /** 从 URI 加载图片并压缩缓存。 */
    public static String saveFromUri(Context context, Uri uri) {
        try {
            // This decodes the full-size image; a missing URI, denied access, a decode error or
            // running out of memory lands in the catch and yields null.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            if (bitmap == null) return null;

            // 缩放到 MAX_SIZE
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Only shrinks and never enlarges, e.g. 1024x768 gives ratio 0.25 and 256x192, while
            // 200x100 is kept as is.
            if (w > MAX_SIZE || h > MAX_SIZE) {
                float ratio = (float) MAX_SIZE / Math.max(w, h);
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        Math.round(w * ratio), Math.round(h * ratio), true);
            }

            // 以 JPEG 格式保存
            File outFile = new File(context.getFilesDir(), AVATAR_FILE);
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
                fos.flush();
            }

            // The path is recorded only after the file has been written, so a failed write leaves
            // the old entry in place.
            prefs().edit().putString(KEY_PATH, outFile.getAbsolutePath()).apply();
            return outFile.getAbsolutePath();
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /** 加载头像 Bitmap。 */
    public static Bitmap loadBitmap() {
        String path = getAvatarPath();
        if (path == null) return null;
        return BitmapFactory.decodeFile(path);
    }

    /** 将本地缓存的头像编码为 Base64 字符串。 */
    public static String toBase64() {
        String path = getAvatarPath();
        if (path == null) return null;
        try {
            // Decoding and re-compressing means the output is always JPEG bytes, whatever
            // decodable image the file holds.
            Bitmap bmp = BitmapFactory.decodeFile(path);
            if (bmp == null) return null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, baos);
            // NO_WRAP yields a single line with no line breaks.
            return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** 将 Base64 头像写入本地缓存。 */
    public static boolean saveRemoteAvatar(String base64) {
        if (base64 == null || base64.isEmpty()) return false;
        try {
            // Malformed Base64 throws IllegalArgumentException, which the catch turns into false.
            byte[] data = Base64.decode(base64, Base64.NO_WRAP);
            // Rejecting empty data keeps an existing avatar from being replaced by an empty file.
            if (data.length == 0) return false;
            File outFile = new File(ZalretoApp.getContext().getFilesDir(), AVATAR_FILE);
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                // The bytes are stored unchanged; they are decoded only later, where loadBitmap
                // and toBase64 return null if they are not an image.
                fos.write(data);
                fos.flush();
            }
            prefs().edit().putString(KEY_PATH, outFile.getAbsolutePath()).apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 清除头像缓存。 */
    public static void clear() {
        String path = getAvatarPath();
        if (path != null) {
            new File(path).delete();
        }
        // The whole preference file is cleared, and it holds only the path entry.
        prefs().edit().clear().apply();
    }
}
