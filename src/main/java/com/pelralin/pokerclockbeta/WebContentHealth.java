package com.pelralin.pokerclockbeta;

import java.net.URI;

final class WebContentHealth {
private WebContentHealth(){}
/**
 * After the policy check, accepts the official host, an empty value, the bare data-URL prefix, or
 * a URL with an empty or root path and no query.
 */
static boolean trusted(String hostname,String addressOrOrigin,String officialHost,String officialOrigin,String failingUrl){
if(!AllowedTvUrlPolicy.isTrustedNativePrompt(hostname,addressOrOrigin,officialHost,officialOrigin,failingUrl))return false;
if(officialHost.equals(addressOrOrigin)||"".equals(addressOrOrigin)||"data:text/html;charset=utf-8;base64,".equals(addressOrOrigin))return true;
try{String path=new URI(addressOrOrigin).getRawPath();return(path==null||path.isEmpty()||"/".equals(path))&&new URI(addressOrOrigin).getRawQuery()==null;}catch(Exception e){return false;}
}
}
