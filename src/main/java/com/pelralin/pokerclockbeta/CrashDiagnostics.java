/*
 * Records crash and startup evidence for a timing test in one private SharedPreferences file, and
 * reads it back as a short summary and a longer detail report. Callers mark progress in order:
 * beginTest archives the previous run's start, stage and mode and stamps a new runStart.
 * setTestMode, startupDocument, startupSignal and stage then update that run, while rendererGone
 * and recoveryHandled log WebView renderer exits and their handling. Events are tagged with the
 * runStart current when they happen, so the report can tell this run from earlier ones. The
 * process-wide crash handler saves the throwable before passing it on, and summary and details
 * each fall back to a fixed message on any failure.
 */
package com.pelralin.pokerclockbeta;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class CrashDiagnostics {
    /**
     * Every method here reads and writes this one file, so renaming it would start from an empty
     * store and hide all earlier records.
     */
    private static final String PREFERENCES = "n37-local-crash-diagnostic-v1";
    /**
     * Read and written only inside the synchronized install, so the default handler is wrapped at
     * most once per process.
     */
    private static boolean installed;
    /**
     * True after beginTest and false again after viewingReport. It is volatile because the crash
     * handler reads it on whichever thread failed. While it is false, a crash is filed with run 0
     * and no mode instead of under the last stored run.
     */
    private static volatile boolean testStartedInProcess;

    private CrashDiagnostics() { }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Wraps whatever default handler existed before; a second call, even with another context,
     * does nothing.
     */
    public static synchronized void install(Context context) {
        if (installed) {
            return;
        }
        // The handler keeps only the application context, not the caller's context.
        final Context app = context.getApplicationContext();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                SharedPreferences current = preferences(app);
                // The crash is tied to the stored run only when a test began in this process;
                // otherwise the stored run may belong to an earlier process.
                long exceptionRun = testStartedInProcess ? current.getLong("runStart", 0L) : 0L;
                String exceptionStage = testStartedInProcess
                    ? current.getString("stage", "未知")
                    : "诊断页 / 尚未测试";
                String exceptionMode = testStartedInProcess ? currentMode(current) : "";
                // commit writes synchronously, so the record is on disk before the process is
                // handed on or killed below.
                current.edit()
                    .putLong("exceptionAt", System.currentTimeMillis())
                    .putLong("exceptionRun", exceptionRun)
                    .putString("exceptionStage", exceptionStage)
                    .putString("exceptionMode", exceptionMode)
                    .putString("exception", DiagnosticText.exception(throwable))
                    .commit();
            } catch (Throwable ignored) {
                // Even if recording throws, the crash still reaches the previous handler or ends
                // the process, so it is not swallowed here.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
                return;
            }
            // After saving, the crash goes to the earlier handler; with none, the process is
            // killed and exits with status 10.
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
        // Set only after the new handler is in place.
        installed = true;
    }

    /**
     * The flag is set before any storage work, so it stays true even if the write below fails and
     * is ignored.
     */
    public static void beginTest(Context context) {
        testStartedInProcess = true;
        try {
            SharedPreferences current = preferences(context);
            long now = System.currentTimeMillis();
            // The previous* keys are filled from the values read before this edit commits, so
            // details can still show the run being replaced.
            current.edit()
                .putLong("previousRunStart", current.getLong("runStart", 0L))
                .putString("previousStage", current.getString("stage", "未知"))
                .putString("previousTestMode", currentMode(current))
                .putLong("previousStageAt", current.getLong("stageAt", 0L))
                .putLong("runStart", now)
                .putLong("stageAt", now)
                .putString("stage", DiagnosticText.stage("activity-created"))
                .remove("startupDocument")
                .remove("startupSignals")
                .commit();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The mode is stored with the runStart it belongs to. If called before beginTest, it is tagged
     * with the old run and stops counting once beginTest moves runStart.
     */
    public static void setTestMode(Context context, boolean compatibility) {
        try {
            SharedPreferences current = preferences(context);
            current.edit()
                .putLong("testModeRun", current.getLong("runStart", 0L))
                .putString("testMode", compatibility ? "compatibility" : "ordinary")
                .commit();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the stored mode only if it was set during the current run. Example: with runStart
     * 5000 and testModeRun 5000 the mode is returned; after beginTest moves runStart to 9000, the
     * same record yields "". A runStart of 0 means no run has begun and also yields "".
     */
    private static String currentMode(SharedPreferences current) {
        long run = current.getLong("runStart", 0L);
        if (run == 0L || current.getLong("testModeRun", 0L) != run) {
            return "";
        }
        return current.getString("testMode", "");
    }

    /**
     * After this, crashes in this process are filed as happening on the diagnostic page, not under
     * the stored run.
     */
    public static void viewingReport() {
        testStartedInProcess = false;
    }

    /**
     * Resets the signal log to a placeholder that startupSignal recognises and replaces on the
     * first signal.
     */
    public static void startupDocument(Context context, String requested, int finalLength) {
        try {
            preferences(context).edit()
                .putString("startupDocument", requested + " / " + finalLength + " 字节")
                .putString("startupSignals", "尚未收到脚本信号")
                .commit();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds each signal once, with a timestamp, to the log for the current document.
     */
    public static void startupSignal(Context context, String signal) {
        try {
            SharedPreferences current = preferences(context);
            String old = current.getString("startupSignals", "");
            // This is a substring test, so a signal whose text already appears inside an earlier
            // entry is also skipped.
            if (old.contains(signal)) {
                return;
            }
            String next = time(System.currentTimeMillis()) + " " + signal;
            // A placeholder or empty log is replaced rather than appended to. Otherwise entries
            // join with a full-width semicolon. Example: old "T1 a" plus signal "b" gives "T1 a；T2
            // b".
            if (!"尚未收到脚本信号".equals(old) && !old.isEmpty()) {
                next = old + "；" + next;
            }
            // Passed through bounded with a limit of 600 so that repeated signals cannot grow the
            // stored log without end.
            current.edit().putString("startupSignals", DiagnosticText.bounded(next, 600)).commit();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only the latest stage and its time are kept. Crash, renderer and beginTest records copy
     * whatever stage is current when they run.
     */
    public static void stage(Context context, String stage) {
        try {
            preferences(context).edit()
                .putString("stage", DiagnosticText.stage(stage))
                .putLong("stageAt", System.currentTimeMillis())
                .commit();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies the current run, stage and mode at the moment the renderer went away, so reports can
     * say which run it belongs to. Each call overwrites the previous record.
     */
    public static void rendererGone(Context context, boolean didCrash, int priority) {
        try {
            SharedPreferences current = preferences(context);
            current.edit()
                .putLong("rendererAt", System.currentTimeMillis())
                .putLong("rendererRun", current.getLong("runStart", 0L))
                .putString("rendererStage", current.getString("stage", "未知"))
                .putString("rendererMode", currentMode(current))
                .putBoolean("rendererDidCrash", didCrash)
                .putInt("rendererPriority", priority)
                .commit();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stores the current rendererAt with the handling, which links it to the renderer exit before
     * it. That link holds only if rendererGone was called first.
     */
    public static void recoveryHandled(Context context) {
        try {
            SharedPreferences current = preferences(context);
            current.edit()
                .putLong("recoveryAt", System.currentTimeMillis())
                .putLong("recoveryRun", current.getLong("runStart", 0L))
                .putLong("recoveryRendererAt", current.getLong("rendererAt", 0L))
                .putString("recoveryMode", currentMode(current))
                .commit();
        } catch (Throwable ignored) {
        }
    }

    /**
     * A capture time is saved too, because the report may be opened long after the WebView last
     * ran.
     */
    public static void recordWebView(Context context, String version) {
        try {
            preferences(context).edit()
                .putString("chromium", DiagnosticText.chromiumVersion(version))
                .putLong("chromiumAt", System.currentTimeMillis())
                .commit();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Mixes stored records with live readings: build info, one system exit record and a memory
     * snapshot taken now.
     */
    public static String summary(Context context) {
        try {
            SharedPreferences current = preferences(context);
            StringBuilder value = new StringBuilder();
            value.append("系统：Android ").append(deviceText(Build.VERSION.RELEASE)).append(" / API ").append(Build.VERSION.SDK_INT);
            value.append("\n设备：").append(deviceText(Build.MANUFACTURER)).append(" ").append(deviceText(Build.MODEL));
            value.append("\n最近启动：").append(time(current.getLong("runStart", 0L)))
                .append(" / ").append(DiagnosticText.testMode(currentMode(current)));
            value.append("\n最后阶段：").append(current.getString("stage", "尚未启动计时测试"));
            value.append("\n实际提交页面：").append(current.getString("startupDocument", "尚未记录"));
            value.append("\n启动进度：").append(current.getString("startupSignals", "尚未记录"));
            // exceptionAt stays 0 until the crash handler stores a real time, so 0 means no crash
            // has been recorded.
            value.append("\nJava 异常：").append(current.getLong("exceptionAt", 0L) == 0L
                ? "未捕获到记录"
                : time(current.getLong("exceptionAt", 0L)) + "（见详情）");
            value.append("\nWebView 退出：");
            if (current.getLong("rendererAt", 0L) == 0L) {
                value.append("未捕获到记录");
            } else {
                value.append(time(current.getLong("rendererAt", 0L)))
                    .append(current.getBoolean("rendererDidCrash", false) ? " 渲染器崩溃" : " 渲染器被结束（原因待查）")
                    .append(current.getLong("rendererRun", 0L) == current.getLong("runStart", 0L) ? "（本轮）" : "（较早轮）");
            }
            value.append("\n保护返回：");
            if (current.getLong("recoveryAt", 0L) == 0L) {
                value.append("未记录处理（不代表无崩溃）");
            } else {
                value.append(time(current.getLong("recoveryAt", 0L)))
                    .append(current.getLong("recoveryRun", 0L) == current.getLong("runStart", 0L)
                        ? " 本轮已处理渲染中断"
                        : " 较早轮已处理渲染中断");
            }
            value.append("\n上次计时页 Chromium：")
                .append(current.getString("chromium", "未读取"));
            // A limit of 1 gives only the newest record, without PID or process name.
            value.append("\n系统退出历史（含子进程）：").append(exitHistory(context, 1));
            value.append("\n当前内存：").append(memory(context));
            value.append("\n无记录不代表未发生闪退；详情可继续拍照。");
            // Passed through bounded with 2500 so the summary stays short.
            return DiagnosticText.bounded(value.toString(), 2500);
        } catch (Throwable ignored) {
            return "诊断摘要暂时不可用。可打开详细信息，或直接启动计时测试。";
        }
    }

    /**
     * Starts from summary, so summary's fallback text may head the report. Sections for the
     * previous run and for each kind of event follow, and the whole is passed through bounded with
     * 6500.
     */
    public static String details(Context context) {
        try {
            SharedPreferences current = preferences(context);
            StringBuilder value = new StringBuilder(summary(context));
            value.append("\n\n应用：").append(appVersion(context));
            value.append("\n当前系统 WebView 包：").append(webViewPackage());
            value.append("\nChromium 采集时间：").append(time(current.getLong("chromiumAt", 0L)));
            value.append("\n最后阶段时间：").append(time(current.getLong("stageAt", 0L)));
            value.append("\n前一轮开始：").append(time(current.getLong("previousRunStart", 0L)));
            value.append("\n前一轮启动模式：").append(DiagnosticText.testMode(
                current.getString("previousTestMode", "")));
            value.append("\n前一轮阶段：").append(current.getString("previousStage", "无"));
            value.append("\n前一轮阶段时间：").append(time(current.getLong("previousStageAt", 0L)));
            value.append("\n\n最近 Java 未捕获异常（可属于较早测试）：");
            if (current.getLong("exceptionAt", 0L) == 0L) {
                value.append("\n无记录");
            } else {
                value.append("\n时间：").append(time(current.getLong("exceptionAt", 0L)));
                value.append("\n该轮开始：").append(time(current.getLong("exceptionRun", 0L)));
                value.append("\n该轮启动模式：").append(DiagnosticText.testMode(
                    current.getString("exceptionMode", "")));
                value.append("\n该次阶段：").append(current.getString("exceptionStage", "未知"));
                value.append("\n").append(current.getString("exception", "无记录"));
            }
            value.append("\n\n最近 WebView 渲染进程退出（可属于较早测试）：");
            if (current.getLong("rendererAt", 0L) == 0L) {
                value.append("\n无记录");
            } else {
                value.append("\n时间：").append(time(current.getLong("rendererAt", 0L)));
                value.append("\n该轮开始：").append(time(current.getLong("rendererRun", 0L)));
                value.append("\n该轮启动模式：").append(DiagnosticText.testMode(
                    current.getString("rendererMode", "")));
                value.append("\n该次阶段：").append(current.getString("rendererStage", "未知"));
                value.append("\ndidCrash=").append(current.getBoolean("rendererDidCrash", false));
                value.append("  priority=").append(current.getInt("rendererPriority", -1));
                value.append("\nfalse 表示被结束，单凭此项不能确认低内存。");
            }
            value.append("\n\n最近保护处理返回原生页（可属于较早测试）：");
            if (current.getLong("recoveryAt", 0L) == 0L) {
                value.append("\n无处理记录，不代表没有渲染器故障。");
            } else {
                value.append("\n处理时间：").append(time(current.getLong("recoveryAt", 0L)));
                value.append("\n该轮开始：").append(time(current.getLong("recoveryRun", 0L)));
                value.append("\n该轮启动模式：").append(DiagnosticText.testMode(
                    current.getString("recoveryMode", "")));
                value.append("\n对应渲染器退出：").append(time(current.getLong("recoveryRendererAt", 0L)));
                value.append("\n表示已处理渲染中断，不表示从未崩溃或根因已修复。");
            }
            value.append("\n\n系统保存的本应用最近退出（最多 3 条）：\n")
                .append(exitHistory(context, 3))
                .append("\n请对照时间、PID 和进程名；子进程退出不等于主进程退出。记录也可能早于本轮或由更新、用户结束造成。");
            value.append("\n本版使用本地完整页面，支持普通与兼容模式。未记录不表示未发生故障。");
            value.append("\n\n内存为打开诊断页时的快照，不等于崩溃时内存。时间取自电视本机时钟。");
            value.append("\n仅保存在本机；不记录异常消息、网址、身份凭据或请求内容，不自动上传。");
            return DiagnosticText.bounded(value.toString(), 6500);
        } catch (Throwable ignored) {
            return "诊断详情暂时不可用；没有可读取的记录不代表未发生闪退。";
        }
    }

    /**
     * 0 is the "never recorded" value used across the keys and prints as a placeholder. A new
     * SimpleDateFormat is made on each call, because that class is not thread-safe. Times use the
     * device's default time zone.
     */
    private static String time(long value) {
        return value == 0L ? "无"
            : new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date(value));
    }

    /**
     * Null becomes a placeholder, and CR and LF become spaces, so one value cannot break the
     * report's line layout.
     */
    private static String deviceText(String value) {
        String safe = value == null ? "未知" : value.replace('\n', ' ').replace('\r', ' ');
        return DiagnosticText.bounded(safe, 60);
    }

    private static String appVersion(Context context) {
        try {
            PackageInfo current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return deviceText(current.versionName) + " (" + current.versionCode + ")";
        } catch (Exception ignored) {
            return "版本不可读";
        }
    }

    private static String memory(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            // Byte counts are divided by 1048576 (2^20) and truncated to whole MB. Example:
            // 1610612736 bytes prints as 1536.
            return "系统可用 " + info.availMem / 1048576L + "/" + info.totalMem / 1048576L
                + " MB；lowMemory=" + info.lowMemory + "（此刻，非故障时）";
        } catch (Throwable ignored) {
            return "此刻快照不可读";
        }
    }

    private static String webViewPackage() {
        // getCurrentWebViewPackage exists only from API 26. The call sits in a nested class that
        // is reached only on such devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "API < 26，参考上次 Chromium 版本";
        }
        try {
            return WebViewApi26.packageVersion();
        } catch (Throwable ignored) {
            return "系统未提供";
        }
    }

    private static String exitHistory(Context context, int limit) {
        // ApplicationExitInfo exists only from API 30, so older devices get a fixed text and the
        // nested class is never touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "API < 30，系统不支持退出记录";
        }
        try {
            return ExitApi30.history(context, limit);
        } catch (Throwable ignored) {
            return "系统未提供可读取记录";
        }
    }

    private static final class WebViewApi26 {
        static String packageVersion() {
            PackageInfo pkg = WebView.getCurrentWebViewPackage();
            return pkg == null
                ? "未选定 / 未提供"
                : deviceText(pkg.packageName) + " " + deviceText(pkg.versionName);
        }
    }

    private static final class ExitApi30 {
        static String history(Context context, int limit) {
            ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
            // Asks for at most 3 records for this package. A pid of 0 asks for records from any of
            // its processes.
            List<ApplicationExitInfo> records = manager.getHistoricalProcessExitReasons(
                context.getPackageName(), 0, 3);
            if (records == null || records.isEmpty()) {
                return "无系统历史记录";
            }
            StringBuilder value = new StringBuilder();
            // The limit is clamped to 3 and then to the number returned. Example: limit 3 with 2
            // records prints 2; limit 1 prints only the first.
            int capped = Math.min(limit, 3);
            int count = Math.min(capped, records.size());
            for (int index = 0; index < count; index = index + 1) {
                ApplicationExitInfo record = records.get(index);
                if (index > 0) {
                    value.append('\n');
                }
                value.append(CrashDiagnostics.time(record.getTimestamp()));
                value.append(" ").append(DiagnosticText.exitReason(record.getReason()));
                value.append(" [reason=").append(record.getReason())
                    .append(", status=").append(record.getStatus()).append(']');
                // Only the multi-record form used by details adds the PID and process name line.
                if (limit > 1) {
                    value.append("\n  PID=").append(record.getPid())
                        .append(" process=").append(DiagnosticText.processName(record.getProcessName()));
                }
            }
            return value.toString();
        }
    }
}
