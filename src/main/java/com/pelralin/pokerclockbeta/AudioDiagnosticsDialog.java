/*
 * Shows a dialog that tests audio playback inside the running clock page without touching the
 * match. show loads the audio-diagnostics.js asset and installs a player in the WebView under a
 * random per-dialog id. A 400 ms poll then reads the player's snapshot, parses it into state and
 * redraws the report and the button states. Button presses send run or stop to the same player,
 * and dismissal stops polling and disposes it. The ready, requestPending and closed flags decide
 * when scripts may be sent.
 */
package com.pelralin.pokerclockbeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

final class AudioDiagnosticsDialog {
    /**
     * Supplied by the caller and checked by usable and close to tell whether the page can still
     * take scripts.
     */
    interface PageAlive { boolean get(); }

    private final Activity activity;
    private final WebView page;
    private final WebContentStore.Bundle snapshot;
    private final boolean legacy;
    private final String base;
    private final PageAlive alive;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only a player registered under this id answers expression calls. If a later dialog replaces
     * the page global, this dialog's calls return null.
     */
    private final String id = UUID.randomUUID().toString();
    private AlertDialog dialog;
    private TextView report;
    private Button tones;
    private Button voice;
    /**
     * Holds the last parsed snapshot. It starts empty, so the first report shows the formatter's
     * defaults.
     */
    private JSONObject state = new JSONObject();
    private String hearing = "尚未确认";
    private String problem = "正在读取当前页面…";
    /**
     * Set once the install script returns; until then no snapshot reads or commands are sent.
     */
    private boolean ready;
    /**
     * Stops the poll from starting a new snapshot read while one is still out.
     */
    private boolean requestPending;
    private boolean closed;
    /**
     * Time of the last valid snapshot, used by render for the 5 s no-response warning.
     */
    private long lastResponse;

    AudioDiagnosticsDialog(Activity activity, WebView page, WebContentStore.Bundle snapshot,
                           boolean legacy, String base, PageAlive alive) {
        this.activity = activity;
        this.page = page;
        this.snapshot = snapshot;
        this.legacy = legacy;
        this.base = base;
        this.alive = alive;
    }

