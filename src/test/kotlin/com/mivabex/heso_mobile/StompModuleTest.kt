/*
 * Tests StompModule against a real StompBroker on free ports, one broker per test. Events sent to
 * JS are read from StartedApp's list, and messages are published over the broker's plain STOMP
 * port. Reconnect delays are read off the main looper, where the module schedules its retries.
 * tearDown disconnects the module before closing the broker.
 */
package com.mivabex.heso_mobile

import android.os.Looper
import android.os.SystemClock
import com.mivabex.heso_mobile.socket.StompModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.StompBroker
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StompModuleTest {
    /**
     * A var, so the reconnect test can start a new broker on the same ports.
     */
    private var broker = StompBroker(0, 0)
    /**
     * Built from the first broker; the reconnect test keeps the same ports, so this URL still
     * holds.
     */
    private val url = "ws://127.0.0.1:${broker.webSocketPort}/stomp"
    private val app = StartedApp()
    private val stomp = app.context.getNativeModule(StompModule::class.java)!!
    private val looper = shadowOf(Looper.getMainLooper())

    @After
    fun tearDown() {
        stomp.internalDisconnect()
        broker.close()
    }

    private fun connect() {
        assertEquals(true, call { stomp.connect(url, it) })
        eventually { app.count("StompConnected") == 1 }
    }

    /** Sends the payload to the topic over the broker's plain STOMP port; returns once the broker has taken it. */
    private fun publish(topic: String, payload: String) = Socket("127.0.0.1", broker.stompPort).use {
        // Three frames, each ended by a NUL: CONNECT, SEND with the payload, and DISCONNECT asking
        // for a receipt.
        it.getOutputStream().write(("CONNECT\naccept-version:1.2\nhost:localhost\n\n\u0000" +
            "SEND\ndestination:$topic\n\n$payload\u0000DISCONNECT\nreceipt:1\n\n\u0000").toByteArray())
        // Reads to the end of the stream, so it returns only once the broker has closed the socket
        // after the DISCONNECT.
        it.getInputStream().readBytes()
    }

    private fun messages() = app.events.filter { it.first == "StompMessage" }.map { it.second.toString() }

    /** The subscription reaches the broker after StompConnected, so publish until a message arrives. */
    private fun publishUntilReceived(topic: String) {
        eventually {
            publish(topic, "order 1025")
            Thread.sleep(100)
            messages().isNotEmpty()
        }
        // Several copies may have arrived, so only the last is checked.
        assertEquals("{topic=$topic, payload=order 1025}", messages().last())
    }

    @Test
    fun subscribeBeforeConnectReceivesMessagesUntilUnsubscribed() {
        assertEquals("/topic/orders", call { stomp.subscribe("/topic/orders", it) })
        connect()
        publishUntilReceived("/topic/orders")
        assertEquals("Unsubscribed: /topic/orders", call { stomp.unsubscribe("/topic/orders", it) })
        val received = messages().size
        publish("/topic/orders", "order 1026")
        Thread.sleep(500)
        assertEquals(received, messages().size)
        // Uses AwaitedPromise directly, because call only returns a resolved value and this
        // promise is rejected.
        val unknown = AwaitedPromise().also { stomp.unsubscribe("/topic/none", it) }
        unknown.await()
        assertEquals("UNSUBSCRIBE_ERROR", unknown.rejectedCode)
    }

    @Test
    fun disconnectStaysDisconnected() {
        connect()
        assertEquals(true, call { stomp.disconnect(it) })
        // Counted right after the promise resolves, so the event is sent before the promise
        // resolves.
        assertEquals(1, app.count("StompDisconnected"))
        // Two minutes of looper time would run any retry, the longest back-off being 60 s; the
        // sleep lets a retry's connect finish.
        looper.idleFor(Duration.ofMinutes(2))
        Thread.sleep(500)
        assertEquals(1, app.count("StompConnected"))
    }

    @Test
    fun disconnectWhileTheOpenIsStillBeingHandledStaysDisconnected() {
        val opened = CountDownLatch(1)
        val disconnected = CountDownLatch(1)
        // Holds the thread that delivers StompConnected until disconnect has resolved, so the
        // disconnect lands while the open is still being handled.
        app.context.addEventListener { name, _ -> if (name == "StompConnected") opened.countDown().also { disconnected.await(5, TimeUnit.SECONDS) } }
        call { stomp.connect(url, it) }
        assertTrue(opened.await(15, TimeUnit.SECONDS))
        assertEquals(true, call { stomp.disconnect(it) })
        disconnected.countDown()
        Thread.sleep(500)
        looper.idleFor(Duration.ofMinutes(2))
        Thread.sleep(500)
        assertEquals(1, app.count("StompConnected"))
    }

    @Test
    fun destroyingMainActivityDisconnects() {
        connect()
        app.activity.pause().stop().destroy()
        assertEquals(1, app.count("StompDisconnected"))
        looper.idleFor(Duration.ofMinutes(2))
        Thread.sleep(500)
        assertEquals(1, app.count("StompConnected"))
    }

    /** Waits until a reconnect is scheduled, returns its delay, and lets it run. */
    private fun nextReconnect(): Long {
        // A task later than now is taken to be the scheduled reconnect.
        eventually { looper.nextScheduledTaskTime.toMillis() > SystemClock.uptimeMillis() }
        val delay = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
        looper.idleFor(Duration.ofMillis(delay))
        return delay
    }

    @Test
    fun reconnectsWithBackOffAndResubscribes() {
        call { stomp.subscribe("/topic/kitchen", it) }
        connect()
        val stompPort = broker.stompPort
        val webSocketPort = broker.webSocketPort
        broker.close()
        eventually { app.count("StompDisconnected") + app.count("StompError") == 1 }
        // Delays double from 2 s and stop at 60 s: 32000 * 2 = 64000 is capped to 60000.
        assertEquals(listOf(2000L, 4000, 8000, 16000, 32000, 60000, 60000), List(7) { nextReconnect() })
        // None of the seven retries connected while the broker was gone.
        assertEquals(0, app.count("StompConnected") - 1)

        broker = StompBroker(stompPort, webSocketPort)
        nextReconnect()
        // The second StompConnected; the publish below shows that the subscription made before the
        // first connect is sent again.
        eventually { app.count("StompConnected") == 2 }
        publishUntilReceived("/topic/kitchen")
        // The failed retries report StompError, at least seven times in all.
        assertTrue(app.count("StompError") >= 7)
    }
}
