/*
 * End-to-end tests of online play against an in-process Moquette broker on a free local port.
 * startBroker and stopBroker wrap each test, and running records whether the broker still needs
 * stopping, because one test stops it itself. await polls a condition while draining the
 * Robolectric main looper, so that work posted to the main thread runs between checks. settle lets
 * background threads work, then drains once. One test switches rooms on a running client; the
 * other drives AndroidNet from connect, through messages both ways, to broker loss.
 */
package com.dallanix.omok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;

import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** 실제 브로커(moquette)를 두고 AndroidNet으로 온라인 대전 경로를 끝까지 따라간다. */
@RunWith(RobolectricTestRunner.class)
public class OnlineMatchTest {

    private final Server broker = new Server();
    private int port;
    private boolean running;

    @Before
    public void startBroker() throws Exception {
        // Opens and closes a socket on port 0 to learn a free port number for the broker.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Properties p = new Properties();
        p.setProperty(IConfig.HOST_PROPERTY_NAME, "127.0.0.1");
        p.setProperty(IConfig.PORT_PROPERTY_NAME, String.valueOf(port));
        // Only the plain TCP listener is configured: websocket is off, as are persistence and
        // telemetry, and anonymous clients are allowed.
        p.setProperty(IConfig.WEB_SOCKET_PORT_PROPERTY_NAME, "disabled");
        p.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        p.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        p.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
        broker.startServer(p);
        running = true;
    }

    @After
    public void stopBroker() {
        if (running) broker.stopServer();
    }

    /** 메인 루퍼를 돌리며 조건을 기다린다. */
    static boolean await(BooleanSupplier cond) throws InterruptedException {
        // 100 rounds with a 100 ms sleep give about ten seconds, checking the condition after each
        // drain of the looper.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    static void settle() throws InterruptedException {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startWithNewTopicReceivesOnNewTopic() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        MqttLite c = new MqttLite(new MqttLite.Listener() {
            @Override public void onConnected(String b) {}
            @Override public void onDisconnected(String reason) {}
            @Override public void onMessage(String t, String payload) { got.add(t + " " + payload); }
        }, "127.0.0.1", port);
        // Built without a listener, since only its publishes and its connection state are used.
        MqttLite other = new MqttLite(null, "127.0.0.1", port);
        String roomB = MqttLite.TOPIC_PREFIX + "b";
        try {
            c.start(MqttLite.TOPIC_PREFIX + "a");
            other.start(roomB);
            assertTrue(await(() -> c.isConnected() && other.isConnected()));
            // Calling start on a running client must move its subscription to the new topic.
            c.start(roomB); // 실행 중에 방을 바꾼다
            // 새 토픽으로 온 메시지를 받아야 한다.
            assertTrue(await(() -> other.publish("m") && got.contains(roomB + " m")));
        } finally {
            c.stop();
            other.stop();
        }
    }

    @Test
    public void movesGoBothWaysThroughBroker() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_BROKER, "127.0.0.1:" + port)).setup().get();
        ShadowWebView page = MainActivityTest.web(a);
        String room = MqttLite.TOPIC_PREFIX + "t1";
        assertEquals("127.0.0.1:" + port, MainActivityTest.call(a, "AndroidNet", "broker"));

        // 접두어가 없거나 64자를 넘는 토픽은 무시한다.
        MainActivityTest.call(a, "AndroidNet", "connect", "other/room/t1");
        // 64 extra characters push a prefixed topic past the 64-character limit, so, like the
        // unprefixed one before it, it must be ignored.
        MainActivityTest.call(a, "AndroidNet", "connect", room + "x".repeat(64));
        settle();
        // String.valueOf guards against a null last script when nothing has been sent to the page
        // yet.
        assertFalse(String.valueOf(page.getLastEvaluatedJavascript()).contains("onState"));
        assertEquals("disconnected", MainActivityTest.call(a, "AndroidNet", "state"));

        MainActivityTest.call(a, "AndroidNet", "connect", room);
        assertTrue(await(() -> "window.OmokNet&&window.OmokNet.onState(\"connected\");"
                .equals(page.getLastEvaluatedJavascript())));
        assertEquals("connected", MainActivityTest.call(a, "AndroidNet", "state"));

        List<String> got = new CopyOnWriteArrayList<>();
        MqttLite other = new MqttLite(new MqttLite.Listener() {
            @Override public void onConnected(String b) {}
            @Override public void onDisconnected(String reason) {}
            @Override public void onMessage(String t, String payload) { got.add(payload); }
        }, "127.0.0.1", port);
        other.start(room);
        try {
            assertTrue(await(other::isConnected));
            MainActivityTest.call(a, "AndroidNet", "send", "{\"x\":1}");
            assertTrue(await(() -> got.contains("{\"x\":1}")));
            // The activity is subscribed to the room it publishes to, so the broker echoes its own
            // message back; settling lets that echo reach the page before the other client's
            // message arrives.
            settle(); // 페이지로 돌아온 자기 에코까지 처리
            other.publish("{\"x\":2}");
            // The payload reaches the page as a JavaScript string literal with its quotes escaped.
            assertTrue(await(() -> "window.OmokNet&&window.OmokNet.onMessage(\"{\\\"x\\\":2}\");"
                    .equals(page.getLastEvaluatedJavascript())));
        } finally {
            other.stop();
        }

        // Stopping the broker mid-test simulates losing the connection; running is cleared so that
        // stopBroker does not stop it again.
        broker.stopServer();
        running = false;
        assertTrue(await(() -> "window.OmokNet&&window.OmokNet.onState(\"disconnected\");"
                .equals(page.getLastEvaluatedJavascript())));
        // close after the connection is already lost still leaves the state as disconnected.
        MainActivityTest.call(a, "AndroidNet", "close");
        assertEquals("disconnected", MainActivityTest.call(a, "AndroidNet", "state"));
    }
}
