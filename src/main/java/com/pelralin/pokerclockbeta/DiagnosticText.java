/*
 * Turns diagnostic inputs into short Chinese labels and bounded strings for the crash report. A
 * throwable becomes its class names and stack frames only. Stage codes, test modes and
 * ApplicationExitInfo reasons map to fixed labels, and a user agent yields its Chrome version.
 * Unknown or null inputs fall through to fallback labels instead of throwing, and free-form text
 * is cut by bounded so the report stays short.
 */
package com.pelralin.pokerclockbeta;

import android.app.ApplicationExitInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Operator text for the diagnostics report. Nothing here keeps an exception message, address,
 * credential or request content.
 */
final class DiagnosticText {
    /**
     * Captures the digits and dots after the first "Chrome/", up to 31 characters, so
     * "Chrome/120.0.6099.43 Mobile" yields "120.0.6099.43".
     */
    private static final Pattern CHROME = Pattern.compile("Chrome/([0-9][0-9.]{0,30})");

    /**
     * Only static helpers are offered; the private constructor blocks instances.
     */
    private DiagnosticText() { }

    /** Class names and stack frames of a throwable and its causes, never their messages. */
    static String exception(Throwable throwable) {
        StringBuilder value = new StringBuilder();
        // The depth bound also ends a cause chain that loops back on itself.
        for (int depth = 0; throwable != null && depth < 5; depth++, throwable = throwable.getCause()) {
            // The first throwable has no prefix; each cause starts a new line with the cause
            // label, then its class name.
            value.append(depth == 0 ? "" : "\n原因：").append(throwable.getClass().getName());
            StackTraceElement[] frames = throwable.getStackTrace();
            // At most 12 frames per throwable, so at most 60 frame lines across the five levels
            // before the final cut.
            for (int index = 0; index < Math.min(12, frames.length); index++) {
                value.append("\n  at ").append(frames[index].getClassName()).append('.')
                    .append(frames[index].getMethodName()).append(':').append(frames[index].getLineNumber());
            }
        }
        // Keeps only the first 3000 characters, so a long trace loses its deepest causes first.
        return bounded(value.toString(), 3000);
    }

    static String stage(String code) {
        // String.valueOf turns null into "null", which no case matches; the default then passes
        // the original null to processName, so a null code prints the other label followed by 未知.
        switch (String.valueOf(code)) {
            case "activity-created": return "计时页已创建";
            case "webview-creating": return "正在创建 WebView";
            case "webview-created": return "WebView 已创建";
            case "document-fetching": return "正在读取页面资源";
            case "document-fetch-failed": return "页面资源读取失败";
            case "page-loading": return "页面加载中";
            case "page-finished": return "页面加载完成";
            case "ssl-error": return "证书错误已拦截";
            case "local-runtime-startup-failed": return "页面未在限时内就绪";
            case "compatibility-identity-failed": return "兼容模式身份准备失败";
            case "activity-resumed": return "计时页在前台";
            case "activity-paused": return "计时页已暂停";
            case "activity-destroyed": return "计时页已关闭";
            // processName already flattens line breaks and cuts at 80 characters; this cuts again
            // to 40.
            default: return "其他：" + bounded(processName(code), 40);
        }
    }

    static String bounded(String value, int limit) {
        // Null yields an empty string rather than throwing; limit counts UTF-16 chars, so "abcdef"
        // with limit 4 gives "abcd".
        if (value == null) return "";
        return value.length() <= limit ? value : value.substring(0, limit);
    }

    static String chromiumVersion(String userAgent) {
        // A null agent is matched as empty text, so it gets the unrecognised label.
        Matcher matcher = CHROME.matcher(userAgent == null ? "" : userAgent);
        return matcher.find() ? matcher.group(1) : "未识别";
    }

    static String testMode(String mode) {
        // Only the two exact strings map; null or any other value, including a different letter
        // case, gets the unrecorded label.
        if ("ordinary".equals(mode)) return "普通模式";
        if ("compatibility".equals(mode)) return "兼容模式";
        return "未记录";
    }

    /**
     * Maps the platform's exit-reason constants to labels; any code not listed here gets the
     * unknown label.
     */
    static String exitReason(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "自行退出";
            case ApplicationExitInfo.REASON_SIGNALED: return "被信号结束";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "低内存结束";
            case ApplicationExitInfo.REASON_CRASH: return "Java 崩溃";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "原生崩溃";
            case ApplicationExitInfo.REASON_ANR: return "无响应（ANR）";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "初始化失败";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "权限变更";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "资源占用过高";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "用户结束";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "用户停止";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "依赖进程退出";
            case ApplicationExitInfo.REASON_OTHER: return "系统其他原因";
            default: return "原因未知";
        }
    }

    /** Keeps a process name on one bounded line. */
    static String processName(String name) {
        // Each line break becomes a space before the 80-character cut, so "a\r\nb" becomes "a  b".
        return name == null ? "未知" : bounded(name.replace('\n', ' ').replace('\r', ' '), 80);
    }
}
