/*
 * Minimal MQTT client that keeps one TCP connection to a broker, subscribes to one topic and
 * publishes to that same topic. start launches a daemon thread running connectLoop, which
 * connects, sends CONNECT, checks CONNACK, subscribes, and then stays in readLoop passing PUBLISH
 * payloads to the Listener. Any exception closes the socket and retries after an exponential
 * backoff. Outgoing packets go through an MqttSender that calls back writeNow and onWriteFailed,
 * and writeLock serializes those writes with the handshake writes. out is set only after
 * subscribing, so publishes are skipped until then.
 */
package com.dallanix.omok;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;

/**
 * 최소 사양 MQTT 클라이언트.
 *
 * CONNECT 후 한 토픽을 SUBSCRIBE하고, 같은 토픽으로 PUBLISH한다.
 */
public final class MqttLite implements MqttSender.Client {

    public static final String DEFAULT_HOST = "broker.emqx.io";
    public static final int DEFAULT_PORT = 1883;
    /**
     * The game bridge accepts only topics starting with this prefix.
     */
    public static final String TOPIC_PREFIX = "shomok/v1/room/";

    /** 네트워크 콜백은 항상 클라이언트 워커 스레드에서 호출된다. */
    public interface Listener {
        void onConnected(String broker);            // CONNACK(rc=0) 수신 + 토픽 SUBSCRIBE 직후
        void onDisconnected(String reason);         // 세션 종료(수신 스레드 기준)
        void onMessage(String topic, String payload); // 수신 PUBLISH
    }

    /**
     * Keep-alive sent in CONNECT. The 15 s read timeout is well under it, so an idle link sends
     * PINGREQ long before the broker's keep-alive runs out.
     */
    private static final int KEEPALIVE = 60;
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000; // 이 시간 동안 수신이 없으면 PINGREQ를 보낸다.

    private final Listener listener;
    private final String host;
    private final int port;
    /**
     * "shomok" plus 10 random hex chars, new for each instance.
     */
    private final String clientId;
    private final MqttSender sender;

    private volatile Socket socket;
    private volatile OutputStream out;
    private final Object writeLock = new Object();
    private Thread worker;

    /**
     * An empty topic makes each connect attempt fail and back off until a topic is set.
     */
    private volatile String topic = "";
    private volatile boolean running = false;
    private volatile boolean connected = false;
    private volatile String brokerName = "";
    private volatile String lastError = "";

    public MqttLite(Listener listener) {
        this(listener, DEFAULT_HOST, DEFAULT_PORT);
    }

    /** 호스트/포트를 지정하는 생성자. */
    public MqttLite(Listener listener, String host, int port) {
        this.listener = listener;
        this.host = host;
        this.port = port;
        this.clientId = "shomok" + randomHex(10);
        this.sender = new MqttSender(this);
    }

    public boolean isConnected() { return connected; }
    public String brokerName() { return brokerName; }
    public String lastError() { return lastError; }
    public String clientId() { return clientId; }
    public String lastWriteThread() { return sender.lastWriteThread(); }

