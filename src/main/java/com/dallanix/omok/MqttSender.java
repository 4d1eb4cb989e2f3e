/*
 * Decouples producers from the socket. send offers a frame to a bounded queue and returns at once,
 * and the one daemon thread created by start takes frames in order and hands each to the Client
 * hook. The result of writeNow drives the bookkeeping: RESULT_SENT raises the sent count,
 * RESULT_FAILED calls onWriteFailed, and RESULT_SKIPPED changes nothing. The volatile running flag
 * is shared by both sides, so send refuses frames before start and after stop. stop also discards
 * anything still queued, so frames that send accepted may never reach the client.
 */
package com.dallanix.omok;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bounded, thread-safe outbound MQTT frame queue + single sender thread.
 *
 * The contract:
 *  - Producers ({@link #send}) enqueue without blocking; a full queue drops
 *    the frame and counts it.
 *  - A single named sender thread ({@code "shomok-send"}) drains the queue one
 *    frame at a time.
 *  - Cooperative stop: {@link #stop()} flips the run flag, clears the queue,
 *    and interrupts the sender thread.
 *
 * <p>The actual write is delegated to a {@link Client} hook so the queue
 * mechanics stay independent of sockets.
 */
public final class MqttSender {

  /** Bounded backpressure: enough to absorb a burst of game moves, never unbounded. */
  static final int MAX_PENDING = 64;
  /** Singular, stable name so a log filter can pin the sender thread. */
  static final String THREAD_NAME = "shomok-send";

  /**
   * Outbound transport hook. The sender calls this off the producer thread; a
   * {@link #RESULT_FAILED} result makes the sender report {@link #onWriteFailed()}.
   */
  public interface Client {
    /** The frame was not written. */
    int RESULT_SKIPPED = 0;

    /**
     * The full frame was accepted by the OutputStream and flushed. This is local
     * socket acceptance, not application-level peer/server acknowledgement.
     */
    int RESULT_SENT = 1;

    /** The write failed. */
    int RESULT_FAILED = -1;

    /**
     * Write and flush one complete frame. Returns whether it was skipped,
     * accepted locally, or failed.
     */
    int writeNow(byte[] bytes);

    /** The wire broke; the owning transport should reconnect and re-subscribe. */
    void onWriteFailed();
  }

  private final Client client;
  /**
   * The capacity bound makes offer fail instead of growing once 64 frames are pending.
   */
  private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>(MAX_PENDING);
  /**
   * These fields are volatile so producer threads and the loop see start and stop changes without
   * taking the lock.
   */
  private volatile boolean running = false;
  private volatile Thread worker = null;
  /** Observability hook: thread name used for the last drained frame. */
  private volatile String lastWriteThread = "";
  /** Count of frames dropped because the queue was full. */
  private final AtomicLong dropped = new AtomicLong();
  /** Count of frames successfully drained to the wire. */
  private volatile long sent = 0L;

  public MqttSender(Client client) {
    this.client = client;
  }

  /** Spawn the single sender thread. Idempotent. */
  public synchronized void start() {
    // Synchronized with stop; the running check turns repeat calls into no-ops rather than
    // starting a second thread.
    if (running) return;
    running = true;
    Thread t = new Thread(this::loop, THREAD_NAME);
    // As a daemon, the sender thread does not keep the JVM alive on its own.
    t.setDaemon(true);
    // The thread is kept so stop can interrupt it.
    worker = t;
    t.start();
  }

  /** Flip the run flag, clear pending frames, and interrupt the sender thread. */
  public synchronized void stop() {
    running = false;
    queue.clear();
    Thread t = worker;
    worker = null;
    // Interrupting wakes a thread blocked in poll, so the loop exits through InterruptedException
    // instead of waiting out the timeout.
    if (t != null) t.interrupt();
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * Enqueue a frame without blocking the caller. Returns false when the frame
   * is null, the sender is not running, or the queue is full (counted in
   * {@link #droppedCount}).
   */
  public boolean send(byte[] bytes) {
    if (bytes == null || !running) return false;
    // offer returns false at once when the queue is full; the frame is lost and only counted.
    if (!queue.offer(bytes)) {
      dropped.incrementAndGet();
      return false;
    }
    return true;
  }

  /** Pending frame count (observability). */
  public int pending() {
    return queue.size();
  }

  /** Frames successfully written to the wire (observability). */
  public long sentCount() {
    return sent;
  }

  /** Frames dropped because the queue was full (observability). */
  public long droppedCount() {
    return dropped.get();
  }

  /** Thread that last drained a frame (observability). */
  public String lastWriteThread() {
    return lastWriteThread;
  }

  private void loop() {
    while (running) {
      // Poll with a timeout so the loop re-checks the run flag periodically.
      byte[] next;
      try {
        // The 400 ms timeout bounds how long the loop takes to notice that running became false
        // when no interrupt arrives.
        next = queue.poll(400, TimeUnit.MILLISECONDS);
      } catch (InterruptedException stop) {
        // The interrupt flag is restored before exiting, so the thread still shows as interrupted.
        Thread.currentThread().interrupt();
        return;
      }
      if (next == null) continue;
      // The thread name is recorded before writeNow, so it is updated even when the write fails or
      // is skipped.
      lastWriteThread = Thread.currentThread().getName();
      // writeNow runs on this thread, so a slow write holds back every frame queued behind it.
      final int result = client.writeNow(next);
      if (result == Client.RESULT_SENT) sent++;
      else if (result == Client.RESULT_FAILED) client.onWriteFailed();
    }
  }
}
