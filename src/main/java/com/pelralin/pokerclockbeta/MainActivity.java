/*
 * Hosts a full-screen WebView that shows a bundled TV clock page and connects it to native
 * services. onCreate builds the view and its helpers, then loadTvDocument reads an HTML bundle on
 * a worker thread, injects a per-load bridge token and startup scripts, and loads it under the
 * selected endpoint URL; the WebViewClient serves static assets from that bundle snapshot and
 * filters every other request by URL policy. The page calls back through JS prompts for content
 * health, app updates, identity, phone control and LAN sync, and each is checked against the
 * current document URL and token. A load generation counter and one main-thread handler let late
 * async work see that the page has changed, and closePage ends the renderer gate, drops queued
 * work and destroys the view.
 */
package com.pelralin.pokerclockbeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Intent extra read in onCreate as the starting legacy-mode flag; an absent extra means modern
   * mode.
   */
  public static final String EXTRA_COMPATIBILITY_MODE = "n37.compatibility_mode";

  /**
   * Yields the page handler's own result, so native code treats Back as handled only when the
   * value serialises to exactly "true"; a truthy 1 arrives as "1" and still falls through to
   * history or exit, and a thrown error gives false.
   */
  private static final String HANDLE_BACK_SCRIPT =
      "(function(){try{return typeof window.handleBetaTvBack === 'function' && window.handleBetaTvBack();}catch(error){return false;}})();";
  /**
   * Same pattern for the confirm key; its result is discarded because dispatchKeyEvent passes a
   * null callback.
   */
  private static final String HANDLE_CONFIRM_SCRIPT =
      "(function(){try{return typeof window.handleBetaTvConfirm === 'function' && window.handleBetaTvConfirm();}catch(error){return false;}})();";
  /**
   * Appended to the WebView's default user agent; configureWebView checks with contains first so
   * it is never added twice.
   */
  private static final String NATIVE_TV_USER_AGENT = "PokerClockBetaTV/3601";

  /**
   * Volatile because shouldInterceptRequest reads it off the UI thread through isPageActive;
   * setting it to null is how invalidatePageCallbacks marks the page dead.
   */
  private volatile WebView webView;
  private TvAppUpdater appUpdater;
  private TvIdentityStore identityStore;
  private TvEndpointSelection endpoints;
  private AlertDialog loadErrorDialog;
  private AlertDialog websiteDialog;
  private AlertDialog nativeMenuDialog;
  /**
   * Limits the modern-to-legacy fallback in the health check to one attempt; switchWebsite resets
   * it.
   */
  private boolean modernTvFallbackAttempted;
  /**
   * Limits the worker-cleared reload to one attempt; later worker reports go straight to the error
   * page until switchWebsite resets it.
   */
  private boolean workerMigrationAttempted;
  private PhoneControlServer phoneControlServer;
  private LanSyncCoordinator lanSyncCoordinator;
  /**
   * Every postToPage task is queued here, so removeCallbacksAndMessages(null) in
   * invalidatePageCallbacks drops all pending page work at once.
   */
  private final Handler pageCallbacks = new Handler(Looper.getMainLooper());
  /**
   * Gate checked by isPageActive, postToPage, back and key handling; once it reports inactive, all
   * page work stops.
   */
  private final RendererRecovery rendererRecovery = new RendererRecovery();
  private boolean currentLegacyMode = false;
  private boolean compatibilityIdentityPrepared = false;
  /**
   * Set by switchWebsite and consumed in onPageFinished when the finished URL equals
   * nativeDocumentUrl.
   */
  private boolean clearHistoryOnNextDocument = false;
  /**
   * Incremented on each document load, website switch, blocked page and invalidation; async
   * callbacks capture it and return early on a mismatch, so results from an earlier load are
   * discarded.
   */
  private int tvDocumentLoadGeneration = 0;
  private final AudioMenuGesture audioMenuGesture = new AudioMenuGesture();
  private AudioDiagnosticsDialog audioDiagnostics;
  /**
   * Empty string means no document is current, so URL comparisons in prompt and LAN checks fail
   * until a load completes on the UI thread.
   */
  private String nativeDocumentUrl = "";
  /**
   * Fresh UUID per load; empty while loading, after an error or blocked page, and after
   * invalidation, which makes bridge checks and LAN delivery refuse.
   */
  private String nativeBridgeToken = "";
  private WebContentUpdater contentUpdater;
  /**
   * Read in shouldInterceptRequest off the UI thread; replaced together with contentSnapshot on
   * the UI thread just before a new document is loaded.
   */
  private volatile WebContentAssets contentAssets;
  private volatile WebContentStore.Bundle contentSnapshot;
  /**
   * Set by the first "ready" prompt; if still false seven seconds after a load, the health check
   * falls back or fails.
   */
  private boolean documentReady;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Diagnostics stages are recorded through startup so a crash can be placed at the last stage
    // reached.
    CrashDiagnostics.beginTest(this);
    currentLegacyMode = getIntent().getBooleanExtra(EXTRA_COMPATIBILITY_MODE, false);
    CrashDiagnostics.setTestMode(this, currentLegacyMode);
    CrashDiagnostics.stage(this, "activity-created");
    // Must come before setContentView, which Android requires for window features.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN
    );
    CrashDiagnostics.stage(this, "webview-creating");
    webView = new WebView(this);
    CrashDiagnostics.stage(this, "webview-created");
    // The listener forwards LAN payloads to deliverLanEventToPage, which posts them into the page
    // only while the same document and token are current.
    lanSyncCoordinator = new LanSyncCoordinator(new LanSyncCoordinator.Listener() {
      @Override public void onLanEvent(String payload) { deliverLanEventToPage(payload); }
    });
    setContentView(webView);
    // Runs after webView is assigned, since hideSystemBars and the client callbacks go through
    // isPageActive, which needs webView to match.
    configureWebView();
    hideSystemBars();
    identityStore = new TvIdentityStore(this);
    endpoints = new TvEndpointSelection(this);
    createUpdater();
    // A failing content updater is left null; loadTvDocument's worker then throws and shows the
    // load error page rather than crashing onCreate.
    try {
      contentUpdater = new WebContentUpdater(this, endpoints);
    } catch (Exception error) {
      contentUpdater = null;
    }
    // endpoints must exist first because loadTvDocument compares the URL host with
    // endpoints.host().
    loadTvDocument(endpoints.documentUrl(currentLegacyMode));
    if (appUpdater != null) appUpdater.refreshRouting();
  }

  private void configureWebView() {
    // Disables remote debugging of this WebView.
    WebView.setWebContentsDebuggingEnabled(false);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // File and content URLs are refused, and mixed content is never loaded, so the page only
    // reaches http(s) resources that pass the interception filters.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      settings.setSafeBrowsingEnabled(true);
    }
    // Network responses are not cached; bundled files come from contentSnapshot anyway.
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setTextZoom(100);
    // For example a default agent ending in a browser token gains " PokerClockBetaTV/3601"; a null
    // default becomes just the TV token with no leading space.
    final String originalUserAgent = settings.getUserAgentString();
    CrashDiagnostics.recordWebView(this, originalUserAgent);
    if (originalUserAgent == null || !originalUserAgent.contains(NATIVE_TV_USER_AGENT)) {
      settings.setUserAgentString((originalUserAgent == null ? "" : originalUserAgent + " ") + NATIVE_TV_USER_AGENT);
    }
    // Focus is taken so D-pad events reach the page.
    webView.setFocusable(true);
    webView.setFocusableInTouchMode(true);
    webView.requestFocus();

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Callbacks from a replaced or destroyed view are ignored.
        if (!isPageActive(view)) return;
        CrashDiagnostics.stage(MainActivity.this, "page-loading");
        // Any new page load stops the phone server, since its pending requests belong to the old
        // document.
        stopPhoneControl();
        super.onPageStarted(view, url, favicon);
      }

      // Pre-API 24 overload: every URL is handled as a main-frame navigation.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return blockDisallowedMainFrame(view, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A stale view cancels everything; subframe navigations proceed and their requests still
        // pass through shouldInterceptRequest.
        if (!isPageActive(view)) return true;
        return request.isForMainFrame()
            && blockDisallowedMainFrame(view, request.getUrl().toString());
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        final String url = request.getUrl().toString();
        if (!isPageActive(view)) {
          return new WebResourceResponse(
              "text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(),
              new ByteArrayInputStream(new byte[0]));
        }
        final WebContentAssets assets = contentAssets;
        final WebContentStore.Bundle snapshot = contentSnapshot;
        // Static requests are served only from the snapshot and never reach the network; a missing
        // path, no snapshot, a stale view, a non-GET method or a main-frame request all get an
        // empty 404.
        if (assets != null && assets.isStaticRequest(url)) {
          final String logicalPath = endpoints == null ? null : assets.path(url, endpoints.host());
          if (logicalPath == null || snapshot == null || !isPageActive(view)
              || !"GET".equals(request.getMethod()) || request.isForMainFrame()) {
            return new WebResourceResponse(
                "text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0]));
          }
          try {
            // The manifest entry's MIME type decides the charset: "application/json" or "text/css"
            // get UTF-8, while "image/png" gets null so the bytes are not decoded as text.
            final String mimeType = snapshot.manifest.byPath.get(logicalPath).mimeType;
            final boolean text = mimeType.startsWith("text/")
                || mimeType.equals("application/javascript")
                || mimeType.equals("application/json");
            return new WebResourceResponse(
                mimeType, text ? "UTF-8" : null, 200, "OK",
                Collections.singletonMap("X-Content-Type-Options", "nosniff"),
                snapshot.open(logicalPath));
          } catch (IOException error) {
            return new WebResourceResponse(
                "text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0]));
          }
        }
        // URLs allowed by AllowedTvUrlPolicy load normally from the network.
        if (AllowedTvUrlPolicy.isAllowed(url)) {
          return super.shouldInterceptRequest(view, request);
        }
        // Notice images are allowed only when NoticeImageUrlPolicy accepts the URL together with
        // its method and frame type.
        if (isPageActive(view) && NoticeImageUrlPolicy.isAllowedResource(
            url, request.getMethod(), request.isForMainFrame())) {
          return super.shouldInterceptRequest(view, request);
        }
        // Everything else gets a short plain-text body instead of the real response.
        byte[] body = "Blocked by TV URL policy".getBytes(StandardCharsets.UTF_8);
        return new WebResourceResponse(
            "text/plain", "UTF-8", new ByteArrayInputStream(body));
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (!isPageActive(view)) return;
        super.onPageFinished(view, url);
        CrashDiagnostics.stage(MainActivity.this, "page-finished");
        // Only allowed URLs can trigger the history clear.
        if (!AllowedTvUrlPolicy.isAllowed(url)) return;
        // After a website switch, history is cleared once the new document finishes, so Back
        // cannot return to the previous site or about:blank.
        if (clearHistoryOnNextDocument && nativeDocumentUrl.equals(url)) {
          view.clearHistory();
          clearHistoryOnNextDocument = false;
        }
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelled before any other check, so a certificate error never lets the load continue,
        // even for a stale view.
        handler.cancel();
        if (!isPageActive(view)) return;
        CrashDiagnostics.stage(MainActivity.this, "ssl-error");
        showBlockedPage(view);
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        return rendererRecovery.recover(new RendererRecovery.Actions() {
          @Override
          public void invalidatePage() {
            // Reports the current snapshot as failed, then clears webView and queued work so late
            // callbacks see the page as inactive.
            if (contentUpdater != null) contentUpdater.markFailed(contentSnapshot);
            invalidatePageCallbacks();
            CrashDiagnostics.rendererGone(
                MainActivity.this, detail.didCrash(), detail.rendererPriorityAtExit());
          }

          @Override public void stopServices() { stopPageServices(); }
          @Override public void detachView() { detachWebView(view); }
          @Override public void destroyView() { view.destroy(); }

          // Hands control to DiagnosticsActivity and finishes this activity.
          @Override
          public void returnToNative() {
            returnToDiagnostics();
            CrashDiagnostics.recoveryHandled(MainActivity.this);
          }
        });
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage message) {
        // Returning false keeps default console handling for ordinary messages.
        if (!isPageActive(webView)) return false;
        // StartupProbe.signal extracts a signal only from messages carrying the current bridge
        // token; an empty result means the message is not a probe.
        String signal = StartupProbe.signal(message.message(), nativeBridgeToken);
        if (signal.isEmpty()) return false;
        CrashDiagnostics.startupSignal(MainActivity.this, signal);
        return true;
      }

      @Override
      public boolean onJsPrompt(
          WebView view,
          String url,
          String message,
          String defaultValue,
          JsPromptResult result
      ) {
        // Cancelling makes the page's prompt return null instead of leaving it waiting.
        if (!isPageActive(view)) {
          result.cancel();
          return true;
        }
        // Health channel: payload capped at 512 characters and its "token" field checked against
        // the current view URL, prompt URL, document URL and bridge token before any action runs.
        if ("__POKER_CLOCK_WEB_CONTENT__".equals(message)) {
          try {
            JSONObject json = defaultValue == null || defaultValue.length() > 512
                ? null : new JSONObject(defaultValue);
            if (json == null || !WebContentHealth.trusted(
                view.getUrl(), url, nativeDocumentUrl, nativeBridgeToken,
                json.optString("token"))) {
              result.confirm("{\"ok\":false}");
              return true;
            }
            String action = json.optString("action");
            // Only the first "ready" after a load marks the snapshot healthy; repeats just reply
            // ok.
            if ("ready".equals(action)) {
              if (!documentReady && contentUpdater != null) {
                contentUpdater.markHealthy(contentSnapshot);
              }
              documentReady = true;
              result.confirm("{\"ok\":true}");
            } else if ("worker-cleared".equals(action) || "worker-failed".equals(action)) {
              // Captures URL and generation so the posted work is skipped if another load or
              // switch happens first. Example: a first "worker-cleared" reloads the same document;
              // a second one, or any "worker-failed", marks the snapshot failed and shows the
              // error page.
              final String documentUrl = nativeDocumentUrl;
              final int generation = tvDocumentLoadGeneration;
              final boolean migrate = "worker-cleared".equals(action)
                  && !workerMigrationAttempted;
              workerMigrationAttempted = true;
              result.confirm("{\"ok\":true}");
              // The follow-up runs later on the main handler, after this prompt has already been
              // answered.
              postToPage(view, () -> {
                if (generation != tvDocumentLoadGeneration
                    || !documentUrl.equals(nativeDocumentUrl)) return;
                if (migrate) loadTvDocument(documentUrl);
                else {
                  if (contentUpdater != null) contentUpdater.markFailed(contentSnapshot);
                  showLoadErrorPage(view);
                }
              });
            } else {
              result.confirm("{\"ok\":false}");
            }
          } catch (Exception error) {
            result.confirm("{\"ok\":false}");
          }
          return true;
        }
        // Phone and native commands share one JSON parse capped at 65536 characters, and their
        // "bridgeToken" field is compared with the current token.
        final boolean phoneCommand = "__POKER_CLOCK_PHONE__".equals(message);
        final boolean nativeCommand = "__POKER_CLOCK_APP_UPDATE__".equals(message)
            || "__POKER_CLOCK_TV_IDENTITY__".equals(message);
        JSONObject json = null;
        if (nativeCommand || phoneCommand) {
          try {
            json = defaultValue == null || defaultValue.length() > 65536
                ? null
                : new JSONObject(defaultValue);
          } catch (Exception error) {
            json = null;
          }
          if (json == null || !AllowedTvUrlPolicy.isTrustedNativePrompt(
              view.getUrl(), url, nativeDocumentUrl, nativeBridgeToken,
              json.optString("bridgeToken"))) {
            // Unparseable payloads and failed checks both answer supported:false without running
            // the command.
            result.confirm("{\"supported\":false}");
            return true;
          }
        }
        if (phoneCommand) {
          result.confirm(handlePhoneCommand(json));
          return true;
        }
        if (nativeCommand) {
          // "capabilities" answers synchronously; "check" is acknowledged at once and runs later;
          // any other action, or no updater, answers supported:false and an exception answers
          // "{}".
          if ("__POKER_CLOCK_APP_UPDATE__".equals(message)) {
            try {
              if (appUpdater != null
                      && "capabilities".equals(json.optString("action"))) {
                result.confirm(appUpdater.capabilities());
              } else if (appUpdater != null
                      && "check".equals(json.optString("action"))) {
                result.confirm("{\"ok\":true}");
                postToPage(view, () -> {
                  if (appUpdater != null) appUpdater.check();
                });
              } else {
                result.confirm("{\"supported\":false}");
              }
            } catch (Exception error) {
              result.confirm("{}");
            }
            return true;
          }
          // Identity commands pass the raw prompt string, not the parsed object, to
          // TvIdentityStore.
          result.confirm(identityStore == null
              ? "{}"
              : identityStore.handle(defaultValue));
          return true;
        }
        // LAN sync needs this exact message, an allowed view URL equal to the current document
        // URL, a non-empty token and at most 65536 characters; otherwise the prompt falls through
        // to default handling.
        if (!"__POKER_CLOCK_LAN_SYNC__".equals(message)
            || !AllowedTvUrlPolicy.isAllowed(view.getUrl())
            || !nativeDocumentUrl.equals(view.getUrl())
            || nativeBridgeToken.isEmpty()
            || defaultValue == null
            || defaultValue.length() > 65536) {
          return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        result.confirm(lanSyncCoordinator.handleCommand(defaultValue));
        return true;
      }
    });
  }

  /**
   * Always returns a JSON string; unknown actions and any exception both give ok:false with code
   * "unavailable".
   */
  private String handlePhoneCommand(JSONObject json) {
    try {
      String action = json.optString("action");
      JSONObject response = new JSONObject().put("ok", true);
      if ("start".equals(action)) {
        // The server is created lazily once and reused across stop and start.
        if (phoneControlServer == null) {
          ByteArrayOutputStream template = new ByteArrayOutputStream();
          byte[] buffer = new byte[8192];
          try (InputStream input = getAssets().open("phone-control.html")) {
            // Reads in 8 KiB chunks and checks the size after each write, so the limit trips on
            // the 33rd full chunk (270336 bytes > 262144), leaving the server uncreated.
            for (int read; (read = input.read(buffer)) != -1; ) {
              template.write(buffer, 0, read);
              if (template.size() > 256 * 1024) throw new IOException("Phone page too large");
            }
          }
          // The server gets the page template, a callback that forwards requests into the page,
          // and a supplier of the device's network address.
          phoneControlServer = new PhoneControlServer(
              template.toByteArray(),
              this::deliverPhoneRequestToPage,
              () -> PhoneControlNetwork.findAddress(MainActivity.this));
        }
        return response.put("url", phoneControlServer.start()).toString();
      }
      if ("stop".equals(action)) {
        // Stopping keeps the server object so a later "start" reuses it.
        stopPhoneControl();
        return response.toString();
      }
      if ("random".equals(action)) {
        return response.put("value", PhoneControlServer.random()).toString();
      }
      if ("reply".equals(action)) {
        // "ok" is overwritten with whether a server exists and accepted the reply for that request
        // id.
        boolean accepted = phoneControlServer != null
            && phoneControlServer.reply(
                json.optString("requestId"),
                json.optJSONObject("response"));
        return response.put("ok", accepted).toString();
      }
      if ("qr".equals(action)) {
        // Each set module becomes a black pixel at index y * width + x; a 25x25 matrix fills 625
        // ints row by row.
        BitMatrix matrix =
            PhoneControlServer.qr(json.optString("text"));
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y += 1) {
          for (int x = 0; x < width; x += 1) {
            pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
          }
        }
        Bitmap image = Bitmap.createBitmap(
            pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
          // PNG is lossless, so the quality value 100 has no effect; the bitmap is recycled even
          // if compression throws.
          image.compress(Bitmap.CompressFormat.PNG, 100, output);
        } finally {
          image.recycle();
        }
        return response.put(
            "dataUrl",
            "data:image/png;base64," + Base64.encodeToString(
                output.toByteArray(), Base64.NO_WRAP)).toString();
      }
      return "{\"ok\":false,\"code\":\"unavailable\"}";
    } catch (Exception error) {
      return "{\"ok\":false,\"code\":\"unavailable\"}";
    }
  }

  /**
   * Only stops the server; the reference stays for reuse.
   */
  private void stopPhoneControl() {
    if (phoneControlServer != null) phoneControlServer.stop();
  }

  /**
   * True only while recovery is active, the view is the current one and the activity is not
   * finishing; replaced or destroyed views fail the identity check.
   */
  private boolean isPageActive(WebView view) {
    return rendererRecovery.isActive()
        && view != null
        && webView == view
        && !isFinishing();
  }

  private void postToPage(final WebView view, final Runnable action) {
    postToPage(view, action, 0L);
  }

  /**
   * Dropped if recovery is already inactive when posted, and checked again when run, so teardown
   * between posting and running cancels the task; a zero delay still defers it to a later loop
   * turn.
   */
  private void postToPage(final WebView view, final Runnable action, long delayMillis) {
    if (!rendererRecovery.isActive()) return;
    pageCallbacks.postDelayed(() -> {
      if (isPageActive(view)) rendererRecovery.runIfActive(action);
    }, delayMillis);
  }

  private void deliverPhoneRequestToPage(final String requestId, final JSONObject body) {
    final WebView view = webView;
    final PhoneControlServer server = phoneControlServer;
    // Nothing is queued when there is no page or no server.
    if (view == null || server == null) return;
    postToPage(view, () -> {
      // The request is delivered only if the same view and server are current and the request is
      // still pending.
      if (webView != view || server != phoneControlServer
          || !server.isPending(requestId)) return;
      if (!AllowedTvUrlPolicy.isTrustedNativePrompt(
          view.getUrl(), view.getUrl(), nativeDocumentUrl, nativeBridgeToken, nativeBridgeToken)) {
        return;
      }
      try {
        // The envelope is quoted as a JS string literal and parsed in the page, so request bodies
        // are never spliced in as code; page-side errors are swallowed.
        String envelope = new JSONObject().put("requestId", requestId)
            .put("body", body).toString();
        view.evaluateJavascript(
            "(function(s){try{if(typeof window.handlePokerClockPhoneRequest==='function')"
                + "{window.handlePokerClockPhoneRequest(JSON.parse(s));}}catch(e){}})("
                + JSONObject.quote(envelope) + ");",
            null);
      } catch (Exception error) {
      }
    });
  }

  private void deliverLanEventToPage(String payload) {
    final WebView view = webView;
    // Captured so an event is dropped if a new document loaded before the posted task runs.
    final int generation = tvDocumentLoadGeneration;
    if (view == null) return;
    postToPage(view, new Runnable() {
      @Override public void run() {
        // Delivered only while the same view, generation and document URL are current, the token
        // is set and the URL is allowed.
        if (webView != view || generation != tvDocumentLoadGeneration
            || !nativeDocumentUrl.equals(view.getUrl())
            || nativeBridgeToken.isEmpty()
            || !AllowedTvUrlPolicy.isAllowed(view.getUrl())) {
          return;
        }
        view.evaluateJavascript(
            "(function(s){try{var m=JSON.parse(s);"
                + "if(typeof window.handlePokerClockLanMessage==='function')"
                + "{window.handlePokerClockLanMessage(m);}}catch(e){}})("
                + JSONObject.quote(payload) + ");",
            null);
      }
    });
  }

  private void loadTvDocument(final String url) {
    final WebView view = webView;
    // The URL must pass policy and its host must match the selected endpoint host ignoring case;
    // otherwise the call does nothing.
    if (!isPageActive(view)
        || !AllowedTvUrlPolicy.isAllowed(url)
        || !endpoints.host().equalsIgnoreCase(URI.create(url).getHost())) {
      return;
    }
    dismissAudioDiagnostics();
    // Legacy mode is chosen by the "legacy=force" substring in the URL.
    final boolean legacyMode = url.contains("legacy=force");
    // The compatibility identity is prepared at most once per activity; failure closes the page
    // and returns to diagnostics.
    if (legacyMode && !compatibilityIdentityPrepared) {
      if (!identityStore.prepareCompatibilityIdentity()) {
        CrashDiagnostics.stage(this, "compatibility-identity-failed");
        closePage();
        returnToDiagnostics();
        return;
      }
      compatibilityIdentityPrepared = true;
    }
    currentLegacyMode = legacyMode;
    stopPhoneControl();
    if (lanSyncCoordinator != null) lanSyncCoordinator.stop();
    // Cleared before the async fetch so prompts from the outgoing page fail their checks during
    // the load.
    nativeBridgeToken = "";
    nativeDocumentUrl = "";
    documentReady = false;
    // Pre-increment gives this load its own number for the posted tasks to compare.
    final int generation = ++tvDocumentLoadGeneration;
    CrashDiagnostics.stage(this, "document-fetching");
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          WebContentUpdater updater = contentUpdater;
          if (updater == null) throw new IOException("Local resources unavailable");
          // Bundle reading and HTML preparation run off the UI thread; any exception, including a
          // missing updater, routes to the error page.
          final WebContentStore.Bundle bundle = updater.session();
          final String token = UUID.randomUUID().toString();
          String rawHtml = bundle.document(legacyMode);
          final String html = legacyMode
              ? LegacyVoiceAssets.inline(rawHtml, bundle) : rawHtml;
          // defineProperty with only a value makes the token a read-only, non-configurable window
          // property, so page scripts cannot overwrite it.
          final String preparedHtml = html.replace(
                  "<head>",
                  "<head><script>Object.defineProperty(window," +
                      "'__POKER_CLOCK_NATIVE_BRIDGE_TOKEN__',{value:" +
                      JSONObject.quote(token) + "});Object.defineProperty(" +
                      "window,'__POKER_CLOCK_PHONE_SUPPORTED__',{value:true});</script>" +
                      WebContentStartupGuard.script(url) + StartupProbe.script(token));
          // Results are applied on the UI thread and only if no newer load or invalidation
          // happened meanwhile.
          postToPage(view, new Runnable() {
            @Override public void run() {
              if (webView != view || generation != tvDocumentLoadGeneration) return;
              nativeDocumentUrl = url;
              nativeBridgeToken = token;
              // Snapshot and asset map are swapped before loading, so the new page's static
              // requests resolve against this bundle.
              contentSnapshot = bundle;
              contentAssets = new WebContentAssets(bundle.manifest);
              CrashDiagnostics.startupDocument(
                  MainActivity.this, StartupProbe.documentKind(html),
                  html.getBytes(StandardCharsets.UTF_8).length);
              // Using the endpoint URL as base makes relative requests resolve to the endpoint
              // host, where shouldInterceptRequest serves them from the bundle.
              view.loadDataWithBaseURL(url, preparedHtml, "text/html", "UTF-8", url);
              scheduleDocumentHealthCheck(view, url, generation, legacyMode);
            }
          });
        } catch (Exception error) {
          postToPage(view, new Runnable() {
            @Override public void run() {
              if (webView != view || generation != tvDocumentLoadGeneration) return;
              CrashDiagnostics.stage(MainActivity.this, "document-fetch-failed");
              showLoadErrorPage(view);
            }
          });
        }
      }
    }, "PokerClockBundledDocumentLoader").start();
  }

  /**
   * Seven seconds after a load, a page that never sent "ready" falls back or fails. Example: a
   * modern load at 0 s without ready moves to the legacy document at 7 s; if that stays silent to
   * 14 s, the snapshot is marked failed and the error page shown.
   */
  private void scheduleDocumentHealthCheck(
      final WebView view,
      final String url,
      final int generation,
      final boolean legacyMode
  ) {
    postToPage(view, () -> {
      if (generation != tvDocumentLoadGeneration || !url.equals(nativeDocumentUrl)
          || documentReady) return;
      if (!legacyMode && !modernTvFallbackAttempted) {
        modernTvFallbackAttempted = true;
        loadTvDocument(endpoints.documentUrl(true));
      } else {
        if (contentUpdater != null) contentUpdater.markFailed(contentSnapshot);
        CrashDiagnostics.stage(MainActivity.this, "local-runtime-startup-failed");
        showLoadErrorPage(view);
      }
    }, 7_000L);
  }

  /**
   * Clears the token so prompts from the error page fail, then shows a static page and a dialog.
   */
  private void showLoadErrorPage(WebView view) {
    if (!isPageActive(view)) return;
    stopPhoneControl();
    nativeBridgeToken = "";
    // loadData treats its data as URL-encoded, so each '#' in the CSS colours is written as %23.
    view.loadData(
        "<!doctype html><meta charset=utf-8><style>body{background:%23071016;color:%23fff;"
        + "font:24px sans-serif;padding:8vw}</style><h1>电视页面读取失败</h1>"
        + "<p>请退出后重新打开应用；本机将尝试上一个可用资源版本。</p>",
        "text/html",
        "UTF-8");
    if (isFinishing()) return;
    // Only one error dialog is kept; a previous one is dismissed first.
    if (loadErrorDialog != null) loadErrorDialog.dismiss();
    loadErrorDialog = new AlertDialog.Builder(this)
        .setTitle("电视页面读取失败")
        .setMessage("请退出后重新打开应用；现有绑定信息将保留。")
        .setNegativeButton("软件选项", (dialog, which) -> showNativeMenu())
        .setNeutralButton("切换网站", (dialog, which) -> showWebsiteSelector())
        .setPositiveButton("返回恢复页", (dialog, which) -> {
          closePage();
          returnToDiagnostics();
        })
        .show();
  }

  /**
   * A failed constructor leaves appUpdater null, and every caller checks for null.
   */
  private void createUpdater() {
    try {
      appUpdater = new TvAppUpdater(this, endpoints);
    } catch (Exception error) {
      appUpdater = null;
    }
  }

  private void showNativeMenu() {
    if (!isPageActive(webView)) return;
    // Ignored while the menu is already showing.
    if (nativeMenuDialog != null && nativeMenuDialog.isShowing()) return;
    nativeMenuDialog = new AlertDialog.Builder(this)
        .setTitle("电视软件选项")
        .setItems(new String[] {
            "切换网站（当前：" + endpoints.host() + "）",
            "电视软件更新"
        }, (dialog, which) -> {
          if (!isPageActive(webView)) return;
          // Item 0 opens the website selector; item 1 starts an update check.
          if (which == 0) showWebsiteSelector();
          else if (appUpdater != null) appUpdater.check();
        })
        .setNegativeButton("关闭", null)
        .show();
  }

  private void showAudioDiagnostics() {
    final WebView view = webView;
    final int generation = tvDocumentLoadGeneration;
    if (!isPageActive(view)) return;
    if (audioDiagnostics != null) audioDiagnostics.dismiss();
    // The dialog gets a liveness check tied to this view and generation, so it can tell when the
    // page it inspects is gone.
    audioDiagnostics = new AudioDiagnosticsDialog(
        this,
        view,
        contentSnapshot,
        currentLegacyMode,
        TvEndpointSelection.TV_PATH,
        () -> isPageActive(view) && generation == tvDocumentLoadGeneration);
    audioDiagnostics.show();
  }

  private void dismissAudioDiagnostics() {
    if (audioDiagnostics != null) audioDiagnostics.dismiss();
    audioDiagnostics = null;
  }

  private void showWebsiteSelector() {
    if (!isPageActive(webView)) return;
    if (websiteDialog != null && websiteDialog.isShowing()) return;
    final String[] hosts = new String[] {
        TvEndpointSelection.CN_HOST,
        TvEndpointSelection.TOP_HOST
    };
    // One-element array so the choice listener lambda can change the selection; the current host
    // preselects index 1 for TOP_HOST and index 0 otherwise.
    final int[] selectedHost = new int[] {
        TvEndpointSelection.TOP_HOST.equals(endpoints.host()) ? 1 : 0
    };
    websiteDialog = new AlertDialog.Builder(this)
        .setTitle("选择网站入口（切换后重新连接）")
        .setSingleChoiceItems(
            hosts,
            selectedHost[0],
            (dialog, item) -> selectedHost[0] = item)
        .setNegativeButton("取消", null)
        .setPositiveButton("确认并连接", (dialog, item) -> {
          switchWebsite(hosts[selectedHost[0]]);
        })
        .show();
  }

  private void switchWebsite(String host) {
    if (!isPageActive(webView)) return;
    // Choosing the current host is a no-op.
    if (endpoints.host().equals(host)) return;
    try {
      // select may refuse with IllegalStateException, whose message is shown and the switch
      // abandoned.
      endpoints.select(host);
    } catch (IllegalStateException error) {
      websiteDialog = new AlertDialog.Builder(this)
          .setTitle("网站入口未切换")
          .setMessage(error.getMessage())
          .setPositiveButton("知道了", null)
          .show();
      return;
    }
    // Everything tied to the old endpoint is stopped and the generation bumped before reloading,
    // so old tasks discard themselves.
    dismissAudioDiagnostics();
    stopPhoneControl();
    if (lanSyncCoordinator != null) lanSyncCoordinator.stop();
    nativeBridgeToken = "";
    nativeDocumentUrl = "";
    tvDocumentLoadGeneration += 1;
    modernTvFallbackAttempted = false;
    workerMigrationAttempted = false;
    if (loadErrorDialog != null) loadErrorDialog.dismiss();
    if (appUpdater != null) appUpdater.close();
    // The updater is rebuilt so it uses the newly selected endpoints.
    createUpdater();
    webView.stopLoading();
    // History is cleared now and again in onPageFinished once the new document finishes.
    clearHistoryOnNextDocument = true;
    webView.loadUrl("about:blank");
    webView.clearHistory();
    loadTvDocument(endpoints.documentUrl(currentLegacyMode));
    if (appUpdater != null) appUpdater.refreshRouting();
  }

  /**
   * Always cancels the navigation: allowed URLs are reloaded through loadTvDocument, which applies
   * the bundled document and host check, so an allowed URL on another host does nothing at all.
   */
  private boolean blockDisallowedMainFrame(WebView view, String url) {
    if (!isPageActive(view)) return true;
    if (AllowedTvUrlPolicy.isAllowed(url)) {
      loadTvDocument(url);
      return true;
    }
    if (lanSyncCoordinator != null) lanSyncCoordinator.stop();
    view.stopLoading();
    showBlockedPage(view);
    return true;
  }

  private void showBlockedPage(WebView view) {
    if (!isPageActive(view)) return;
    dismissAudioDiagnostics();
    stopPhoneControl();
    nativeBridgeToken = "";
    // Bumps the generation so an in-flight document load cannot replace the blocked page.
    tvDocumentLoadGeneration += 1;
    if (lanSyncCoordinator != null) lanSyncCoordinator.stop();
    view.loadData(
        "<!doctype html><meta charset=utf-8><style>body{background:%23071016;color:%23fff;"
            + "font:24px sans-serif;padding:8vw}</style><h1>页面已被安全策略拦截</h1>"
            + "<p>请重新启动电视应用。</p>",
        "text/html",
        "UTF-8");
  }

  private void hideSystemBars() {
    if (!isPageActive(webView)) return;
    // Immersive sticky mode hides both bars; onWindowFocusChanged reapplies it whenever focus
    // returns.
    webView.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) hideSystemBars();
  }

  @Override
  public void onBackPressed() {
    // While recovery is inactive, Back does nothing.
    if (!rendererRecovery.isActive()) return;
    final WebView view = webView;
    final int generation = tvDocumentLoadGeneration;
    if (view == null) {
      super.onBackPressed();
      return;
    }
    view.evaluateJavascript(HANDLE_BACK_SCRIPT, new ValueCallback<String>() {
      @Override
      public void onReceiveValue(String value) {
        // A stale reply is ignored; "true" means the page handled Back itself.
        if (!isPageActive(view) || generation != tvDocumentLoadGeneration) return;
        if ("true".equals(value)) return;
        navigateBackOrExit();
      }
    });
  }

  /**
   * Walks WebView history first; with none left the page is closed before the activity finishes.
   */
  private void navigateBackOrExit() {
    if (!rendererRecovery.isActive()) return;
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
      return;
    }
    closePage();
    super.onBackPressed();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Swallows every key while recovery is inactive.
    if (!rendererRecovery.isActive()) return true;
    if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
      // Menu opens the native menu on key up; both down and up are consumed.
      if (event.getAction() == KeyEvent.ACTION_UP) showNativeMenu();
      return true;
    }
    if (webView != null && isConfirmKey(event.getKeyCode())) {
      if (event.getAction() == KeyEvent.ACTION_UP) {
        // Confirm keys never reach the WebView: on release, AudioMenuGesture decides from the
        // cancel flag and press duration whether to open audio diagnostics, otherwise an
        // uncancelled press runs the page's confirm handler.
        if (audioMenuGesture.release(
            event.isCanceled(), event.getEventTime() - event.getDownTime())) {
          showAudioDiagnostics();
        } else if (!event.isCanceled()) {
          webView.evaluateJavascript(HANDLE_CONFIRM_SCRIPT, null);
        }
      }
      return true;
    }
    if (webView != null && isDpadOrConfirmKey(event.getKeyCode())) {
      // D-pad keys refocus the WebView first so the page receives them, falling back to default
      // dispatch if it declines.
      if (!webView.hasFocus()) webView.requestFocus();
      if (webView.dispatchKeyEvent(event)) return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results are forwarded for TvAppUpdater's own request codes.
    if (appUpdater != null) appUpdater.onActivityResult(requestCode, resultCode);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (rendererRecovery.isActive()) CrashDiagnostics.stage(this, "activity-resumed");
  }

  @Override
  protected void onPause() {
    // Dismissed but not cleared; later dismiss calls handle the same object.
    if (audioDiagnostics != null) audioDiagnostics.dismiss();
    if (rendererRecovery.isActive()) CrashDiagnostics.stage(this, "activity-paused");
    super.onPause();
  }

  /**
   * Nulling webView makes isPageActive false for every view, and clearing the handler drops all
   * queued page work.
   */
  private void invalidatePageCallbacks() {
    webView = null;
    contentAssets = null;
    nativeBridgeToken = "";
    nativeDocumentUrl = "";
    tvDocumentLoadGeneration += 1;
    pageCallbacks.removeCallbacksAndMessages(null);
  }

  /**
   * Each service is stopped and its reference nulled, so later calls see nothing to stop and the
   * lazy phone server would be rebuilt.
   */
  private void stopPageServices() {
    if (audioDiagnostics != null) {
      audioDiagnostics.dismiss();
    }
    audioDiagnostics = null;
    stopPhoneControl();
    phoneControlServer = null;
    if (lanSyncCoordinator != null) {
      lanSyncCoordinator.stop();
    }
    lanSyncCoordinator = null;
    if (appUpdater != null) {
      appUpdater.close();
    }
    appUpdater = null;
    if (contentUpdater != null) contentUpdater.close();
    contentUpdater = null;
    if (loadErrorDialog != null) {
      loadErrorDialog.dismiss();
    }
    loadErrorDialog = null;
    if (websiteDialog != null) {
      websiteDialog.dismiss();
    }
    websiteDialog = null;
    if (nativeMenuDialog != null) {
      nativeMenuDialog.dismiss();
    }
    nativeMenuDialog = null;
  }

  private void detachWebView(WebView view) {
    ViewParent parent = view.getParent();
    if (parent instanceof ViewGroup) {
      ((ViewGroup) parent).removeView(view);
    }
  }

  private void returnToDiagnostics() {
    Intent intent = new Intent(this, DiagnosticsActivity.class);
    // CLEAR_TOP with SINGLE_TOP reuses an existing DiagnosticsActivity in the task instead of
    // stacking a new one.
    intent.addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
    finish();
  }

  private void closePage() {
    // Recovery is ended first so any callback that runs during teardown sees the page as inactive;
    // the view is captured before invalidation nulls the field, then detached and destroyed.
    rendererRecovery.terminate();
    WebView view = webView;
    invalidatePageCallbacks();
    stopPageServices();
    if (view != null) {
      detachWebView(view);
      view.destroy();
    }
  }

  @Override
  protected void onDestroy() {
    if (rendererRecovery.isActive()) {
      CrashDiagnostics.stage(this, "activity-destroyed");
    }
    // Teardown runs on every destroy, even when recovery already ended.
    closePage();
    super.onDestroy();
  }

  private boolean isConfirmKey(int keyCode) {
    return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
        || keyCode == KeyEvent.KEYCODE_ENTER
        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
  }

  private boolean isDpadOrConfirmKey(int keyCode) {
    return keyCode == KeyEvent.KEYCODE_DPAD_UP
        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
        || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
        || isConfirmKey(keyCode);
  }
}