    /** 백그라운드 연결 루프 시작(이미 시작됐는데 토픽이 바뀌면 다시 연결해 새 토픽을 구독). */
    public synchronized void start(String topic) {
        // null is treated as the empty topic.
        String t = topic == null ? "" : topic;
        boolean changed = !t.equals(this.topic);
        this.topic = t;
        // When already running, closing the socket makes the worker's read throw, and the loop
        // reconnects using the new this.topic.
        if (running) {
            if (changed) { // 연결을 끊으면 연결 루프가 새 토픽으로 다시 SUBSCRIBE한다.
                connected = false;
                closeQuietly();
            }
            return;
        }
        running = true;
        sender.start();
        worker = new Thread(this::connectLoop, "mqtt-loop");
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void stop() {
        // running is cleared first so the loop exits instead of retrying when the socket close
        // makes it throw.
        running = false;
        connected = false;
        closeQuietly();
        sender.stop();
        // Interrupting wakes a worker asleep in its backoff so it can exit.
        if (worker != null) worker.interrupt();
        worker = null;
    }

    /** 전송기로 PUBLISH를 넘긴다. 연결 전이거나 토픽이 없으면 false. */
    public boolean publish(String payload) {
        if (!connected) return false;
        String t = topic;
        if (t.isEmpty()) return false;
        return sender.send(MqttPacket.publish(t, payload));
    }

    /** RESULT_SKIPPED=연결 없음, RESULT_SENT=성공, RESULT_FAILED=쓰기 오류. */
    @Override
    public int writeNow(byte[] packet) {
        synchronized (writeLock) {
            OutputStream o = out;
            // out is null before subscribing and after any close, so such writes report
            // RESULT_SKIPPED.
            if (o == null) return RESULT_SKIPPED;
            try {
                o.write(packet);
                o.flush();
                return RESULT_SENT;
            } catch (IOException e) {
                // E.g. "SocketException: Broken pipe"; the message part is omitted when null.
                lastError = e.getClass().getSimpleName()
                        + (e.getMessage() == null ? "" : ": " + e.getMessage());
                return RESULT_FAILED;
            }
        }
    }

    /** 쓰기 실패 시 연결을 끊는다. */
    @Override
    public void onWriteFailed() {
        // Closing the socket makes readLoop throw, which sends the worker into its reconnect path.
        connected = false;
        closeQuietly();
    }

    /**
     * Takes the stream directly because out is not set yet during the handshake.
     */
    private void writeDirect(OutputStream o, byte[] packet) throws IOException {
        synchronized (writeLock) {
            o.write(packet);
            o.flush();
        }
    }

    // ---- 연결 루프(무한 재시도, 800ms~15s 지수 백오프) ----
    private void connectLoop() {
        // Delays run 800, 1600, 3200, 6400, 12800 and then 15000 ms for each later failure;
        // success resets to 800.
        int backoff = 800;
        while (running) {
            Socket s = null;
            String label = host + ":" + port;
            try {
                s = new Socket();
                s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                // Reads now throw SocketTimeoutException after 15 s of silence; readLoop turns
                // that into a ping.
                s.setSoTimeout(READ_TIMEOUT);
                s.setTcpNoDelay(true);
                s.setKeepAlive(true);
                // Kept in a field so closeQuietly on another thread can break a blocking read.
                socket = s;
                InputStream in = s.getInputStream();
                OutputStream o = s.getOutputStream();

                writeDirect(o, MqttPacket.connect(clientId, KEEPALIVE));
                MqttPacket.Parsed ack = MqttPacket.parse(MqttPacket.readPacket(in));
                // A wrong packet type or a nonzero return code goes through the same retry path as
                // a network error.
                if (ack.type != MqttPacket.CONNACK) throw new IOException("CONNACK 아님");
                if (ack.returnCode != 0) throw new IOException("CONNACK 거부 code=" + ack.returnCode);

                String t = topic;
                if (t.isEmpty()) throw new IOException("토픽 없음");
                writeDirect(o, MqttPacket.subscribe(1, t, 0));

                // Publishing is allowed once SUBSCRIBE is written, without waiting for SUBACK.
                synchronized (writeLock) {
                    out = o;
                }
                connected = true;
                brokerName = label;
                lastError = "";
                backoff = 800;
                // Runs on this worker thread before it blocks in readLoop.
                if (listener != null) listener.onConnected(label);
                readLoop(in);
            } catch (Exception e) {
                lastError = e.getClass().getSimpleName()
                        + (e.getMessage() == null ? "" : ": " + e.getMessage());
                boolean was = connected;
                connected = false;
                closeQuietly();
                // A disconnect is reported if the session had connected or the client is still
                // meant to run; a failed attempt after stop stays silent.
                if (listener != null && (was || running)) listener.onDisconnected(lastError);
                if (!running) break;
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException ie) {
                    // An interrupt from stop ends the loop instead of waiting out the backoff.
                    Thread.currentThread().interrupt();
                    break;
                }
                backoff = Math.min(15000, backoff * 2);
            } finally {
                // Also closes the socket when readLoop returns normally after running turns false.
                if (s != null) {
                    try { s.close(); } catch (IOException ignored) {}
                }
            }
        }
    }

    private void readLoop(InputStream in) throws IOException {
        // Returns normally only when running turns false; all other exits are exceptions caught by
        // connectLoop.
        while (running) {
            byte[] packet;
            try {
                packet = MqttPacket.readPacket(in);
            } catch (SocketTimeoutException noData) {
                sender.send(MqttPacket.pingReq());
                continue;
            }
            MqttPacket.Parsed p = MqttPacket.parse(packet);
            // PUBLISH packets with empty payloads are dropped.
            if (p.type == MqttPacket.PUBLISH && p.payload != null && p.payload.length > 0 && listener != null) {
                listener.onMessage(p.topic, p.text());
            }
            // 그 밖의 패킷(PINGRESP 등)은 무시한다.
        }
    }

    private void closeQuietly() {
        // Closing the socket unblocks a read in the worker; out is cleared under writeLock so no
        // write can be in progress on it.
        Socket s = socket;
        socket = null;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) {}
        }
        synchronized (writeLock) {
            out = null;
        }
    }

    private static String randomHex(int chars) {
        // (chars + 1) / 2 bytes give at least chars hex digits, e.g. 10 needs 5 bytes, and 7 gets
        // 4 bytes, 8 digits, trimmed to 7.
        byte[] raw = new byte[(chars + 1) / 2];
        new SecureRandom().nextBytes(raw);
        StringBuilder sb = new StringBuilder();
        for (byte x : raw) sb.append(String.format("%02x", x & 0xff));
        return sb.substring(0, chars);
    }
}
