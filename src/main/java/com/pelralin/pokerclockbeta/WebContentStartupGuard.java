/*
 * Builds an inline script that runs only when a service worker controls the page. It unregisters
 * the workers whose scope covers an allowed clock URL and reports the outcome to native code
 * through window.prompt, along with the page's bridge token.
 */
package com.pelralin.pokerclockbeta;

import org.json.JSONObject;

/**
 * Pages with no controlling worker return at once. Otherwise the hidden plaintext element makes
 * the HTML parser treat the rest of the document as text. Only https URLs on the two hosts with
 * path /clock-beta-tv go on; any other signals worker-failed.
 */
final class WebContentStartupGuard {
    // Unregisters service workers controlling the page's origin and reports the result through window.prompt.
    static final String SOURCE =
        "(function(url){"
            + "var sw=navigator.serviceWorker;"
            + "if(!sw||!sw.controller)return;"
            + "document.write('<plaintext hidden>');"
            + "function signal(action){try{window.prompt('__POKER_CLOCK_WEB_CONTENT__"
            + "',JSON.stringify({action:action,token:window.__POKER_CLOCK_NATIVE_BRIDGE_TOKEN__}));}"
            + "catch(ignore){}}"
            + "try{var target=new URL(url);"
            + "if(target.protocol!=='https:'"
            + "||(target.hostname!=='" + TvEndpointSelection.CN_HOST + "'&&target.hostname!=='"
            + TvEndpointSelection.TOP_HOST + "')"
            + "||target.pathname!=='/clock-beta-tv'||!sw.getRegistrations){"
            + "signal('worker-failed');return;}"
            + "Promise.resolve().then(function(){return sw.getRegistrations();})"
            + ".then(function(registrations){return Promise.all(registrations"
            + ".filter(function(registration){var scope=new URL(registration.scope);"
            + "return scope.origin===target.origin"
            + "&&target.href.indexOf(scope.href)===0;})"
            + ".map(function(registration){return registration.unregister();}));})"
            + ".then(function(){signal('worker-cleared');},function(){signal('worker-failed');});"
            + "}catch(ignore){signal('worker-failed');}})";

    private WebContentStartupGuard() {
    }

    /**
     * JSONObject.quote turns the URL into an escaped string literal, so it reaches the function in
     * SOURCE as data rather than as script text.
     */
    static String script(String url) {
        return "<script>" + SOURCE + "(" + JSONObject.quote(url) + ");</script>";
    }
}
