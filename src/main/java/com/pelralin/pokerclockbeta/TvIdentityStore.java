/*
 * Keeps TV identity values as one JSON string under "values" in private preferences and serves
 * JSON read/write requests through handle. Each identity lives in two parallel key sets, and
 * writes to the active set are mirrored into the other. prepareCompatibilityIdentity copies the
 * first set into the second and, on success, switches later writes to the second set, so it must
 * run before handle for that mode to apply.
 */
package com.pelralin.pokerclockbeta;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

final class TvIdentityStore {
/**
 * Indexes 0–2 and 3–5 are parallel sets in the same order (device id, token, selected match);
 * every offset calculation depends on that order.
 */
private static final String[] KEYS={"pokerClockBetaTvDeviceId","pokerClockBetaTvToken","pokerClockBetaTvSelectedMatchId","pokerClockLegacyTv20:deviceId","pokerClockLegacyTv20:viewerToken","pokerClockLegacyTv20:selectedMatchId"};
private final SharedPreferences preferences; private boolean compatibilityMode;
TvIdentityStore(Context context){preferences=context.getSharedPreferences("tv-identity",Context.MODE_PRIVATE);}
boolean prepareCompatibilityIdentity(){
compatibilityMode=false;
// When no first-set device id is stored, nothing is written and the mode is still enabled. Any
// parse or validation failure leaves the mode off.
try{JSONObject current=new JSONObject(preferences.getString("values","{}")); JSONObject values=compatibilityValues(current); boolean ready=!current.has(KEYS[0])||preferences.edit().putString("values",values.toString()).commit(); compatibilityMode=ready; return ready;}catch(Exception e){return false;}
}
static JSONObject compatibilityValues(JSONObject current) throws JSONException{
validateIdentityValues(current);
JSONObject values=new JSONObject(current.toString());
if(current.has(KEYS[0])) synchronizeIdentity(values,0);
return values;
}
static JSONObject identityWriteValues(JSONObject currentValues, JSONObject incoming, boolean compatibilityMode) throws JSONException{
validateIdentityValues(currentValues); validateIdentityValues(incoming);
JSONObject next=new JSONObject(currentValues.toString());
int offset=compatibilityMode?3:0;
String primaryKey=KEYS[offset];
// If the incoming device id for the active set differs from the stored one, the token and match of
// that set that are not also supplied are reset to null. For example, a new device id "b" alone
// clears the old token so it is not paired with a different device.
if(incoming.has(primaryKey)&&(!currentValues.has(primaryKey)||!incoming.get(primaryKey).equals(currentValues.get(primaryKey)))) for(int i=1;i<3;i++) if(!incoming.has(KEYS[offset+i])) next.put(KEYS[offset+i],JSONObject.NULL);
for(String key:KEYS) if(incoming.has(key)) next.put(key,incoming.get(key));
// The mirror runs once after all keys are merged, so the other set reflects the final active
// values.
for(int i=0;i<3;i++) if(incoming.has(KEYS[offset+i])){synchronizeIdentity(next,offset);break;}
return next;
}
private static void validateIdentityValues(JSONObject values) throws JSONException{
// Each value must be JSON null or a string of at most 8192 characters. The exception this throws
// makes handle answer "{}".
for(String key:KEYS) if(values.has(key)){Object value=values.get(key); if(value!=JSONObject.NULL&&(!(value instanceof String)||((String)value).length()>8192)) throw new IllegalArgumentException("Invalid TV identity value");}
}
// Copies the three identity values at offset into the other key set, or clears them when the device id is empty.
private static void synchronizeIdentity(JSONObject values,int offset) throws JSONException{
int target=offset==0?3:0; Object primary=values.opt(KEYS[offset]); boolean clear=primary==null||primary==JSONObject.NULL||"".equals(primary);
for(int i=0;i<3;i++) values.put(KEYS[target+i],clear?JSONObject.NULL:(values.has(KEYS[offset+i])?values.get(KEYS[offset+i]):JSONObject.NULL));
}
String handle(String body){
try{
// Every rejection path returns "{}": null or oversized bodies, unknown actions, failed commits and
// any exception. A successful read or write returns {"values": ...}.
if(body==null||body.length()>65536) return "{}";
JSONObject request=new JSONObject(body); JSONObject values=new JSONObject(preferences.getString("values","{}")); String action=request.optString("action");
if("write".equals(action)){
values=identityWriteValues(values,request.getJSONObject("values"),compatibilityMode);
if(!preferences.edit().putString("values",values.toString()).commit()) return "{}";
}else if(!"read".equals(action)) return "{}";
return new JSONObject().put("values",values).toString();
}catch(Exception e){return "{}";}
}
}
