/*
 * Computes HMAC-SHA256 signatures as lowercase hex over UTF-8 text and checks a received signature
 * against one. matches recomputes the signature through hmacHex and compares the two through
 * constantTimeEquals, so a caller needs only the shared key, the message and the received hex.
 */
package com.pelralin.pokerclockbeta;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class LanSyncCrypto {
  private LanSyncCrypto() {}

  static String hmacHex(String key, String message) {
    // An empty key is rejected here, but a null message is signed as the text "null" through
    // String.valueOf.
    if (key == null || key.isEmpty()) {
      throw new IllegalArgumentException("empty HMAC key");
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(
          new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      byte[] digest = mac.doFinal(String.valueOf(message).getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder(digest.length * 2);
      for (byte item : digest) {
        // Masking with 0xff keeps negative bytes at two digits, so byte -1 becomes "ff" and the
        // 32-byte digest gives 64 characters.
        out.append(String.format("%02x", item & 0xff));
      }
      return out.toString();
    } catch (Exception err) {
      throw new IllegalStateException("HMAC unavailable", err);
    }
  }

  static boolean matches(String key, String message, String signature) {
    if (signature == null || signature.isEmpty()) {
      throw new IllegalArgumentException("empty signature");
    }
    // Lowercasing lets upper-case hex from the sender match the lowercase output of hmacHex.
    return constantTimeEquals(hmacHex(key, message), signature.toLowerCase());
  }

  static boolean constantTimeEquals(String left, String right) {
    // MessageDigest.isEqual takes the same time no matter where the first differing byte is.
    return MessageDigest.isEqual(
        String.valueOf(left).getBytes(StandardCharsets.UTF_8),
        String.valueOf(right).getBytes(StandardCharsets.UTF_8));
  }
}
