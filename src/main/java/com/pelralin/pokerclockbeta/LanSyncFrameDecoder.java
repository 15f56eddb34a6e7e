/*
 * Splits a byte stream into newline-terminated UTF-8 lines and hands each nonempty line to a
 * Listener. The single buffer carries an unfinished line across accept calls, so one decoder
 * serves one stream, and reset drops any partial line.
 */
package com.pelralin.pokerclockbeta;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class LanSyncFrameDecoder {
  static final int MAX_FRAME_BYTES = 64 * 1024;

  interface Listener {
    void onFrame(String line) throws Exception;
  }

  static final class FrameTooLargeException extends Exception {
    FrameTooLargeException() {
      super("LAN frame exceeds limit");
    }
  }

  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  void accept(byte[] chunk, Listener listener) throws Exception {
    accept(chunk, 0, chunk.length, listener);
  }

  void accept(byte[] chunk, int start, int count, Listener listener)
      throws Exception {
    if (chunk == null || listener == null) {
      throw new IllegalArgumentException("missing frame input");
    }
    for (int index = start; index < start + count; index++) {
      byte value = chunk[index];
      if (value == '\n') {
        byte[] frame = buffer.toByteArray();
        // The buffer is cleared before the callback, so a listener that throws leaves no stale
        // bytes behind.
        buffer.reset();
        int end = frame.length;
        // One trailing CR is stripped, so "ab\r\n" yields "ab", and blank lines reach no listener.
        if (end > 0 && frame[end - 1] == '\r') {
          end--;
        }
        if (end > 0) {
          listener.onFrame(new String(frame, 0, end, StandardCharsets.UTF_8));
        }
        continue;
      }
      // A line may hold up to 65536 bytes. The next non-newline byte clears the buffer and throws,
      // and the rest of the chunk is not read.
      if (buffer.size() >= MAX_FRAME_BYTES) {
        buffer.reset();
        throw new FrameTooLargeException();
      }
      buffer.write(value);
    }
  }

  void reset() {
    buffer.reset();
  }
}
