/*
 * Supplies what the tests need from Android and the outside that Robolectric does not provide. It
 * installs the signing certificate, adds a fake Wi-Fi network, dumps and searches view trees,
 * pumps the main looper until a condition holds, and reaches the activity's WebView and its
 * clients. It also pulls the bridge token out of a document, answers page prompts, builds web
 * requests, and runs external programs. Program starts a Java source file in a separate process
 * and talks to it line by line, while node runs scripts and returns their output lines.
 */
package com.pelralin.pokerclockbeta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/** The host's part, which Android does on a device: what Robolectric lacks for this app. */
final class Host {
    private Host() { }

    /** The app's signing certificate: the release certificate made at build time. */
    static void installReleaseCertificate(Context context) throws Exception {
        // The certificate path comes from the release.certificate system property. It replaces the
        // signatures in Robolectric's package info, so the app reads it as its own signature.
        byte[] certificate = Files.readAllBytes(Paths.get(System.getProperty("release.certificate")));
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
            .signatures = new Signature[] {new Signature(certificate)};
    }

    /** A connected Wi-Fi network whose address is the test network's private address (.ci/bin/java). */
    static void connectTestNetwork(Context context) throws Exception {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // Adds a connected Wi-Fi network with id 100 and a Wi-Fi transport. It has a single /32
        // link address.
        Network wifi = ShadowNetwork.newInstance(100);
        shadowOf(manager).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(wifi, capabilities);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("10.77.0.1"), 32));
        shadowOf(manager).setLinkProperties(wifi, link);
    }

    /** The texts and buttons that an activity shows, one per line. */
    static String screen(Activity activity) {
        return screen(activity.getWindow().getDecorView());
    }

    static String screen(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A Button is also a TextView, so it must be checked first. Buttons are written in
        // brackets so that they stand apart from plain text.
        if (view instanceof Button) out.append("[").append(((Button) view).getText()).append("]\n");
        else if (view instanceof TextView) out.append(((TextView) view).getText()).append("\n");
        // Children are visited depth-first in child order, so the lines follow the layout order.
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), out);
            }
        }
    }

    static Button button(Activity activity, String label) {
        return button(activity.getWindow().getDecorView(), label);
    }

    static Button button(View view, String label) {
        // Returns the first Button whose text equals label in depth-first order, or null when none
        // matches.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                Button found = button(((ViewGroup) view).getChildAt(index), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main thread's tasks until the condition holds, as the page's threads finish. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 300 rounds, each idling the main looper and then sleeping 50 ms. That is
        // roughly 15 seconds of wall time for background threads to post their results.
        for (int round = 0; round < 300 && !condition.getAsBoolean(); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle and check catches a condition that becomes true during the final round.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    static WebView webView(Activity activity) {
        // Relies on the WebView being the first child of the content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Waits for the next document that the activity hands to its WebView. */
    static ShadowWebView.LoadDataWithBaseURL awaitDocument(Activity activity, ShadowWebView.LoadDataWithBaseURL previous)
            throws InterruptedException {
        ShadowWebView web = shadowOf(webView(activity));
        // Compares by reference. With previous null any loaded document counts; otherwise the same
        // object still in place does not.
        await(() -> web.getLastLoadDataWithBaseURL() != null && web.getLastLoadDataWithBaseURL() != previous);
        return web.getLastLoadDataWithBaseURL();
    }

    static String token(String html) {
        // Takes the quoted value from the defineProperty call that sets the bridge token in the
        // document, or returns null if the document has none.
        Matcher matcher = Pattern.compile("__POKER_CLOCK_NATIVE_BRIDGE_TOKEN__',\\{value:\"([^\"]+)\"").matcher(html);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** What the page's window.prompt(message, value) answers, from the current document. */
    static String prompt(Activity activity, String message, String value) {
        WebView view = webView(activity);
        // The no-op receiver means the result only keeps the string that the chrome client
        // confirms. That string is read back here.
        JsPromptResult result = new JsPromptResult(ignored -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, view.getUrl(), message, value, result);
        return result.getStringResult();
    }

    /**
     * A plain GET with no headers, no gesture and no redirect. Only the URL and the main-frame
     * flag vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A stand-in from stubs/, run as its own program in this test network. */
    static final class Program implements AutoCloseable {
        private final Process process;
        private final BufferedReader output;
        private final Writer input;
        final String firstLine;

        Program(String... arguments) throws IOException {
            // The command is the java executable of the running JVM followed by the given
            // arguments, so the first argument is the source file to run.
            String[] command = new String[arguments.length + 1];
            command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            System.arraycopy(arguments, 0, command, 1, arguments.length);
            // The program's stderr goes to the test output, and its stdout is read here.
            process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            input = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            // The constructor blocks until the program prints its first line, or gets null if the
            // program closes its output first.
            firstLine = output.readLine();
        }

        /** The site stand-in, signing with the release key that the build makes. */
        static Program site() throws IOException {
            // Passes the keystore path from the release.keystore property, "release", the content
            // directory, and the update.apk path, in that order.
            return new Program("stubs/site/ClockSite.java", Paths.get(System.getProperty("release.keystore")).toString(),
                "release", "stubs/site/content", System.getProperty("update.apk"));
        }

        void command(String line) throws IOException {
            input.write(line + "\n");
            input.flush();
            // Other output lines are skipped until "done " plus the command echoes back. For
            // example, command("revision 2") waits for "done revision 2". The end of output throws
            // instead.
            for (String answer; (answer = output.readLine()) != null; ) if (answer.equals("done " + line)) return;
            throw new IOException("stand-in ended");
        }

        @Override public void close() throws Exception {
            process.destroy();
            // Waiting after destroy makes sure the process has exited before the next test starts
            // another one.
            process.waitFor();
        }
    }

    /** Runs a script under node and returns its output lines. */
    static String[] node(String script) throws Exception {
        // stderr is merged into the output, so a nonzero exit throws with everything the script
        // printed.
        Process process = new ProcessBuilder("node", "-e", script).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new AssertionError(output);
        // split drops trailing empty strings, so "a\nb\n" gives ["a", "b"].
        return output.split("\n");
    }
}
