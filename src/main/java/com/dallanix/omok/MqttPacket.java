/*
 * Builds and decodes MQTT 3.1.1 control packets as byte arrays. The encoders lay out a body in a
 * ByteArrayOutputStream using length-prefixed UTF-8 strings and big-endian shorts, then frame
 * prepends the header byte and the variable-length remaining length. On the receive side,
 * readPacket pulls one whole packet off a stream and re-frames it. parse then decodes the type,
 * the remaining length and the PUBLISH, SUBACK or CONNACK fields into a Parsed value. Every method
 * is static and keeps no state between calls.
 */
package com.dallanix.omok;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * MQTT v3.1.1 binary packet encoder/decoder used by the signaling wire format.
 * Stateless & immutable.
 *
 * Buffers are byte[]; integers are encoded with bit shifts per the spec.
 * Only the subset the signaling path needs: CONNECT, SUBSCRIBE, PUBLISH(QoS0),
 * PINGREQ, DISCONNECT and the CONNACK/SUBACK/PUBLISH decode paths.
 *
 * <p>The encoder ({@link #connect}, {@link #subscribe}, {@link #publish},
 * {@link #pingReq}, {@link #frame}) and {@link #parse} are pure &amp; static.
 * {@link #readPacket} reads one framed packet from an {@link InputStream}.
 */
public final class MqttPacket {

  /**
   * Type numbers sit in the high nibble of the first header byte; parse recovers them with first
   * >> 4, so PINGREQ 12 matches the 0xC0 byte that pingReq writes.
   */
  public static final int CONNECT = 1;
  public static final int CONNACK = 2;
  public static final int PUBLISH = 3;
  public static final int SUBSCRIBE = 8;
  public static final int SUBACK = 9;
  public static final int PINGRESP = 13;
  public static final int DISCONNECT = 14;
  public static final int PINGREQ = 12;

  private static final Charset UTF8 = Charset.forName("UTF-8");

  private MqttPacket() {}

  /** CONNECT packet: clean session, protocol level 4 (3.1.1). */
  public static byte[] connect(String clientId, int keepAliveSec) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The variable header starts with the protocol name "MQTT" and protocol level 4.
    writeString(body, "MQTT");
    body.write(0x04);
    body.write(0x02); // flags: clean session
    // Keep-alive is sent big-endian in two bytes, so only the low 16 bits of keepAliveSec survive;
    // 60 becomes 0x00 0x3C.
    body.write((keepAliveSec >> 8) & 0xff);
    body.write(keepAliveSec & 0xff);
    writeString(body, clientId == null ? "" : clientId);
    return frame(CONNECT << 4, body.toByteArray());
  }

  /** SUBSCRIBE packet (one topic, given QoS). */
  public static byte[] subscribe(int packetId, String topic, int qos) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The packet id comes back in the SUBACK, where parse reads it into Parsed.packetId.
    writeShort(body, packetId);
    writeString(body, topic == null ? "" : topic);
    // Only the two low bits of qos are kept, so 5 is sent as 1.
    body.write(qos & 0x03);
    return frame(0x82, body.toByteArray()); // (SUBSCRIBE << 4) | 0x02 = 0x82
  }

  /** QoS-0 PUBLISH. */
  public static byte[] publish(String topic, String payload) {
    return publish(topic, payload == null ? new byte[0] : payload.getBytes(UTF8));
  }

  public static byte[] publish(String topic, byte[] payload) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    writeString(body, topic == null ? "" : topic);
    // A QoS 0 PUBLISH carries no packet id, and the payload has no length prefix; the receiver
    // takes everything after the topic, up to the remaining length, as payload.
    if (payload != null) body.write(payload, 0, payload.length);
    return frame(0x30, body.toByteArray()); // QoS0 PUBLISH, no retain
  }

  public static byte[] pingReq() {
    // Fixed two-byte packets: the type sits in the high nibble and the remaining length is zero.
    return new byte[] {(byte) 0xC0, 0x00};
  }

  public static byte[] disconnect() {
    return new byte[] {(byte) 0xE0, 0x00};
  }

  /** Largest remaining length accepted by {@link #readPacket}. */
  static final int MAX_REMAINING = 0x10000; // 64 KB — our packets are tiny

  /** Write MQTT variable-length "remaining length" (<=4 bytes, MSB=continuation). */
  public static int writeRemaining(int length, ByteArrayOutputStream out) {
    // Negative lengths are rejected; zero writes the single byte 0x00 because the do loop runs
    // once.
    if (length < 0) throw new IllegalArgumentException("length");
    int len = length, count = 0;
    do {
      // Emits 7-bit groups, low group first, with the top bit set while more follow; 321 gives
      // 65|0x80 = 0xC1, then 2, and the method returns 2.
      int encoded = len % 128;
      len = len / 128;
      if (len > 0) encoded |= 0x80;
      out.write(encoded);
      count++;
    } while (len > 0 && count < 4);
    return count;
  }

  /** header byte + variable-length remaining + body. */
  public static byte[] frame(int headerByte, byte[] body) {
    // The capacity is the body length plus one header byte plus at most four length bytes.
    ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + 5);
    out.write(headerByte);
    writeRemaining(body.length, out);
    out.write(body, 0, body.length);
    return out.toByteArray();
  }

  /**
   * Read exactly one MQTT packet (fixed header + var-int remaining length +
   * body) from a stream. Returns the framed byte[] consumable by
   * {@link #parse}. Throws {@link EOFException} when the stream ends, and
   * {@link IOException} on a malformed length prefix or an oversized packet.
   */
  public static byte[] readPacket(InputStream in) throws IOException {
    int first = in.read();
    if (first < 0) throw new EOFException("stream-end");
    int remaining = 0, mult = 1, count = 0;
    while (true) {
      int b = in.read();
      if (b < 0) throw new EOFException("length-end");
      // Each byte adds its low 7 bits scaled by 128^k; the bytes 0xC1 0x02 decode to 65 + 2*128 =
      // 321.
      remaining += (b & 0x7f) * mult;
      mult *= 128;
      count++;
      // A fifth length byte is rejected before its continuation bit is checked, so at most four
      // bytes are ever accepted.
      if (count > 4) throw new IOException("bad-remaining-length");
      if ((b & 0x80) == 0) break;
    }
    // The size is checked before the body is allocated, so a hostile length cannot force a huge
    // array.
    if (remaining > MAX_REMAINING) {
      throw new IOException("packet-too-large");
    }
    byte[] body = new byte[remaining];
    int got = 0;
    while (got < remaining) {
      // read may return fewer bytes than asked, so the loop repeats until the declared body is
      // complete.
      int n = in.read(body, got, remaining - got);
      if (n < 0) throw new EOFException("body-end");
      got += n;
    }
    // The length is re-encoded with writeRemaining, so the returned array has the same layout
    // frame produces and can go straight to parse.
    ByteArrayOutputStream out = new ByteArrayOutputStream(remaining + 5);
    out.write(first);
    writeRemaining(remaining, out);
    out.write(body, 0, body.length);
    return out.toByteArray();
  }

  /** Decoded MQTT packet. */
  public static final class Parsed {
    public final int type;
    public final String topic; // PUBLISH only
    public final byte[] payload; // PUBLISH only
    public final int packetId; // SUBACK
    public final int returnCode; // CONNACK (0 = accepted)

    /**
     * The constructor is package-private, so instances are built only inside this package, as
     * parse does.
     */
    Parsed(int type, String topic, byte[] payload, int packetId, int returnCode) {
      this.type = type;
      this.topic = topic;
      this.payload = payload;
      this.packetId = packetId;
      this.returnCode = returnCode;
    }

    public String text() {
      // A null payload yields an empty string; otherwise the bytes are decoded as UTF-8.
      return payload == null ? "" : new String(payload, UTF8);
    }
  }

  /** Parse one incoming MQTT packet (PUBLISH / SUBACK / CONNACK decoded, others by type only). */
  public static Parsed parse(byte[] packet) {
    // The smallest valid packet is the header byte plus one length byte.
    if (packet == null || packet.length < 2) {
      throw new IllegalArgumentException("packet-too-short");
    }
    int first = packet[0] & 0xff;
    int type = first >> 4;

    int i = 1, remaining = 0, mult = 1, count = 0;
    while (true) {
      // When this loop ends, i points at the first body byte.
      int b = packet[i++] & 0xff;
      remaining += (b & 0x7f) * mult;
      mult *= 128;
      count++;
      if (count > 4) throw new IllegalArgumentException("bad-remaining-length");
      if ((b & 0x80) == 0) break;
      if (i >= packet.length) throw new IllegalArgumentException("remaining-end");
    }
    // bodyEnd is clamped to the array, so a packet shorter than its declared length is decoded
    // from the bytes present instead of being rejected.
    int bodyEnd = Math.min(i + remaining, packet.length);

    switch (type) {
      case PUBLISH:
        {
          if (i + 2 > bodyEnd) throw new IllegalArgumentException("topic-len");
          int topicLen = ((packet[i] & 0xff) << 8) | (packet[i + 1] & 0xff);
          int p = i + 2;
          if (p + topicLen > bodyEnd) throw new IllegalArgumentException("topic");
          String topic = new String(packet, p, topicLen, UTF8);
          p += topicLen;
          // The payload is whatever follows the topic; the body 00 03 'a' '/' 'b' 'h' 'i' gives
          // the topic "a/b" and the payload "hi".
          byte[] payload = new byte[Math.max(0, bodyEnd - p)];
          System.arraycopy(packet, p, payload, 0, payload.length);
          return new Parsed(PUBLISH, topic, payload, 0, 0);
        }
      case SUBACK:
        {
          // The SUBACK packet id is the first two body bytes; with fewer than two bytes declared
          // it stays 0.
          int packetId = remaining >= 2 ? (((packet[i] & 0xff) << 8) | (packet[i + 1] & 0xff)) : 0;
          return new Parsed(SUBACK, null, new byte[0], packetId, 0);
        }
      case CONNACK:
        {
          // The second CONNACK body byte is the return code, the first being the session-present
          // flags; -1 marks a body too short to hold one.
          int returnCode = remaining >= 2 ? (packet[i + 1] & 0xff) : -1;
          return new Parsed(CONNACK, null, new byte[0], 0, returnCode);
        }
      default:
        // Other types, such as PINGRESP, are reported by type only, with an empty payload.
        return new Parsed(type, null, new byte[0], 0, 0);
    }
  }

  static void writeString(ByteArrayOutputStream out, String s) {
    // The length prefix counts UTF-8 bytes rather than characters, so a non-ASCII topic takes more
    // bytes than its length() suggests.
    byte[] b = s.getBytes(UTF8);
    writeShort(out, b.length);
    out.write(b, 0, b.length);
  }

  static void writeShort(ByteArrayOutputStream out, int v) {
    out.write((v >> 8) & 0xff);
    out.write(v & 0xff);
  }
}
