package com.pelralin.pokerclockbeta;

import java.net.URI;

final class WebContentHealth {
private WebContentHealth(){}
/**
 * After the policy check, accepts the boot URL itself, an empty value, the bare data-URL prefix,
 * or a URL with an empty or root path and no query.
 */
static boolean trusted(String pageUrl,String targetUrl,String bootUrl,String nonce,String pageNonce){
if(!AllowedTvUrlPolicy.isTrustedNativePrompt(pageUrl,targetUrl,bootUrl,nonce,pageNonce))return false;
if(bootUrl.equals(targetUrl)||"".equals(targetUrl)||"data:text/html;charset=utf-8;base64,".equals(targetUrl))return true;
try{String path=new URI(targetUrl).getRawPath();return(path==null||path.isEmpty()||"/".equals(path))&&new URI(targetUrl).getRawQuery()==null;}catch(Exception e){return false;}
}
}
