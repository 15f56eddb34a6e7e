/*
 * Turns the JSON state reported by the page's audio check into a multi-line Chinese report. It
 * covers module status, which test ran, the playback outcome, clamped progress and end counts, a
 * media error label, any play error and up to three step results. Numeric fields pass through
 * bounded and string codes through outcome, so missing or odd values fall back to defaults instead
 * of failing.
 */
package com.pelralin.pokerclockbeta;

import org.json.JSONArray;
import org.json.JSONObject;

final class AudioDiagnosticReport {
    private AudioDiagnosticReport() {}

    static String format(JSONObject state) {
        StringBuilder report = new StringBuilder()
            .append("计时页声音模块：").append(state.optBoolean("moduleLoaded") ? "已加载" : "未加载")
            .append("\n测试：")
            .append("tones".equals(state.optString("kind")) ? "普通提示音＋最后提示音"
                : "voice".equals(state.optString("kind")) ? "升盲语音" : "尚未试听");
        report.append("\n播放状态：").append(outcome(state.optString("outcome")))
            .append("\n播放进度：").append(bounded(state.optDouble("progressMs", 0.0), 60_000L))
            .append(" 毫秒；有效结束：").append(bounded(state.optDouble("ended", 0.0), 3L));
        String[] errors = {
            "未记录", "1：播放中止", "2：音频加载错误", "3：音频解码失败", "4：格式或来源不支持"
        };
        // The error code is clamped to 0–4 before indexing, so 7 shows label 4 and -1 or NaN shows
        // the first entry, and the index never leaves the array.
        report.append("\n媒体错误：").append(errors[(int) bounded(state.optDouble("errorCode", 0.0), 4L)]);
        String playError = state.optString("playError");
        // optString gives an empty string for a missing key, so this line appears only when a play
        // error was reported.
        if (!playError.isEmpty()) {
            report.append("\n播放限制：").append("NotAllowedError".equals(playError) ? "内核拒绝播放"
                : "NotSupportedError".equals(playError) ? "不支持此音频" : "播放调用异常");
        }
        JSONArray steps = state.optJSONArray("steps");
        if (steps != null) {
            // At most three steps are listed; an entry that is not an object is skipped but still
            // uses one of the three slots.
            for (int index = 0; index < Math.min(3, steps.length()); index++) {
                JSONObject step = steps.optJSONObject(index);
                if (step == null) continue;
                String sample = step.optString("sample");
                report.append("\n").append("tone-countdown".equals(sample) ? "普通提示音"
                    : "tone-countdown-final".equals(sample) ? "最后提示音" : "语音")
                    .append("：").append(outcome(step.optString("result")));
            }
        }
        return report.toString();
    }

    /**
     * Rounds to the nearest whole number and clamps to 0..limit, with NaN and infinities giving 0.
     * With limit 60000, 1234.6 gives 1235, 70000 gives 60000 and -5 gives 0.
     */
    private static long bounded(double value, long limit) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return 0L;
        return Math.max(0L, Math.min(limit, Math.round(value)));
    }

    /**
     * Unknown codes, including the empty string from a missing key, fall to the default text.
     */
    private static String outcome(String value) {
        switch (value) {
            case "playing": return "正在播放";
            case "ended": return "播放器已完成，仍需确认是否听到";
            case "muted": return "播放器返回静音";
            case "no-progress": return "结束事件已收到，但播放进度为0";
            case "stopped": case "cancelled": return "试听已停止";
            case "blocked": return "音频播放被内核拒绝";
            case "asset-missing": return "音频资源缺失";
            case "unavailable": return "音频能力不可用";
            case "module-missing": return "声音模块未加载，无法开始试听";
            case "error": return "播放失败，请查看媒体错误";
            case "timeout": return "等待播放超时";
            case "expired": return "音频未及时完成";
            case "finish-timeout": return "音频播放超时，尚未正常结束";
            case "start-timeout": return "音频启动超时，尚未开始播放";
            case "setup-error": return "播放器初始化失败";
            case "idle": return "等待手动试听";
            default: return "尚未取得播放结果";
        }
    }
}
