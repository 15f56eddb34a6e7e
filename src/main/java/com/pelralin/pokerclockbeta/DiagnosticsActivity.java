/*
 * Builds the launcher screen in code: a row of three buttons above a scrolling text view that
 * shows the crash report. The two start buttons open MainActivity with a compatibility flag. The
 * third swaps the summary for the detailed report, and each resume reloads the summary.
 */
package com.pelralin.pokerclockbeta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The launcher and recovery page: shows the local crash report and starts the clock test in
 * ordinary or compatibility mode.
 */
public final class DiagnosticsActivity extends Activity {
    /**
     * Assigned in onCreate after the buttons are made; their lambdas read it only when clicked, by
     * which time it is set.
     */
    private TextView report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.rgb(7, 16, 22));
        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        button(controls, "开始计时测试", () -> startClock(false));
        button(controls, "兼容模式测试", () -> startClock(true));
        // The details stay on screen until the next onResume puts the summary back.
        button(controls, "详细信息", () -> report.setText(CrashDiagnostics.details(this)));
        content.addView(controls);
        report = new TextView(this);
        report.setTextSize(18);
        report.setTextColor(Color.rgb(245, 242, 239));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(report);
        content.addView(scroll);
        setContentView(content);
    }

    /** Also runs when MainActivity returns here, so the report is always current. */
    @Override
    protected void onResume() {
        super.onResume();
        CrashDiagnostics.viewingReport();
        // Replaces any details shown before leaving this page with the current summary.
        report.setText(CrashDiagnostics.summary(this));
    }

    private void startClock(boolean compatibility) {
        // The extra carries the button's choice; true asks MainActivity for compatibility mode.
        startActivity(new Intent(this, MainActivity.class)
            .putExtra(MainActivity.EXTRA_COMPATIBILITY_MODE, compatibility));
    }

    private void button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        // Wraps the Runnable so each button needs only a label and an action.
        button.setOnClickListener(ignored -> action.run());
        parent.addView(button);
    }
}
