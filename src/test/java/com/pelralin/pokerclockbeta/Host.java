package com.pelralin.pokerclockbeta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The host's part, which Android does on a device: what Robolectric lacks for this app. */
final class Host {
    private Host() { }

    /** The app's signing certificate: the release certificate made at build time. */
    static void installReleaseCertificate(Context context) throws Exception {
        byte[] certificate = Files.readAllBytes(Paths.get(System.getProperty("release.certificate")));
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
            .signatures = new Signature[] {new Signature(certificate)};
    }

    /** The texts and buttons that an activity shows, one per line. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof Button) out.append("[").append(((Button) view).getText()).append("]\n");
        else if (view instanceof TextView) out.append(((TextView) view).getText()).append("\n");
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), out);
            }
        }
    }

    static Button button(Activity activity, String label) {
        return find(activity.getWindow().getDecorView(), label);
    }

    private static Button find(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                Button found = find(((ViewGroup) view).getChildAt(index), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
