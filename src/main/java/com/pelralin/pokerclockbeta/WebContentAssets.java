/*
 * Resolves resource request URLs to local asset paths through the manifest's selector map. This
 * only happens after AllowedTvUrlPolicy accepts the URL and its host matches the given official
 * host. isStaticRequest separately classifies URLs as asset requests, leaving out the update and
 * APK selectors.
 */
package com.pelralin.pokerclockbeta;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

final class WebContentAssets {
private final WebContentManifest manifest;
WebContentAssets(WebContentManifest manifest){this.manifest=manifest;}
/**
 * "asset" wins over "voiceAsset", and only "v" may accompany it. For "?asset=x&v=3" the lookup key
 * is "asset=x" with two entries allowed. "?v=3" alone has no selector key and returns null.
 */
String path(String rawUrl,String officialHost){if(!AllowedTvUrlPolicy.isAllowed(rawUrl))return null;try{URI uri=new URI(rawUrl);if(!uri.getHost().equalsIgnoreCase(officialHost))return null;Map<String,String> values=query(uri.getRawQuery());String key=values.containsKey("asset")?"asset":"voiceAsset";if(!values.containsKey(key)||values.size()>(values.containsKey("v")?2:1))return null;WebContentManifest.Entry entry=manifest.bySelector.get(key+"="+values.get(key));return entry==null?null:entry.path;}catch(Exception e){return null;}}
/**
 * Any voiceAsset key, or any asset value other than the four update/APK names, marks the request
 * static. If the URL cannot be parsed, a plain substring check decides instead.
 */
boolean isStaticRequest(String rawUrl){try{String query=new URI(rawUrl).getRawQuery();if(query==null)return false;for(String pair:query.split("&",-1)){String[] parts=pair.split("=",2);String key=URLDecoder.decode(parts[0],"UTF-8");if("voiceAsset".equals(key))return true;if("asset".equals(key)){String value=parts.length>1?URLDecoder.decode(parts[1],"UTF-8"):"";if(!value.equals("tv-update")&&!value.equals("tv-update-n")&&!value.equals("tv-apk")&&!value.equals("tv-apk-n"))return true;}}return false;}catch(Exception e){return rawUrl!=null&&(rawUrl.contains("asset")||rawUrl.contains("voiceAsset"));}}
/**
 * Each pair needs exactly one "=", keys are limited to asset, voiceAsset and v, and repeats throw.
 * An empty query string splits to one empty pair and throws. A query over 2048 characters gives an
 * empty map, so path returns null.
 */
private static Map<String,String> query(String query)throws Exception{Map<String,String> values=new HashMap<>();if(query==null||query.length()>2048)return values;for(String pair:query.split("&",-1)){String[] parts=pair.split("=",-1);if(parts.length!=2)throw new IllegalArgumentException("Invalid resource query");String key=URLDecoder.decode(parts[0],"UTF-8"),value=URLDecoder.decode(parts[1],"UTF-8");if(!key.equals("asset")&&!key.equals("voiceAsset")&&!key.equals("v"))throw new IllegalArgumentException("Unexpected resource query");if(values.put(key,value)!=null)throw new IllegalArgumentException("Duplicate resource query");}return values;}
}
