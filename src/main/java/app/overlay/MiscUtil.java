/*
 * Static helpers of three kinds: storing an avatar image in app-private files with its path kept
 * in shared preferences, an on/off preference for the float ball, and byte-level routines for hex,
 * little-endian integers, XOR, concatenation, deflate/inflate, Poly1305 tags, keyset checks and
 * hashed bucket lookup. The avatar methods all use the "avatar_path" key of the "zalreto_avatar"
 * preferences and the outOfMemory flag. The save and encode methods clear that flag before they
 * start, and the flag is set whenever decoding or compressing runs out of memory. The save methods
 * write avatar.png, which getAvatarPath, loadAvatarBitmap and clearAvatar later find, read or
 * delete. poly1305Mac builds on readUInt32LE and storeUInt32LE, and readUIntLE builds on
 * readFully.
 */
package app.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.zalreto.zalreto.ZalretoApp;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

public abstract class MiscUtil {
    // Set when the last avatar operation ran out of memory.
    public static volatile boolean outOfMemory;

    /**
     * Deletes the stored file first, because clearing the preferences afterwards removes every key
     * in that file and with it the only record of where the file lives.
     */
    public static void clearAvatar() {
        String avatarPath = getAvatarPath();
        if (avatarPath != null) {
            new File(avatarPath).delete();
        }
        ZalretoApp.appContext.getSharedPreferences("zalreto_avatar", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Loops because a single read may return fewer bytes than asked; a length of 0 returns an
     * empty array without reading.
     */
    public static byte[] readFully(InputStream inputStream, int length) throws IOException {
        byte[] buffer = new byte[length];
        int read;
        for (int offset = 0; offset < length; offset += read) {
            read = inputStream.read(buffer, offset, length - offset);
            // A negative count means the stream ended before length bytes arrived.
            if (read < 0) {
                throw new IllegalStateException("Not enough bytes to read: " + length);
            }
        }
        return buffer;
    }

    public static byte[] deflate(byte[] data) throws IOException {
        // Level 1 is the fastest, lightest compression setting.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Closing the stream finishes the compressed output before the finally block ends the
        // deflater and frees its native memory, so the bytes are complete by the time toByteArray
        // runs.
        try (DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream, deflater)) {
            deflaterOutputStream.write(data);
        } finally {
            deflater.end();
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static byte[] concat(byte[]... chunks) throws GeneralSecurityException {
        int total = 0;
        for (byte[] chunk : chunks) {
            // Written as a subtraction so that the check itself cannot overflow; for example,
            // chunks of Integer.MAX_VALUE and 1 bytes throw instead of wrapping to a negative
            // total.
            if (total > Integer.MAX_VALUE - chunk.length) {
                throw new GeneralSecurityException("exceeded size limit");
            }
            total += chunk.length;
        }
        byte[] result = new byte[total];
        int offset = 0;
        for (byte[] chunk : chunks) {
            System.arraycopy(chunk, 0, result, offset, chunk.length);
            offset += chunk.length;
        }
        return result;
    }

    public static String hexEncode(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking turns a signed byte into 0..255; for example, -1 becomes 255 and prints as
            // "ff", high nibble first.
            int i = b & 255;
            sb.append("0123456789abcdef".charAt(i / 16));
            sb.append("0123456789abcdef".charAt(i % 16));
        }
        return sb.toString();
    }

    public static byte[] hexDecode(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Expected a string of even length");
        }
        int size = hex.length() / 2;
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++) {
            int position = i * 2;
            // Character.digit returns -1 for any character that is not a hex digit and accepts
            // both upper and lower case; for example, "0aFf" decodes to {10, -1}.
            int high = Character.digit(hex.charAt(position), 16);
            int low = Character.digit(hex.charAt(position + 1), 16);
            if (high == -1 || low == -1) {
                throw new IllegalArgumentException("input is not hexadecimal");
            }
            result[i] = (byte) (high * 16 + low);
        }
        return result;
    }

    public static String getAvatarPath() {
        // An empty default stands for "never saved". A recorded path whose file has since
        // disappeared also yields null, but the stale preference is left in place.
        String path = ZalretoApp.appContext.getSharedPreferences("zalreto_avatar", Context.MODE_PRIVATE).getString("avatar_path", "");
        if (path.isEmpty()) {
            return null;
        }
        if (new File(path).exists()) {
            return path;
        }
        return null;
    }

