/*
 * Unit tests, without Android, for the MQTT packet codec, the client's handling of a refused
 * CONNACK, and the bounded send queue. The codec tests feed byte arrays and in-memory streams
 * through MqttPacket's framing and parsing. The refused-connection test stands up a one-shot fake
 * broker on a local socket. The sender test holds the writer inside a latch so that frames pile up
 * in the queue.
 */
package com.dallanix.omok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** MQTT 클라이언트가 기대는 규칙: 패킷 길이와 해석, 거부된 CONNACK, 전송 큐. */
public class MqttTest {

    @Test
    public void remainingLengthRoundTripsAtEveryBoundary() throws IOException {
        // The MQTT remaining length stores 7 bits per byte, so each pair straddles a size step:
        // 127 fits in one byte, 128 needs two, 16383 still two and 16384 three. MAX_REMAINING is
        // expected to fit in three.
        int[] lengths = {0, 127, 128, 16383, 16384, MqttPacket.MAX_REMAINING};
        int[] bytes = {1, 1, 2, 2, 3, 3};
        for (int i = 0; i < lengths.length; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            assertEquals(bytes[i], MqttPacket.writeRemaining(lengths[i], out));
            byte[] framed = MqttPacket.frame(0xD0, new byte[lengths[i]]);
            // Framing and then reading back must return the identical bytes, header and length
            // field included.
            byte[] read = MqttPacket.readPacket(new ByteArrayInputStream(framed));
            assertArrayEquals(framed, read);
        }
    }

    @Test
    public void badLengthsAreRefused() {
        byte[][] bad = {
            {0x30, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0x01}, // 다섯 바이트 길이
            {0x30, (byte) 0x81, (byte) 0x80, 0x04},                           // MAX_REMAINING 초과
            {0x30, 0x05, 0x00},                                                // 본문이 모자람
        };
        // fail throws an AssertionError, which the IOException catch does not swallow, so any
        // accepted input still fails the test.
        for (byte[] b : bad) {
            try {
                MqttPacket.readPacket(new ByteArrayInputStream(b));
                fail("받아들임");
            } catch (IOException expected) {
            }
        }
        try {
            MqttPacket.writeRemaining(-1, new ByteArrayOutputStream());
            fail("음수 길이");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A lone header byte has no length field, so parse must reject it.
            MqttPacket.parse(new byte[] {0x20});
            fail("짧은 패킷");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void parsesPublishConnackAndSuback() {
        MqttPacket.Parsed p = MqttPacket.parse(MqttPacket.publish("shomok/v1/room/a", "{\"x\":1}"));
        assertEquals(MqttPacket.PUBLISH, p.type);
        assertEquals("shomok/v1/room/a", p.topic);
        assertEquals("{\"x\":1}", p.text());
        // In a CONNACK the return code is the second body byte (here 5); an empty CONNACK reports
        // -1.
        assertEquals(5, MqttPacket.parse(new byte[] {0x20, 0x02, 0x00, 0x05}).returnCode);
        assertEquals(-1, MqttPacket.parse(new byte[] {0x20, 0x00}).returnCode);
        // In a SUBACK the packet id is read big-endian from the first two body bytes: 0x01, 0x02
        // gives 0x0102.
        assertEquals(0x0102, MqttPacket.parse(new byte[] {(byte) 0x90, 0x03, 0x01, 0x02, 0x00}).packetId);
        assertEquals(MqttPacket.CONNECT, MqttPacket.parse(MqttPacket.connect("id", 60)).type);
        assertEquals(MqttPacket.PINGREQ, MqttPacket.parse(MqttPacket.pingReq()).type);
    }

    @Test
    public void refusedConnackReachesOnDisconnected() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Thread fake = new Thread(() -> {
                try (Socket s = server.accept()) {
                    MqttPacket.readPacket(s.getInputStream()); // CONNECT
                    // After the refusal, the read keeps the fake broker's socket open until the
                    // client closes it.
                    s.getOutputStream().write(new byte[] {0x20, 0x02, 0x00, 0x05}); // 인증 거부
                    s.getInputStream().read();
                } catch (IOException ignored) {
                }
            });
            fake.start();
            BlockingQueue<String> reasons = new ArrayBlockingQueue<>(4);
            MqttLite c = new MqttLite(new MqttLite.Listener() {
                @Override public void onConnected(String broker) { reasons.add("connected"); }
                @Override public void onDisconnected(String reason) { reasons.add(reason); }
                @Override public void onMessage(String topic, String payload) {}
            }, "127.0.0.1", server.getLocalPort());
            c.start(MqttLite.TOPIC_PREFIX + "a");
            // Waits up to 5 s for the first listener event; the refusal must arrive through
            // onDisconnected, never as "connected".
            String reason = reasons.poll(5, TimeUnit.SECONDS);
            c.stop();
            assertTrue(reason, reason.contains("CONNACK 거부 code=5"));
            assertFalse(c.isConnected());
        }
    }

    @Test
    public void senderRefusesWhenStoppedAndCountsDrops() throws Exception {
        // writing signals that the sender thread is inside writeNow; release keeps it there so
        // later frames stay queued.
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        MqttSender sender = new MqttSender(new MqttSender.Client() {
            @Override public int writeNow(byte[] bytes) {
                writing.countDown();
                try { release.await(); } catch (InterruptedException e) { return RESULT_SKIPPED; }
                return RESULT_SENT;
            }
            @Override public void onWriteFailed() {}
        });
        byte[] frame = MqttPacket.pingReq();
        // Before start, send refuses the frame rather than queueing it.
        assertFalse(sender.send(frame));
        sender.start();
        assertTrue(sender.send(frame));
        assertTrue(writing.await(5, TimeUnit.SECONDS)); // 첫 프레임은 쓰는 중
        // With the first frame still held in writeNow, the queue takes exactly MAX_PENDING more;
        // one more is refused and counted as dropped.
        for (int i = 0; i < MqttSender.MAX_PENDING; i++) assertTrue(sender.send(frame));
        assertFalse(sender.send(frame));
        assertEquals(1, sender.droppedCount());
        // Released before stop so the blocked writer can return from writeNow.
        release.countDown();
        sender.stop();
        assertFalse(sender.send(frame));
    }
}
