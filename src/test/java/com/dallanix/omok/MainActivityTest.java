/*
 * Drives a real MainActivity under Robolectric and checks its JavaScript bridges and lifecycle
 * hooks through shadows. Each test gets a fresh controller from start, with the broker pointed at
 * a closed local port. Bridge methods are invoked through call, which finds the registered
 * interface and runs the matching public method by reflection. field reads private activity fields
 * such as the sound pool, music player and network client, so the tests can inspect them directly.
 */
package com.dallanix.omok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** 실행 중인 MainActivity에서 페이지가 쓰는 브릿지와 생명주기 동작을 확인한다. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set up anew before each test; tests move it through pause, resume, recreate or destroy as
     * needed.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        // Robolectric의 MediaPlayer는 미디어 정보가 있어야 준비된다.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // 브로커는 이 기계의 닫힌 포트: 어떤 테스트도 밖으로 나가지 않는다.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_BROKER, "127.0.0.1:1")).setup();
    }

    static ShadowWebView web(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview));
    }

    /** 페이지가 하듯 등록된 JS 인터페이스의 메서드를 부른다. */
    static Object call(Activity a, String bridge, String method, Object... args) throws Exception {
        Object b = web(a).getJavascriptInterface(bridge);
        // Matches on name and argument count only, so two overloads of the same arity would
        // resolve to whichever getMethods lists first. Arguments pass boxed and reflection unboxes
        // them for int and boolean parameters.
        for (Method m : b.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // Reflection needs this when the declaring class is not public, even though the
                // method itself is.
                m.setAccessible(true);
                return m.invoke(b, args);
            }
        }
        // A misspelled bridge method fails the test here instead of silently returning null.
        throw new NoSuchMethodException(bridge + "." + method);
    }

    static Object field(Object o, String name) throws Exception {
        // Looks only at fields declared on MainActivity itself, not inherited ones.
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void startsAndLoadsPage() {
        MainActivity a = controller.get();
        WebView view = a.findViewById(R.id.webview);
        ShadowWebView s = web(a);
        assertEquals("file:///android_asset/index.html", s.getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getBlockNetworkLoads());
        s.getWebViewClient().onPageFinished(view, s.getLastLoadedUrl());
        // Once the page has finished, the activity sends window insets, guarded so that a page
        // without window.__insets ignores it.
        assertTrue(s.getLastEvaluatedJavascript().startsWith("window.__insets&&window.__insets("));
    }

    @Test
    public void savesAndRestoresState() throws Exception {
        MainActivity a = controller.get();
        assertEquals("1.3", call(a, "AndroidOmok", "version"));
        call(a, "AndroidOmok", "save", "{\"turn\":2}");
        assertEquals("{\"turn\":2}", call(a, "AndroidOmok", "load"));
        // The test expects neither of the next two saves to replace the stored value: one is a
        // top-level array and the other carries a 262144-character string.
        call(a, "AndroidOmok", "save", "[1,2]");
        call(a, "AndroidOmok", "save", "{\"x\":\"" + "a".repeat(262144) + "\"}");
        // recreate destroys and rebuilds the activity, so the load below proves the state outlives
        // the instance.
        controller.recreate();
        assertEquals("{\"turn\":2}", call(controller.get(), "AndroidOmok", "load"));
    }

    @Test
    public void guideOpensBrowserOrToasts() throws Exception {
        MainActivity a = controller.get();
        call(a, "AndroidGuide", "openGuide");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(call(a, "AndroidGuide", "blogUrl"), i.getDataString());
        // From here on, startActivity fails when no activity resolves the intent, so openBrand
        // takes its failure path and shows the toast.
        shadowOf(a.getApplication()).checkActivities(true);
        call(a, "AndroidGuide", "openBrand");
        assertEquals("브라우저를 열 수 없습니다", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vibratesClampedUnlessDisabled() throws Exception {
        MainActivity a = controller.get();
        Vibrator v = a.getSystemService(VibratorManager.class).getDefaultVibrator();
        // The expected range is 10 to 80 ms: 500 is cut to 80, and 1 is raised to 10.
        call(a, "AndroidHaptic", "vibrate", 500);
        assertEquals(80, shadowOf(v).getMilliseconds());
        call(a, "AndroidHaptic", "vibrate", 1);
        assertEquals(10, shadowOf(v).getMilliseconds());
        call(a, "AndroidHaptic", "setEnabled", false);
        call(a, "AndroidHaptic", "vibrate", 50);
        // With haptics off, the 50 ms request is not performed, so the last recorded duration is
        // still the earlier 10.
        assertEquals(10, shadowOf(v).getMilliseconds());
    }

    @Test
    public void playsStoneAndMusic() throws Exception {
        MainActivity a = controller.get();
        SoundPool pool = (SoundPool) field(a, "soundPool");
        call(a, "AndroidSound", "playStone");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.stone_tak));
        // Clears the record so that the next check sees only plays made after sound is turned off.
        shadowOf(pool).clearPlayed();
        call(a, "AndroidSound", "setSound", false);
        call(a, "AndroidSound", "playStone");
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.stone_tak));

        MediaPlayer bgm = (MediaPlayer) field(a, "bgm");
        assertFalse(bgm.isPlaying()); // 페이지가 고르기 전에는 틀지 않는다
        call(a, "AndroidSound", "setBgm", true);
        assertTrue(bgm.isPlaying());
        assertTrue(bgm.isLooping());
        // Pause stops the music and resume restarts it only while the page has music on; after
        // setBgm(false), a pause/resume pair leaves it off.
        controller.pause();
        assertFalse(bgm.isPlaying());
        controller.resume();
        assertTrue(bgm.isPlaying());
        call(a, "AndroidSound", "setBgm", false);
        assertFalse(bgm.isPlaying());
        controller.pause().resume();
        assertFalse(bgm.isPlaying());
    }

    @Test
    public void backAsksPageFirst() {
        MainActivity a = controller.get();
        a.onBackPressed();
        ShadowWebView s = web(a);
        assertTrue(s.getLastEvaluatedJavascript().contains("window.__onBack()"));
        // The callback gets the page's answer: "1" means the page handled back and the task stays;
        // "0" sends the task to the back.
        s.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(shadowOf(a).isTaskMovedToBack());
        s.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void pauseAndResumeReachPage() {
        ShadowWebView s = web(controller.get());
        controller.pause();
        assertEquals("window.__onAppPause&&window.__onAppPause();", s.getLastEvaluatedJavascript());
        controller.resume();
        assertEquals("window.__onAppResume&&window.__onAppResume();", s.getLastEvaluatedJavascript());
    }

    @Test
    public void destroyReleasesEverything() throws Exception {
        MainActivity a = controller.get();
        ShadowWebView s = web(a);
        // A correctly prefixed topic makes the activity create its MQTT client, which destroy must
        // then drop.
        call(a, "AndroidNet", "connect", MqttLite.TOPIC_PREFIX + "destroy");
        MqttLite mqtt = (MqttLite) field(a, "mqtt");
        assertNotNull(mqtt);
        MediaPlayer bgm = (MediaPlayer) field(a, "bgm");
        // The full pause, stop, destroy sequence must null the client, end the player, remove the
        // bridges and destroy the WebView.
        controller.pause().stop().destroy();
        assertNull(field(a, "mqtt"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(bgm).getState());
        assertNull(s.getJavascriptInterface("AndroidOmok"));
        assertNull(s.getJavascriptInterface("AndroidNet"));
        assertTrue(s.wasDestroyCalled());
    }
}
