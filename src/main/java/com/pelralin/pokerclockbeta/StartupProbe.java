package com.pelralin.pokerclockbeta;

import org.json.JSONObject;

/** Pure helpers for the lightweight WebView startup evidence. */
final class StartupProbe {
    /** Classifies only documents known to share this app's startup wrapper. */
    static String documentKind(String html) {
        // The lightweight marker is checked first and wins even if a shell id is also present.
        if (html.contains("<meta name=\"poker-clock-lightweight\" content=\"N37-L1\">"))
            return "轻量页";
        boolean legacy = html.contains("<title>PokerClock Legacy TV</title>")
                && html.contains("id=\"legacyEntryShell\"");
        boolean ordinary = html.contains("id=\"tvStartupScreen\"");
        // Pages matching both shells or neither are left unrecognised.
        if (legacy && !ordinary) return "兼容页";
        if (ordinary && !legacy) return "普通启动页";
        return "未识别页面";
    }

    /** Maps a startup signal carrying the given token to operator text. Unknown signals are ignored. */
    static String signal(String message, String token) {
        // A missing or empty token, or a message over 200 characters, yields no text.
        if (token == null || token.isEmpty() || message == null || message.length() > 200) return "";
        String prefix = "N37_STARTUP:" + token + ":";
        if (!message.startsWith(prefix)) return "";
        switch (message.substring(prefix.length())) {
            case "head": return "首段脚本已执行";
            case "dom": return "页面结构已解析";
            case "load": return "页面资源加载完成";
            case "error": return "捕获脚本错误（未记录内容）";
            default: return "";
        }
    }

    /**
     * Builds the startup probe script. The token is embedded as a JSON string
     * literal.
     */
    static String script(String token) {
        String prefix = "N37_STARTUP:" + token + ":";
        // JSONObject.quote makes the prefix a valid script string. The error listener marks only
        // events targeting window, so failed element loads are not reported.
        return "<script>(function(){var p=" + JSONObject.quote(prefix) + ";"
                + "function mark(s){console.info(p+s);}"
                + "mark('head');"
                + "document.addEventListener('DOMContentLoaded',function(){mark('dom');});"
                + "window.addEventListener('load',function(){mark('load');});"
                + "window.addEventListener('error',function(e){if(e.target===window)mark('error');});"
                + "})();</script>";
    }
}
