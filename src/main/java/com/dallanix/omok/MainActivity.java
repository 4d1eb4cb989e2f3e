/*
 * Hosts the Omok game as a local HTML page in a WebView and gives the page five JavaScript
 * bridges: saved state, the guide link, vibration, sound and online play over MQTT. Android pushes
 * events into the page by evaluating guarded window.* calls, which do nothing if the page has not
 * defined that function. Insets are cached in lastTop/lastBottom and replayed once onPageFinished
 * sets pageReady, so values computed before the page loads are not lost. Lifecycle methods pause
 * and resume the music and notify the page, and onDestroy closes the MQTT client, releases audio
 * and then tears down the WebView.
 */
package com.dallanix.omok;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;

/**
 * 오목 WebView 셸.
 *
 * - assets/index.html 로컬 페이지를 로드하고 네트워크 로드는 차단한다.
 * - Android -> JS (evaluateJavascript):
 *   window.__insets(top,bottom)  : 시스템 바/컷아웃/IME 인셋(dp) 전달
 *   window.__onBack()            : 뒤로가기 처리, 1을 돌려주지 않으면 moveTaskToBack
 *   window.__onAppPause()/__onAppResume() : 일시정지/복귀 알림
 *   window.OmokNet.onState/onMessage : 온라인 대전 연결 상태와 수신 메시지
 * - JS -> Android (addJavascriptInterface):
 *   AndroidOmok.version/save/load: 게임 상태(JSON)를 SharedPreferences에 저장
 *   AndroidGuide.openBrand/openGuide/blogUrl: 안내 블로그를 외부 브라우저로
 *   AndroidHaptic.setEnabled/isEnabled/vibrate: 진동
 *   AndroidSound.playStone/setSound/isSound/setBgm/isBgm: SoundPool 효과음/BGM
 *   AndroidNet.connect/send/close/state/broker: MQTT 온라인 대전
 */
public class MainActivity extends ComponentActivity {

    /**
     * Shared target of openBrand and openGuide, and the value blogUrl returns to the page.
     */
    static final String BLOG_URL = "https://omok-guide.example/guide";
    private static final String PREFS = "omok";
    private static final String APP_VERSION = "1.3";
    private static final String KEY_STATE = "state.v1";
    /**
     * Compared with String.length(), so the limit counts UTF-16 chars (262144 = 256 × 1024), not
     * encoded bytes.
     */
    private static final int MAX_STATE_BYTES = 262144;
    static final String EXTRA_BROKER = "broker"; // 온라인 대전 브로커 "host:port", 없으면 기본 브로커
    /**
     * These defaults stay in use when the intent has no broker extra or its only colon is at index
     * 0.
     */
    private String brokerHost = MqttLite.DEFAULT_HOST;
    private int brokerPort = MqttLite.DEFAULT_PORT;
    private WebView webView;
    private MqttLite mqtt;
    /**
     * Guards replacing the mqtt client, so the close-then-create in connect and closeNet do not
     * interleave.
     */
    private final Object netLock = new Object();
    private Vibrator vibrator;
    /**
     * Volatile because bridge methods run on a WebView background thread while the UI thread also
     * reads these flags.
     */
    private volatile boolean vibrateOn = true;
    private volatile boolean soundOn = true;   // 돌 놓는 소리
    private volatile boolean bgmOn = true;     // 배경음
    private volatile boolean bgmChosen = false; // JS가 setBgm을 호출하기 전에는 재생하지 않음
    private SoundPool soundPool;
    private int stoneSoundId = 0;
    private MediaPlayer bgm;
    /**
     * Set only in onPageFinished; until then pushInsets only caches the values.
     */
    private boolean pageReady;
    private int lastTop;
    private int lastBottom;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String broker = getIntent().getStringExtra(EXTRA_BROKER);
        int colon = broker == null ? -1 : broker.lastIndexOf(':');
        if (colon > 0) {
            brokerHost = broker.substring(0, colon);
            // The text after the colon must be a decimal int, or parseInt throws
            // NumberFormatException here.
            brokerPort = Integer.parseInt(broker.substring(colon + 1));
        }

