/*
 * Computes SHA-256 digests as uppercase hex strings for three things: a file's bytes, the signing
 * certificate of the running app, and the signing certificate inside an APK archive on disk. The
 * file digest reports problems as IOException, while the two certificate methods return an empty
 * string on any failure or missing input. On Android P and later, both certificate methods first
 * try the signing-certificates API and fall back to the older signatures field when that gives no
 * digest. Only the first certificate in the array is hashed, through certDigest and toHexUpper.
 */
package com.zalreto.zalreto.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** SHA-256 校验：文件摘要与应用签名证书摘要 */
public final class UpdateVerifier {

    /**
     * Private constructor; the class holds only static helpers.
     */
    private UpdateVerifier() {
    }

    /**
     * Throws IOException for a null argument, a directory or a missing file, and also wraps the
     * case where SHA-256 is unavailable.
     */
    public static String sha256Hex(File file) throws IOException {
        if (file == null || !file.isFile()) {
            throw new IOException("文件不存在");
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 算法不可用", e);
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Reads in 16 KB chunks so large files are hashed without being loaded whole; the loop
            // ends once read returns no more bytes.
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        } finally {
            // Close errors are ignored so they do not replace the digest result or an earlier read
            // exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return toHexUpper(md.digest());
    }

    /** 本机当前应用签名证书 SHA-256（大写十六进制） */
    public static String installedCertSha256(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi != null && pi.signingInfo != null) {
                    // With multiple signers the current content signers are used; with one signer
                    // the rotation history is used, whose index 0 is the original certificate.
                    Signature[] sigs = pi.signingInfo.hasMultipleSigners()
                            ? pi.signingInfo.getApkContentsSigners()
                            : pi.signingInfo.getSigningCertificateHistory();
                    String digest = certDigest(sigs);
                    if (!digest.isEmpty()) {
                        return digest;
                    }
                }
            }
            // Reached on versions before P, or when the newer API gave no digest.
            @SuppressWarnings("deprecation")
            PackageInfo legacy = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return certDigest(legacy != null ? legacy.signatures : null);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** APK 文件的签名证书 SHA-256 */
    public static String apkCertSha256(Context context, File apkFile) {
        // A missing context or a path that is not a regular file gives an empty string without
        // touching the package manager.
        if (context == null || apkFile == null || !apkFile.isFile()) {
            return "";
        }
        String path = apkFile.getAbsolutePath();
        try {
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi != null && pi.signingInfo != null) {
                    Signature[] sigs = pi.signingInfo.hasMultipleSigners()
                            ? pi.signingInfo.getApkContentsSigners()
                            : pi.signingInfo.getSigningCertificateHistory();
                    String digest = certDigest(sigs);
                    if (!digest.isEmpty()) {
                        return digest;
                    }
                }
            }
            // Fallback for versions before P, or when the signing-certificates API gave no digest.
            @SuppressWarnings("deprecation")
            PackageInfo pi = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (pi != null && pi.applicationInfo != null) {
                pi.applicationInfo.sourceDir = path;
                pi.applicationInfo.publicSourceDir = path;
            }
            // A null PackageInfo, as when the file cannot be parsed as an archive, gives an empty
            // string.
            return pi != null ? certDigest(pi.signatures) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String certDigest(Signature[] sigs) {
        // An empty string is returned when there is no certificate or the first slot is null;
        // otherwise only the first certificate's encoded bytes are hashed.
        if (sigs == null || sigs.length == 0 || sigs[0] == null) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return toHexUpper(md.digest(sigs[0].toByteArray()));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    private static String toHexUpper(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes two hex digits, high nibble first, and masking with 0xF drops sign
            // bits from negative bytes. For example, byte -1 gives "ff", which is uppercased to
            // "FF".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString().toUpperCase(Locale.ROOT);
    }

}
