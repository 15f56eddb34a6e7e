/*
 * Copies a downloaded APK stream into an output while enforcing an expected byte size, honoring
 * cancellation and computing a SHA-256 digest over the same bytes. It reports progress as whole
 * percentages and throws IOException on any mismatch.
 */
package com.pelralin.pokerclockbeta;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class TvApkDownload {
interface Cancellation { boolean cancelled(); }
interface Progress { void update(int percent); }
static void copyVerified(InputStream input, OutputStream output, long expectedSize, String expectedSha256, Cancellation cancellation, Progress progress) throws Exception {
// The upper bound reuses the manifest limit, and the positive lower bound keeps the percentage
// division below from dividing by zero.
if (expectedSize <= 0 || expectedSize > TvUpdateManifest.MAX_APK_BYTES) throw new IOException("安装包大小无效");
MessageDigest digest=MessageDigest.getInstance("SHA-256"); byte[] buffer=new byte[32768]; long copied=0; int lastPercent=-1, read;
// A chunk that pushes the total past expectedSize is rejected before it is written. Progress only
// fires on change: with expectedSize 200000, a first 32768-byte chunk gives 100*32768/200000 = 16.
while((read=input.read(buffer))!=-1){ if(cancellation.cancelled()) throw new IOException("下载已取消"); copied+=read; if(copied>expectedSize) throw new IOException("安装包大小校验失败"); output.write(buffer,0,read); digest.update(buffer,0,read); int percent=(int)(100L*copied/expectedSize); if(percent!=lastPercent){progress.update(percent);lastPercent=percent;} }
if(cancellation.cancelled()) throw new IOException("下载已取消");
StringBuilder actual=new StringBuilder(); for(byte value:digest.digest()) actual.append(String.format(Locale.ROOT,"%02x",value&255));
// A stream that ends early is caught here by the size comparison. Bytes already written to output
// remain there when this throws.
if(copied!=expectedSize||!actual.toString().equalsIgnoreCase(expectedSha256)) throw new IOException("安装包不完整或校验失败，请重新下载");
}
}
