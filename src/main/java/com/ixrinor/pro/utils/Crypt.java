package com.ixrinor.pro.utils;

import android.content.Context;
import android.util.Base64;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrinor.pro.data.VideoInfo;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a recorded file's VideoInfo for Api.sendVideoEncryptyedInfo.
 * <p>
 * Wire format: Base64 (standard alphabet, no line breaks) of IV || ciphertext, where
 * <ul>
 * <li>IV is 16 random bytes,</li>
 * <li>ciphertext is AES-128/CBC/PKCS5Padding, key = the 16 ASCII bytes of {@link #KEY}, of the
 * UTF-8 JSON of the VideoInfo: {"uuid","checksum" (md5),"file_size","ts" (seconds),"lat","lng"
 * (strings, "" without a position),"duration"}.</li>
 * </ul>
 * The server decrypts with the same key. The string is also what is kept for a later retry when
 * sending fails.
 */
public class Crypt {

    private static final String KEY = "ixrinor.pro.vi.k";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public Crypt(Context context) {
    }

    public String getEncryptedAndFormattedData(VideoInfo info) {
        try {
            byte[] json = new ObjectMapper().writeValueAsBytes(info);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("US-ASCII"), "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(json);
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