    // Checks that the file begins with the given bytes.
    public static boolean startsWithBytes(File file, byte[] expected) {
        // Returns false if the file is shorter than expected or cannot be read. An empty expected
        // array matches any file that opens.
        try {
            try (InputStream inputStream = new FileInputStream(file)) {
                int length = expected.length;
                byte[] buffer = new byte[length];
                int offset;
                int read;
                for (offset = 0; offset < length; offset += read) {
                    read = inputStream.read(buffer, offset, length - offset);
                    if (read <= 0) {
                        break;
                    }
                }
                return offset == expected.length && Arrays.equals(buffer, expected);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Decodes the image at uri, shrinks it to at most 256 pixels on its longest side, saves it as
     * JPEG at quality 90 into avatar.png, and records the absolute path. Every failure returns
     * null, and an out-of-memory failure also sets outOfMemory.
     */
    public static String saveAvatarFromUri(Context context, Uri uri) {
        // Cleared first, so the flag describes only this call.
        outOfMemory = false;
        Bitmap scaled = null;
        Bitmap decoded = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels; the stream is then
            // used up, so a second stream has to be opened to decode.
            options.inJustDecodeBounds = true;
            try (InputStream boundsStream = context.getContentResolver().openInputStream(uri)) {
                if (boundsStream == null) {
                    return null;
                }
                BitmapFactory.decodeStream(boundsStream, null, options);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            int outWidth = options.outWidth;
            int outHeight = options.outHeight;
            int sampleSize = 1;
            if (outWidth > 0 && outHeight > 0) {
                // Doubles the sample size while both sides would still be at least 512 after
                // halving. Example: a 3000x2000 source stops at 2, because 4 would give 750x500,
                // and 500 is below 512.
                while (outWidth / (sampleSize * 2) >= 512 && outHeight / (sampleSize * 2) >= 512) {
                    sampleSize *= 2;
                }
            }
            decodeOptions.inSampleSize = sampleSize;
            try (InputStream imageStream = context.getContentResolver().openInputStream(uri)) {
                if (imageStream == null) {
                    return null;
                }
                decoded = BitmapFactory.decodeStream(imageStream, null, decodeOptions);
            }
            if (decoded == null) {
                return null;
            }
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            if (width > 256 || height > 256) {
                // Scales the longer side to exactly 256 and keeps the aspect ratio, with at least
                // 1 pixel per side. Continuing the example, a 1500x1000 decode becomes 256x171.
                float scale = 256.0f / ((float) Math.max(width, height));
                scaled = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(((float) width) * scale)), Math.max(1, Math.round(((float) height) * scale)), true);
            }
            Bitmap source = scaled != null ? scaled : decoded;
            File file = new File(context.getFilesDir(), "avatar.png");
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                if (!source.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)) {
                    return null;
                }
                fileOutputStream.flush();
            }
            // The path is recorded only after the file has been fully written and flushed, so a
            // failed write leaves any earlier record in place.
            ZalretoApp.appContext.getSharedPreferences("zalreto_avatar", Context.MODE_PRIVATE).edit().putString("avatar_path", file.getAbsolutePath()).apply();
            return file.getAbsolutePath();
        } catch (OutOfMemoryError e) {
            outOfMemory = true;
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            // Both bitmaps are recycled on every exit path; the identity check stops one object
            // from being recycled twice.
            if (scaled != null && scaled != decoded && !scaled.isRecycled()) {
                scaled.recycle();
            }
            if (decoded != null && !decoded.isRecycled()) {
                decoded.recycle();
            }
        }
    }

    /**
     * Writes the decoded bytes as is, without image decoding. Null or empty input returns false
     * without touching outOfMemory, and malformed Base64 is caught and returns false.
     */
    public static boolean saveAvatarFromBase64(String encoded) {
        if (encoded != null && !encoded.isEmpty()) {
            outOfMemory = false;
            try {
                byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
                if (data.length == 0) {
                    return false;
                }
                File filesDir = ZalretoApp.appContext.getFilesDir();
                File file = new File(filesDir, "avatar.png");
                // When the file already holds exactly these bytes (same length and same leading
                // bytes, which together means the whole content), the write and the preference
                // update are skipped.
                if (file.exists() && file.length() == data.length && startsWithBytes(file, data)) {
                    return true;
                }
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    fileOutputStream.write(data);
                    fileOutputStream.flush();
                }
                ZalretoApp.appContext.getSharedPreferences("zalreto_avatar", Context.MODE_PRIVATE).edit().putString("avatar_path", file.getAbsolutePath()).apply();
                return true;
            } catch (OutOfMemoryError e) {
                outOfMemory = true;
                return false;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static void setFloatBallEnabled(Activity activity, boolean enabled) {
        activity.getSharedPreferences("zalreto_float_ball", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
    }

    /**
     * Reads from x and y and writes to output starting at each buffer's position, so all three
     * positions advance by length.
     */
    public static final void xorBuffers(ByteBuffer output, ByteBuffer x, ByteBuffer y, int length) {
        if (length < 0 || x.remaining() < length || y.remaining() < length || output.remaining() < length) {
            throw new IllegalArgumentException("That combination of buffers, offsets and length to xor result in out-of-bond accesses.");
        }
        for (int i = 0; i < length; i++) {
            output.put((byte) (x.get() ^ y.get()));
        }
    }

    public static final byte[] xor(byte[] x, int offsetX, byte[] y, int offsetY, int length) {
        // The bounds are written as length subtractions so that offset plus length cannot
        // overflow.
        if (length < 0 || x.length - length < offsetX || y.length - length < offsetY) {
            throw new IllegalArgumentException("That combination of buffers, offsets and length to xor result in out-of-bond accesses.");
        }
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (x[i + offsetX] ^ y[i + offsetY]);
        }
        return result;
    }

    /**
     * Both arrays must have the same length, and the result is a new array of that length.
     */
    public static final byte[] xor(byte[] x, byte[] y) {
        if (x.length != y.length) {
            throw new IllegalArgumentException("The lengths of x and y should match.");
        }
        return xor(x, 0, y, 0, x.length);
    }

    public static boolean isFloatBallEnabled(Context context) {
        return context.getSharedPreferences("zalreto_float_ball", Context.MODE_PRIVATE).getBoolean("enabled", false);
    }

    /**
     * Writes length bytes, least significant first; for example, value 0x1234 with length 2 writes
     * 0x34 and then 0x12.
     */
    public static void writeLittleEndian(ByteArrayOutputStream byteArrayOutputStream, long value, int length) throws IOException {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) ((value >> (i * 8)) & 255);
        }
        byteArrayOutputStream.write(bytes);
    }

    public static void writeUInt16(ByteArrayOutputStream byteArrayOutputStream, int value) throws IOException {
        writeLittleEndian(byteArrayOutputStream, value, 2);
    }

    public static long readUInt32LE(int offset, byte[] data) {
        // Byte 3 is shifted into the int's sign bit, so the final mask with 0xffffffffL keeps the
        // value unsigned; for example, bytes {1,0,0,0x80} give 2147483649.
        int low = data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16;
        return ((data[offset + 3] & 0xff) << 24 | low) & 0xffffffffL;
    }

    /**
     * Keeps only the low 32 bits of value, least significant byte first at offset.
     */
    public static void storeUInt32LE(byte[] output, long value, int offset) {
        int i = 0;
        while (i < 4) {
            output[offset + i] = (byte) (value & 255);
            i++;
            value >>= 8;
        }
    }

    /**
     * Same two-pass decode as saving, but with a 256-pixel threshold, so the result is roughly 256
     * to 511 pixels on its shorter side. The caller owns the returned bitmap. This method sets
     * outOfMemory but never clears it.
     */
    public static Bitmap loadAvatarBitmap() {
        String avatarPath = getAvatarPath();
        if (avatarPath == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(avatarPath, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            int width = options.outWidth;
            int height = options.outHeight;
            int sampleSize = 1;
            if (width > 0 && height > 0) {
                while (width / (sampleSize * 2) >= 256 && height / (sampleSize * 2) >= 256) {
                    sampleSize *= 2;
                }
            }
            decodeOptions.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(avatarPath, decodeOptions);
        } catch (OutOfMemoryError e) {
            outOfMemory = true;
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Re-encodes the stored avatar as JPEG at quality 90 and returns it as Base64 without line
     * breaks, or null on any failure. The bitmap is recycled before returning in every case, so it
     * never leaves this method.
     */
    public static String encodeAvatarBase64() {
        outOfMemory = false;
        Bitmap bitmap = loadAvatarBitmap();
        if (bitmap == null) {
            return null;
        }
        try {
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream)) {
                    return null;
                }
                return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
            }
        } catch (OutOfMemoryError e) {
            outOfMemory = true;
            return null;
        } catch (Exception e) {
            // falls through to return null
        } finally {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return null;
    }

    /**
     * Inflates compressedSize bytes from the stream into an array of exactly uncompressedSize
     * bytes. Each 2048-byte chunk is fed to the inflater and written just after the output
     * produced so far.
     */
    public static byte[] populateDecompressedData(FileInputStream fileInputStream, int compressedSize, int uncompressedSize) throws IOException {
        Inflater inflater = new Inflater();
        byte[] result;
        try {
            result = new byte[uncompressedSize];
            byte[] buffer = new byte[2048];
            int totalRead = 0;
            int totalInflated = 0;
            // The loop stops once the inflater reports the end of the data, asks for a preset
            // dictionary, or the expected compressed byte count has been read.
            while (!inflater.finished() && !inflater.needsDictionary() && totalRead < compressedSize) {
                int read = fileInputStream.read(buffer);
                if (read < 0) {
                    throw new IllegalStateException("Invalid zip data. Stream ended after " + totalRead + " bytes. Expected " + compressedSize + " bytes");
                }
                inflater.setInput(buffer, 0, read);
                try {
                    totalInflated += inflater.inflate(result, totalInflated, uncompressedSize - totalInflated);
                    totalRead += read;
                } catch (DataFormatException e) {
                    throw new IllegalStateException(e.getMessage());
                }
            }
            // The count must match exactly: stopping early because of a dictionary request, or
            // reading past compressedSize in the last chunk, also fails here.
            if (totalRead != compressedSize) {
                throw new IllegalStateException("Didn't read enough bytes during decompression. expected=" + compressedSize + " actual=" + totalRead);
            }
            if (!inflater.finished()) {
                throw new IllegalStateException("Inflater did not finish");
            }
        } finally {
            // Ending the inflater frees its native memory even when decompression throws.
            inflater.end();
        }
        return result;
    }

    /**
     * Assembles length bytes, least significant first; for example, bytes {0x01,0x02} with length
     * 2 give 513.
     */
    public static long readUIntLE(InputStream inputStream, int length) throws IOException {
        byte[] bytes = readFully(inputStream, length);
        long value = 0L;
        for (int i = 0; i < length; i++) {
            value += (long) (bytes[i] & 0xff) << i * 8;
        }
        return value;
    }

    // Computes a 16-byte Poly1305 tag of data under a 32-byte one-time key.
    public static byte[] poly1305Mac(byte[] key, byte[] data) {
        if (key.length != 32) {
            throw new IllegalArgumentException("The key length in bytes must be 32.");
        }
        // The key's first 16 bytes become r, split into five 26-bit limbs from overlapping 4-byte
        // reads and clamped by the masks as Poly1305 requires; bytes 16 to 31 are added at the
        // end.
        long r0 = readUInt32LE(0, key) & 0x3ffffffL;
        long r1 = readUInt32LE(3, key) >> 2 & 0x3ffff03L;
        long r2 = readUInt32LE(6, key) >> 4 & 0x3ffc0ffL;
        long r3 = readUInt32LE(9, key) >> 6 & 0x3f03fffL;
        long r4 = readUInt32LE(12, key) >> 8 & 0xfffffL;
        // These are limbs times 5, because 2^130 is congruent to 5 modulo the prime 2^130-5, so
        // products that wrap past the top limb fold back multiplied by 5.
        long s1 = r1 * 5L;
        long s2 = r2 * 5L;
        long s3 = r3 * 5L;
        long s4 = r4 * 5L;
        byte[] block = new byte[17];
        long h1 = 0L;
        int offset = 0;
        long h2 = 0L;
        long h3 = 0L;
        long h4 = 0L;
        long h0 = 0L;
        while (offset < data.length) {
            int blockLength = Math.min(16, data.length - offset);
            System.arraycopy(data, offset, block, 0, blockLength);
            // A full block gets a 1 in byte 16, which the limb-4 term places at bit 128. A shorter
            // tail gets its 1 right after the data, with zeros after it; for example, a 5-byte
            // tail sets block[5] to 1 and clears bytes 6 to 16.
            block[blockLength] = 1;
            if (blockLength != 16) {
                blockLength++;
                Arrays.fill(block, blockLength, 17, (byte) 0);
            }
            long acc0 = h0 + (readUInt32LE(0, block) & 0x3ffffffL);
            long acc1 = h1 + (readUInt32LE(3, block) >> 2 & 0x3ffffffL);
            long acc2 = h2 + (readUInt32LE(6, block) >> 4 & 0x3ffffffL);
            long acc3 = h3 + (readUInt32LE(9, block) >> 6 & 0x3ffffffL);
            long acc4 = h4 + (readUInt32LE(12, block) >> 8 & 0x3ffffffL | block[16] << 24);
            // Multiplies the accumulator by r, carrying each limb's excess above 26 bits into the
            // next; the top carry wraps into limb 0, multiplied by 5.
            long d0 = acc4 * s1 + (acc3 * s2 + (acc2 * s3 + (acc1 * s4 + acc0 * r0)));
            long d1 = acc4 * s2 + (acc3 * s3 + (acc2 * s4 + (acc1 * r0 + acc0 * r1))) + (d0 >> 26);
            long d2 = acc4 * s3 + (acc3 * s4 + (acc2 * r0 + (acc1 * r1 + acc0 * r2))) + (d1 >> 26);
            long d3 = acc4 * s4 + (acc3 * r0 + (acc2 * r1 + (acc1 * r2 + acc0 * r3))) + (d2 >> 26);
            long d4 = acc4 * r0 + (acc3 * r1 + (acc2 * r2 + (acc1 * r3 + acc0 * r4))) + (d3 >> 26);
            h4 = d4 & 0x3ffffffL;
            long carry = (d4 >> 26) * 5L + (d0 & 0x3ffffffL);
            h1 = (d1 & 0x3ffffffL) + (carry >> 26);
            offset += 16;
            h2 = d2 & 0x3ffffffL;
            h3 = d3 & 0x3ffffffL;
            h0 = carry & 0x3ffffffL;
        }
        // Finishes carry propagation so that every limb fits in 26 bits before the final
        // reduction.
        long c2 = h2 + (h1 >> 26);
        long f2 = c2 & 0x3ffffffL;
        long c3 = h3 + (c2 >> 26);
        long f3 = c3 & 0x3ffffffL;
        long c4 = h4 + (c3 >> 26);
        long f4 = c4 & 0x3ffffffL;
        long c0 = (c4 >> 26) * 5L + h0;
        long f0 = c0 & 0x3ffffffL;
        long f1 = (h1 & 0x3ffffffL) + (c0 >> 26);
        // g is h + 5 - 2^130. If g is negative, h was already below the prime and is kept;
        // otherwise g is used. The sign mask chooses between them without branching.
        long g0 = f0 + 5L;
        long g1 = f1 + (g0 >> 26);
        long g2 = f2 + (g1 >> 26);
        long g3 = f3 + (g2 >> 26);
        long g4 = f4 + (g3 >> 26) - 67108864L;
        long mask = g4 >> 63;
        long notMask = ~mask;
        long out1 = f1 & mask | g1 & 0x3ffffffL & notMask;
        long out2 = f2 & mask | g2 & 0x3ffffffL & notMask;
        long out3 = f3 & mask | g3 & 0x3ffffffL & notMask;
        // Repacks the 26-bit limbs into four 32-bit words and adds the key's second half with
        // carries, modulo 2^128. For empty data, h stays 0, so the tag is simply key bytes 16 to
        // 31.
        long word0 = readUInt32LE(16, key) + ((f0 & mask | g0 & 0x3ffffffL & notMask | out1 << 26) & 0xffffffffL);
        long word1 = readUInt32LE(20, key) + ((out1 >> 6 | out2 << 20) & 0xffffffffL) + (word0 >> 32);
        long word2 = readUInt32LE(24, key) + ((out2 >> 12 | out3 << 14) & 0xffffffffL) + (word1 >> 32);
        long word3 = readUInt32LE(28, key) + (((g4 & notMask | f4 & mask) << 8 | out3 >> 18) & 0xffffffffL) + (word2 >> 32) & 0xffffffffL;
        byte[] tag = new byte[16];
        storeUInt32LE(tag, word0 & 0xffffffffL, 0);
        storeUInt32LE(tag, word1 & 0xffffffffL, 4);
        storeUInt32LE(tag, word2 & 0xffffffffL, 8);
        storeUInt32LE(tag, word3, 12);
        return tag;
    }
}