        // 흰 상태바에 어두운 아이콘을 쓴다.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        View root = findViewById(R.id.root);
        webView = findViewById(R.id.webview);
        // A white status bar needs the light-status-bar appearance set just below so its icons are
        // drawn dark.
        getWindow().setStatusBarColor(Color.parseColor("#FFFFFF"));
        getWindow().setNavigationBarColor(Color.parseColor("#F4F6FA"));
        setLightStatusBar(true);

        // 시스템바/컷아웃/IME 인셋을 읽어 dp 단위로 페이지에 직접 전달한다.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // Cutouts are folded in with the system bars so a notch taller than the status bar
            // raises the top inset.
            Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            float density = getResources().getDisplayMetrics().density;
            int topCss = Math.round(sys.top / density);
            // The larger of the navigation bar and the keyboard wins, e.g. at density 2.75 a 66px
            // bar is 24 and an 825px keyboard is 300.
            int bottomCss = Math.round(Math.max(sys.bottom, ime.bottom) / density);
            pushInsets(topCss, bottomCss);
            // Consuming the insets stops views below from padding themselves; the page applies the
            // values it receives instead.
            return WindowInsetsCompat.CONSUMED;
        });

        // WebView 자체의 스크롤/롱클릭 동작을 끈다.
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);
        // Returning true swallows long presses, so no text selection or context menu appears.
        webView.setOnLongClickListener(v -> true);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100); // 시스템 글자크기 확대에도 레이아웃 고정
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(true);
        s.setAllowContentAccess(false);
        s.setAllowFileAccess(true);
        s.setGeolocationEnabled(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setBlockNetworkLoads(true); // 로컬 에셋만 로드
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Registered before loadUrl because interfaces only appear in pages loaded after they are
        // added.
        webView.addJavascriptInterface(new StateBridge(), "AndroidOmok");
        webView.addJavascriptInterface(new GuideBridge(), "AndroidGuide");
        webView.addJavascriptInterface(new HapticBridge(), "AndroidHaptic");
        webView.addJavascriptInterface(new SoundBridge(), "AndroidSound");
        webView.addJavascriptInterface(new NetBridge(), "AndroidNet");

        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // The insets listener can fire before the page exists, so the cached values are
                // replayed once it has loaded.
                pageReady = true;
                pushInsets(lastTop, lastBottom);
            }
        });
        webView.loadUrl("file:///android_asset/index.html");

        try {
            // API 31 and later reach the vibrator through VibratorManager; any failure leaves
            // vibrator null, and vibrate then does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                vibrator = vm == null ? null : vm.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            }
        } catch (Exception ignored) {
            vibrator = null;
        }
        initAudio();
    }

    /**
     * Builds the effect pool and the music player once. A failure leaves soundPool null and
     * stoneSoundId 0, which playStone treats as no sound.
     */
    private void initAudio() {
        try {
            // 게임 효과음 속성, 동시 재생은 최대 4개.
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attrs).build();
            // load returns an id right away while decoding continues in the background.
            stoneSoundId = soundPool.load(this, R.raw.stone_tak, 1);
        } catch (Exception | Error ignored) {
            soundPool = null;
            stoneSoundId = 0;
        }
        prepareBgm();
    }

    private void prepareBgm() {
        try {
            // MediaPlayer.create returns null when it cannot prepare, which leaves bgm null and
            // makes startBgm and pauseBgm no-ops.
            MediaPlayer p = MediaPlayer.create(this, R.raw.bgm);
            if (p == null) return;
            p.setLooping(true);
            p.setVolume(0.95f, 0.95f);
            bgm = p;
            // Starts at once only if the page has already called setBgm(true) before preparation
            // finished.
            if (bgmChosen && bgmOn) startBgm();
        } catch (Exception ignored) {
            bgm = null;
        }
    }

    private void startBgm() {
        MediaPlayer p = bgm;
        // bgmChosen keeps music silent until the page's first setBgm, even though bgmOn starts
        // true.
        if (p == null || !bgmChosen) return;
        try {
            if (!p.isPlaying()) p.start();
        } catch (Exception ignored) {}
    }

    private void pauseBgm() {
        MediaPlayer p = bgm;
        if (p == null) return;
        try { if (p.isPlaying()) p.pause(); } catch (Exception ignored) {}
    }

    private void releaseAudio() {
        // Fields are cleared before release so later bridge calls see null and skip playback.
        SoundPool sp = soundPool;
        soundPool = null;
        stoneSoundId = 0;
        if (sp != null) {
            try { sp.release(); } catch (Exception ignored) {}
        }
        MediaPlayer p = bgm;
        bgm = null;
        if (p != null) {
            try { p.stop(); } catch (Exception ignored) {}
            try { p.release(); } catch (Exception ignored) {}
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Music pauses whenever the activity leaves the foreground; onResume restarts it only if
        // the page chose it and it is on.
        pauseBgm();
        if (webView != null) {
            webView.evaluateJavascript("window.__onAppPause&&window.__onAppPause();", null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bgmChosen && bgmOn) startBgm();
        if (webView != null) {
            webView.evaluateJavascript("window.__onAppResume&&window.__onAppResume();", null);
        }
    }

    /**
     * Always caches the latest values and sends them only once the page is ready; e.g. (24, 48)
     * evaluates "window.__insets&&window.__insets(24,48);".
     */
    private void pushInsets(int topCss, int bottomCss) {
        lastTop = topCss;
        lastBottom = bottomCss;
        if (webView == null || !pageReady) return;
        webView.evaluateJavascript("window.__insets&&window.__insets("
                + topCss + "," + bottomCss + ");", null);
    }

    private void setLightStatusBar(boolean light) {
        try {
            WindowInsetsControllerCompat c =
                    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            c.setAppearanceLightStatusBars(light);
        } catch (Exception ignored) {}
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        if (webView == null) {
            super.onBackPressed();
            return;
        }
        // The ternary forces the result to 1 or 0, so the callback sees "1" or "0". Any other
        // result moves the task to the back rather than finishing the activity.
        webView.evaluateJavascript(
                "(window.__onBack&&window.__onBack())?1:0", value -> {
                    if (!"1".equals(value)) moveTaskToBack(true);
                });
    }

    @Override
    protected void onDestroy() {
        // The network client and audio are shut down before webView is nulled, so late callbacks
        // find a null WebView and return.
        closeNet();
        releaseAudio();
        if (webView != null) {
            // Interfaces are removed and a blank page is loaded before destroy, so the page cannot
            // call back into this activity.
            webView.removeJavascriptInterface("AndroidOmok");
            webView.removeJavascriptInterface("AndroidGuide");
            webView.removeJavascriptInterface("AndroidHaptic");
            webView.removeJavascriptInterface("AndroidSound");
            webView.removeJavascriptInterface("AndroidNet");
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    // ---- 브릿지 ----
    private class StateBridge {
        @JavascriptInterface
        public String load() {
            String raw = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_STATE, null);
            if (raw == null || raw.length() > MAX_STATE_BYTES) return "";
            String trimmed = raw.trim();
            if (trimmed.isEmpty()) return "";
            return trimmed.charAt(0) == '{' && trimmed.charAt(trimmed.length() - 1) == '}' ? trimmed : "";
        }

        @JavascriptInterface
        public void save(String json) {
            if (json == null) return;
            String trimmed = json.trim();
            if (trimmed.isEmpty() || trimmed.length() > MAX_STATE_BYTES) return;
            if (trimmed.charAt(0) != '{' || trimmed.charAt(trimmed.length() - 1) != '}') return;
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_STATE, trimmed).apply();
        }

        @JavascriptInterface
        public String version() { return APP_VERSION; }
    }



    /**
     * FLAG_ACTIVITY_NEW_TASK opens the page in the browser's own task. Any exception, including
     * having no app for the URL, shows a toast.
     */
    private void openExternal(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, "브라우저를 열 수 없습니다", Toast.LENGTH_SHORT).show();
        }
    }

    private class GuideBridge {
        @JavascriptInterface
        public void openBrand() { runOnUiThread(() -> openExternal(BLOG_URL)); }
        @JavascriptInterface
        public void openGuide() { runOnUiThread(() -> openExternal(BLOG_URL)); }
        @JavascriptInterface
        public String blogUrl() { return BLOG_URL; }
    }

    // ---- 실시간 온라인 대전 브릿지 ----
    private class NetBridge {
        @JavascriptInterface
        public void connect(String topic) {
            if (topic == null || !topic.startsWith(MqttLite.TOPIC_PREFIX) || topic.length() > 64) return;
            synchronized (netLock) {
                closeNet();
                mqtt = new MqttLite(new MqttLite.Listener() {
                    @Override public void onConnected(String broker) { postState("connected"); }
                    @Override public void onDisconnected(String reason) { postState("disconnected"); }
                    // Listener callbacks arrive on the MQTT worker thread; postState and
                    // postMessage move them to the UI thread.
                    @Override public void onMessage(String t, String payload) { postMessage(payload); }
                }, brokerHost, brokerPort);
                mqtt.start(topic);
            }
        }

        @JavascriptInterface
        public void send(String payload) {
            // Payloads over 4096 chars are dropped; publish returns false while disconnected and
            // that result is ignored.
            if (payload == null || payload.length() > 4096) return;
            MqttLite c = mqtt;
            if (c != null) c.publish(payload);
        }

        @JavascriptInterface
        public void close() { closeNet(); }

        @JavascriptInterface
        public String state() {
            MqttLite c = mqtt;
            return c != null && c.isConnected() ? "connected" : "disconnected";
        }

        @JavascriptInterface
        public String broker() { return brokerHost + ":" + brokerPort; }
    }

    /**
     * Stop and null happen under netLock, so connect never sees a half-closed client.
     */
    private void closeNet() {
        synchronized (netLock) {
            if (mqtt != null) {
                mqtt.stop();
                mqtt = null;
            }
        }
    }

    /**
     * JSONObject.quote escapes quotes, backslashes and control characters, so the state reaches
     * onState as one JS string argument.
     */
    private void postState(String state) {
        if (webView == null) return;
        webView.post(() -> {
            // Checked again because onDestroy may null webView between post and run.
            if (webView == null) return;
            webView.evaluateJavascript("window.OmokNet&&window.OmokNet.onState("
                    + JSONObject.quote(state) + ");", null);
        });
    }

    private void postMessage(String payload) {
        if (webView == null || payload == null) return;
        webView.post(() -> {
            if (webView == null) return;
            webView.evaluateJavascript("window.OmokNet&&window.OmokNet.onMessage("
                    + JSONObject.quote(payload) + ");", null);
        });
    }

    // ---- 진동: 10~80ms로 제한 ----
    private class HapticBridge {
        @JavascriptInterface
        public void setEnabled(boolean enabled) { vibrateOn = enabled; }

        @JavascriptInterface
        public boolean isEnabled() { return vibrateOn; }

        @JavascriptInterface
        public void vibrate(int ms) {
            if (!vibrateOn) return;
            // Clamps to 10..80 ms, e.g. 5 becomes 10, 200 becomes 80 and 40 stays 40.
            final int length = Math.max(10, Math.min(80, ms));
            runOnUiThread(() -> {
                Vibrator v = vibrator;
                if (v == null || !v.hasVibrator()) return;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(length, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        v.vibrate(length);
                    }
                } catch (Exception ignored) {}
            });
        }
    }

    // ---- 돌 소리와 BGM ----
    private class SoundBridge {
        @JavascriptInterface
        public void playStone() {
            if (!soundOn) return;
            SoundPool sp = soundPool;
            int id = stoneSoundId;
            if (sp == null || id == 0) return;
            // Full left and right volume, priority 1, no loop, normal rate.
            try { sp.play(id, 1f, 1f, 1, 0, 1f); } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void setSound(boolean enabled) { soundOn = enabled; }

        @JavascriptInterface
        public boolean isSound() { return soundOn; }

        @JavascriptInterface
        public void setBgm(boolean enabled) {
            // Flags are set before posting, so isBgm reflects the change at once; the runnable
            // reads bgmOn when it runs, so quick toggles end on the latest value.
            bgmOn = enabled;
            bgmChosen = true;
            runOnUiThread(() -> {
                if (bgmOn) startBgm(); else pauseBgm();
            });
        }

        @JavascriptInterface
        public boolean isBgm() { return bgmOn; }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so this check repeats each time.
        UpdateCheck.check(this);
    }

}
