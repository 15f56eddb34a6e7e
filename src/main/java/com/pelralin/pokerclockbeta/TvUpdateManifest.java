/*
 * Authenticates an update manifest by checking a SHA256withRSA signature over its raw bytes, then
 * parses it into final fields and rejects it unless it meets fixed rules. These rules are schema
 * 1, this package, a revision no lower than minimumRevision, a version name of "N" plus digits,
 * bounded sizes and a 64-hex-digit digest. The URL predicates layer host, path and query checks on
 * isHttps, and the hosts come from TvEndpointSelection.
 */
package com.pelralin.pokerclockbeta;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvUpdateManifest {
static final String PACKAGE="com.pelralin.pokerclockbeta";
/**
 * 100 × 1024 × 1024 = 104857600 bytes; TvApkDownload also enforces this bound.
 */
static final long MAX_APK_BYTES=100L*1024L*1024L;
final long revision; final int versionCode; final String versionName; final int minSdk; final long apkSize; final String apkUrl, apkSha256, notes, tvUrl; final List<String> updateUrls;
private TvUpdateManifest(JSONObject object) throws Exception{
revision=object.getLong("revision");versionCode=object.getInt("versionCode");versionName=object.getString("versionName");minSdk=object.getInt("minSdk");apkSize=object.getLong("apkSize");apkUrl=object.getString("apkUrl");apkSha256=object.getString("apkSha256");notes=object.optString("notes","");tvUrl=object.getString("tvUrl");updateUrls=new ArrayList<>();JSONArray array=object.getJSONArray("updateUrls");for(int i=0;i<array.length();i++)updateUrls.add(array.getString(i));
}
/**
 * Size limits run before any cryptography, and the signature covers the exact bytes, so JSON is
 * only parsed from signed input.
 */
static TvUpdateManifest verify(byte[] manifestBytes,byte[] signatureBytes,PublicKey publicKey,long minimumRevision)throws Exception{if(manifestBytes.length>32768||signatureBytes.length>1024)throw new IllegalArgumentException("更新配置过大");Signature signature=Signature.getInstance("SHA256withRSA");signature.initVerify(publicKey);signature.update(manifestBytes);if(!signature.verify(signatureBytes))throw new IllegalArgumentException("更新配置签名校验失败");return parse(new JSONObject(new String(manifestBytes,StandardCharsets.UTF_8)),minimumRevision);}
/**
 * The constructor throws on any missing required field before these checks run. A revision equal
 * to minimumRevision passes. Every update URL must equal tvUrl plus "?asset=tv-update-n", so the
 * list may hold one to three copies of that single URL.
 */
static TvUpdateManifest parse(JSONObject object,long minimumRevision)throws Exception{TvUpdateManifest m=new TvUpdateManifest(object);if(object.getInt("schemaVersion")!=1||!PACKAGE.equals(object.getString("packageName"))||m.revision<=0||m.revision<minimumRevision||m.versionCode<1||m.minSdk<21||m.minSdk>100||!m.versionName.matches("N[0-9]+")||m.versionName.length()>80||m.notes.length()>4000||m.apkSize<1||m.apkSize>MAX_APK_BYTES||!m.apkSha256.matches("[0-9a-fA-F]{64}")||!isApkUrl(m.apkUrl,m.tvUrl,m.versionName)||m.updateUrls.isEmpty()||m.updateUrls.size()>3)throw new IllegalArgumentException("更新配置无效或已过期");for(String url:m.updateUrls)if(!isUpdateUrl(url)||!(m.tvUrl+"?asset=tv-update-n").equals(url))throw new IllegalArgumentException("更新地址无效");return m;}
/**
 * Rejects user info, fragments, explicit ports other than 443, and strings longer than 2048
 * characters. Parse errors count as not HTTPS.
 */
static boolean isHttps(String raw){try{if(raw==null||raw.length()>2048)return false;URI u=new URI(raw);return"https".equalsIgnoreCase(u.getScheme())&&u.getHost()!=null&&u.getRawUserInfo()==null&&u.getRawFragment()==null&&(u.getPort()==-1||u.getPort()==443);}catch(Exception e){return false;}}
static boolean isTvBase(String raw){if(!isHttps(raw))return false;URI u=URI.create(raw);return TvEndpointSelection.isOfficialHost(u.getHost())&&TvEndpointSelection.TV_PATH.equals(u.getRawPath())&&u.getRawQuery()==null;}
static boolean isUpdateUrl(String raw){if(!isHttps(raw))return false;URI u=URI.create(raw);return TvEndpointSelection.isOfficialHost(u.getHost())&&TvEndpointSelection.TV_PATH.equals(u.getRawPath())&&"asset=tv-update-n".equals(u.getRawQuery());}
/**
 * Two APK forms pass: exactly tvUrl plus "?asset=tv-apk-n", or a query-less URL on tvUrl's host
 * whose path matches the version. For versionName "N12" that path is
 * /downloads/tv12/FullHouse-clock-N12.apk.
 */
static boolean isApkUrl(String raw,String tvUrl,String versionName){if(!isTvBase(tvUrl)||!isHttps(raw)||versionName==null||versionName.length()>80||!versionName.matches("N[0-9]+"))return false;if((tvUrl+"?asset=tv-apk-n").equals(raw))return true;URI apk=URI.create(raw);URI tv=URI.create(tvUrl);return tv.getHost().equalsIgnoreCase(apk.getHost())&&apk.getRawQuery()==null&&("/downloads/tv"+versionName.substring(1)+"/FullHouse-clock-"+versionName+".apk").equals(apk.getRawPath());}
}
