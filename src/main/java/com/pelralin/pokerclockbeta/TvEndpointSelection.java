/*
 * Persists which of two fixed hosts the TV uses and builds the TV page URLs from it. Any stored
 * value other than the mirror host reads back as the primary host.
 */
package com.pelralin.pokerclockbeta;

import android.content.Context;
import android.content.SharedPreferences;

final class TvEndpointSelection {
static final String CN_HOST="primary-site.example", TOP_HOST="mirror-site.example", TV_PATH="/clock-beta-tv";
private final SharedPreferences preferences;
TvEndpointSelection(Context context){this(context.getSharedPreferences("tv-website",Context.MODE_PRIVATE));}
TvEndpointSelection(SharedPreferences preferences){this.preferences=preferences;}
static boolean isOfficialHost(String host){return CN_HOST.equalsIgnoreCase(host)||TOP_HOST.equalsIgnoreCase(host);}
String host(){return TOP_HOST.equals(preferences.getString("selectedHost",CN_HOST))?TOP_HOST:CN_HOST;}
String tvBase(){return "https://"+host()+TV_PATH;}
String documentUrl(boolean legacy){return tvBase()+"?mode=tv"+(legacy?"&legacy=force":"")+"&apk=3601";}
/**
 * commit is synchronous, so a failed write surfaces as an exception instead of being silently
 * lost.
 */
void select(String host){if(!CN_HOST.equals(host)&&!TOP_HOST.equals(host)) throw new IllegalArgumentException("Invalid website"); if(!preferences.edit().putString("selectedHost",host).commit()) throw new IllegalStateException("无法保存网站入口，请检查电视存储空间");}
}