    void show() {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(10), dp(22), dp(4));
        content.setBackgroundColor(Color.rgb(20, 20, 24));
        content.addView(text("请在比赛空档试听。检测独立于比赛声音开关，不改比赛或音量。", 17));
        ScrollView reportScroll = new ScrollView(activity);
        reportScroll.setFillViewport(true);
        reportScroll.setId(View.generateViewId());
        reportScroll.setFocusable(true);
        reportScroll.setFocusableInTouchMode(true);
        // The scroll view itself takes focus, so a remote or keypad can scroll the report while
        // the text inside never gets focus.
        reportScroll.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        report = text("", 18);
        report.setPadding(0, dp(8), 0, dp(8));
        reportScroll.addView(report);
        // Screen height in dp. The report gets that height minus 300, clamped to 130–285 dp, so a
        // 720 dp screen gives 285 and a 400 dp screen gives 130.
        int screenHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels
                / activity.getResources().getDisplayMetrics().density);
        int reportHeight = Math.max(130, Math.min(285, screenHeight - 300));
        content.addView(reportScroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(reportHeight)));

        LinearLayout playControls = row();
        tones = button(playControls, "提示音试听", () -> start("tones"));
        voice = button(playControls, "语音试听", () -> start("voice"));
        button(playControls, "停止试听", () -> { hearing = "尚未确认"; command("stop()"); });
        content.addView(playControls);
        // Pressing up from either test button moves focus back to the report.
        tones.setNextFocusUpId(reportScroll.getId());
        voice.setNextFocusUpId(reportScroll.getId());

        LinearLayout judgeControls = row();
        button(judgeControls, "听到了", () -> { hearing = "客户确认听到了"; render(); });
        button(judgeControls, "没听到", () -> { hearing = "客户确认仍无声"; render(); });
        content.addView(judgeControls);

        dialog = new AlertDialog.Builder(activity)
            .setTitle("声音检测 · N40")
            .setView(content)
            .setPositiveButton("关闭", (unused, ignored) -> {})
            .create();
        dialog.setOnDismissListener(unused -> close());
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The test buttons stay off until the install callback sets ready and render turns them
        // on.
        tones.setEnabled(false);
        voice.setEnabled(false);
        // Started now so the no-response warning appears only after 5 s without a valid snapshot.
        lastResponse = SystemClock.elapsedRealtime();
        render();

        try {
            // Throwing here lands in the catch below, which shows the unavailable message instead
            // of installing.
            if (snapshot == null || !alive.get()) throw new IllegalStateException("No current resource snapshot");
            String source = new String(
                WebContentStore.readBounded(activity.getAssets().open("audio-diagnostics.js"), 64 * 1024),
                StandardCharsets.UTF_8);
            JSONObject assetTable = new JSONObject();
            // In legacy mode these two samples are inlined from the snapshot as data URLs;
            // otherwise they are fetched from base with a voiceAsset query.
            for (String sample : new String[]{"silent-prime", "prompt-warning-blind"}) {
                assetTable.put(sample, legacy ? LegacyVoiceAssets.dataUrl(snapshot, "voice/" + sample + ".mp3")
                    : base + "?voiceAsset=" + sample + ".mp3");
            }
            // Both tones are always inlined from the snapshot, whatever the mode.
            for (String sample : new String[]{"tone-countdown", "tone-countdown-final"}) {
                assetTable.put(sample, LegacyVoiceAssets.dataUrl(snapshot, "voice/" + sample + ".mp3"));
            }
            JSONObject options = new JSONObject().put("assets", assetTable);
            // Installs the diagnostic player under this dialog's id, replacing any earlier one.
            String expression = source + "\n(function(){var old=window.__pokerClockAudioDiagnostic;"
                + "if(old)old.player.dispose();window.__pokerClockAudioDiagnostic={id:"
                + JSONObject.quote(id) + ",player:PokerClockAudioCheck.create(" + options
                + ")};return window.__pokerClockAudioDiagnostic.player.snapshot();})();";
            // Marked pending so the poll does not start a snapshot read before installation
            // reports back.
            requestPending = true;
            page.evaluateJavascript(expression, result -> {
                requestPending = false;
                // The callback can arrive after dismissal or page loss; it is ignored then, and
                // ready stays false.
                if (!usable()) return;
                ready = true;
                receive(result);
            });
        } catch (Exception ignored) {
            problem = "当前资源或检测模块不可用，请拍下此页。";
            render();
        }
        // Polling starts even if installation failed, so a lost page still makes the poll dismiss
        // the dialog.
        handler.postDelayed(this::poll, 400);
    }

    /**
     * Each tick dismisses the dialog once the page is unusable. Otherwise it reads state when
     * idle, redraws and reschedules itself, and close removes the pending tick.
     */
    private void poll() {
        if (!usable()) { dismiss(); return; }
        if (ready && !requestPending) readState();
        render();
        handler.postDelayed(this::poll, 400);
    }

    private void readState() {
        requestPending = true;
        page.evaluateJavascript(expression("snapshot()"), json -> {
            requestPending = false;
            if (usable()) receive(json);
        });
    }

    private void receive(String json) {
        try {
            // A null result or one over 8,192 characters is refused. When no player matches the
            // id, the script result is the text null, which is not a JSON object and also lands in
            // the catch, so the previous state stays shown.
            if (json == null || json.length() > 8_192) throw new IllegalArgumentException();
            state = new JSONObject(json);
            problem = "";
            // Only a valid snapshot refreshes this, so repeated failures make the 5 s warning
            // appear.
            lastResponse = SystemClock.elapsedRealtime();
        }
        catch (Exception ignored) { problem = "计时页未返回有效检测结果。"; }
        render();
    }

    /**
     * Wraps a player call so it runs only when the page global carries this dialog's id; otherwise
     * the script returns null.
     */
    private String expression(String action) {
        return "(function(){var d=window.__pokerClockAudioDiagnostic;"
            + "if(d&&d.id===" + JSONObject.quote(id) + ")return d.player." + action + ";"
            + "return null;})();";
    }

    private void start(String kind) {
        if (!ready || !usable()) return;
        // Clears the earlier hearing verdict so it is not read as applying to the new test.
        hearing = "尚未确认";
        command("run(" + JSONObject.quote(kind) + ")");
    }

    private void command(String action) {
        if (!ready || !usable()) return;
        // Reads state as soon as the command finishes instead of waiting for the next poll tick.
        page.evaluateJavascript(expression(action), ignored -> { if (usable()) readState(); });
    }

    private boolean usable() {
        return !closed && !activity.isFinishing() && alive.get();
    }

    private void render() {
        // Does nothing before show has built the views or after close.
        if (report == null || closed) return;
        String resource = snapshot == null ? "未取得"
            : Long.toString(snapshot.manifest.revision);
        StringBuilder body = new StringBuilder()
            .append("应用：N40（4000）  运行资源：").append(resource)
            .append("\n页面：").append(legacy ? "兼容模式" : "普通模式")
            .append("；Chromium：").append(DiagnosticText.chromiumVersion(page.getSettings().getUserAgentString()))
            .append("\n").append(volume())
            .append("\n检测路径：当前页面MP3播放，不触发比赛动作\n")
            .append(AudioDiagnosticReport.format(state))
            .append("\n现场听感：").append(hearing);
        if (!problem.isEmpty()) body.append("\n").append(problem);
        if (SystemClock.elapsedRealtime() - lastResponse > 5_000) {
            body.append("\n计时页暂未响应，请拍下结果；可关闭检测。");
        }
        String text = body.toString();
        // The text is replaced only when it differs, so quiet ticks leave the view unchanged.
        if (!text.contentEquals(report.getText())) report.setText(text);
        // Tests can start only after installation, while the player does not report itself active
        // and while the page is usable.
        boolean canStart = ready && !state.optBoolean("active") && usable();
        tones.setEnabled(canStart);
        voice.setEnabled(canStart);
    }

    private String volume() {
        try {
      AudioManager audio = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
            int value = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // isStreamMute exists only from API 23. Older systems report either a zero volume or
            // that no mute flag is available.
            String mute = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? (audio.isStreamMute(AudioManager.STREAM_MUSIC) ? "是" : "否")
                : (value == 0 ? "音量为0" : "系统未提供静音标志");
            return "系统媒体音量：" + value + " / " + max + "；系统静音：" + mute;
        } catch (Exception ignored) {
            return "系统媒体音量：读取不可用";
        }
    }

    /**
     * A showing dialog is dismissed so that its listener runs close; otherwise close is called
     * directly.
     */
    void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        else close();
    }

    private void close() {
        // Runs once, so a second dismiss or listener call returns here.
        if (closed) return;
        closed = true;
        handler.removeCallbacksAndMessages(null);
        // The dispose call goes through the id check, so a player installed by a newer dialog is
        // left alone.
        if (alive.get()) page.evaluateJavascript(expression("dispose()"), null);
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    private Button button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setTextSize(17);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(ignored -> action.run());
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
            0, dp(48), 1);
        parameters.setMargins(dp(3), dp(3), dp(3), dp(3));
        parent.addView(button, parameters);
        return button;
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(245, 242, 239));
        return view;
    }

    /**
     * Converts dp to pixels using the display density, rounded, so 48 at density 2.0 gives 96.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
