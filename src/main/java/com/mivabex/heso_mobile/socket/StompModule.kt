/*
 * Bridges a STOMP-over-WebSocket client using OkHttp to JavaScript: connect builds a client, and
 * its lifecycle, message and error events are emitted to JS through the device event emitter.
 * Topics requested from JS are remembered in subscribedTopics, and every OPENED event re-creates
 * their subscriptions, whose live Disposables sit in subscriptions keyed by topic. CLOSED and
 * ERROR events schedule a reconnect on the main looper with a doubling delay, and setupClient
 * always tears down the previous client first.
 */
package com.mivabex.heso_mobile.socket

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import io.reactivex.disposables.Disposable
import ua.naiksoftware.stomp.Stomp
import ua.naiksoftware.stomp.StompClient
import java.util.concurrent.ConcurrentHashMap

class StompModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private var stompClient: StompClient? = null
    /**
     * Kept after disconnect so a scheduled reconnect can rebuild the client for the same URL.
     */
    private var serverUrl: String? = null
    private var lifecycleDisposable: Disposable? = null
    // Used from the socket's threads and the JS thread alike.
    private val subscriptions = ConcurrentHashMap<String, Disposable>()
    /**
     * Topics the JS side asked for; unlike subscriptions, it survives disconnects and drives
     * resubscription on every OPENED event.
     */
    private val subscribedTopics = ConcurrentHashMap.newKeySet<String>()

    /**
     * Carries the single pending reconnect; removeCallbacksAndMessages(null) cancels it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reset to 2 s by each OPENED event and doubled by each reconnect attempt.
     */
    private var reconnectDelay: Long = 2000L // 2s

    override fun getName(): String = "StompModule"

    @ReactMethod
    fun connect(url: String, promise: Promise) {
        serverUrl = url
        setupClient(url)
        // Resolves once the attempt starts, not when the socket opens; the outcome arrives later
        // as a StompConnected or StompError event.
        promise.resolve(true)
    }

    private fun setupClient(url: String) {
        internalDisconnect() // every setup clears the previous client

        stompClient = Stomp.over(Stomp.ConnectionProvider.OKHTTP, url).apply {
            withClientHeartbeat(5000)
            withServerHeartbeat(5000)
            connect()

            lifecycleDisposable = lifecycle().subscribe { event ->
                when (event.type) {
                    ua.naiksoftware.stomp.dto.LifecycleEvent.Type.OPENED -> {
                        sendEvent("StompConnected", null)
                        reconnectDelay = 2000L
                        // resubscribe the previously subscribed topics
                        subscribedTopics.forEach { resubscribe(it) }
                    }
                    ua.naiksoftware.stomp.dto.LifecycleEvent.Type.CLOSED -> {
                        sendEvent("StompDisconnected", null)
                        scheduleReconnect()
                    }
                    ua.naiksoftware.stomp.dto.LifecycleEvent.Type.ERROR -> {
                        val errorMap = Arguments.createMap()
                        errorMap.putString("error", event.exception?.message)
                        sendEvent("StompError", errorMap)
                        scheduleReconnect()
                    }
                    else -> {}
                }
            }
        }
    }

    private fun scheduleReconnect() {
        // Cancels any earlier pending attempt, so an ERROR followed by CLOSED yields one
        // reconnect, not two.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            // The wait is read before doubling: 2 s, 4 s, 8 s, 16 s, 32 s, then 64 s is capped to
            // 60 s. Doubled before the attempt, whose failure may schedule the next one at once.
            reconnectDelay = (reconnectDelay * 2).coerceAtMost(60000L) // backoff capped at 1 minute
            serverUrl?.let { setupClient(it) }
        }, reconnectDelay)
    }

    @ReactMethod
    fun disconnect(promise: Promise) {
        try {
            // Topics stay in subscribedTopics, so a later connect resubscribes them when the new
            // client opens.
            internalDisconnect()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("DISCONNECT_ERROR", e)
        }
    }

    /**
     * Leaves stompClient assigned and subscribedTopics intact; only live subscriptions, the
     * lifecycle stream and pending reconnects are dropped.
     */
    fun internalDisconnect() {
        subscriptions.values.forEach { it.dispose() }
        subscriptions.clear()
        stompClient?.disconnect()
        // Events the old client still delivers after disconnect() returns must not reconnect it.
        lifecycleDisposable?.dispose()
        handler.removeCallbacksAndMessages(null)
    }

    @ReactMethod
    fun subscribe(topic: String, promise: Promise) {
        if (!subscribedTopics.contains(topic)) {
            subscribedTopics.add(topic)
        }
        resubscribe(topic)
        promise.resolve(topic)
    }

    @ReactMethod
    fun unsubscribe(topic: String, promise: Promise) {
        subscribedTopics.remove(topic)
        // A topic subscribed while the client was not connected has no entry here, so the call
        // rejects even though the topic was already removed from subscribedTopics above.
        val disposable = subscriptions.remove(topic)
        if (disposable != null) {
            disposable.dispose()
            promise.resolve("Unsubscribed: $topic")
        } else {
            promise.reject("UNSUBSCRIBE_ERROR", "No subscription found for $topic")
        }
    }

    private fun resubscribe(topic: String) {
        // Without a connected client nothing is subscribed now; the topic stays in
        // subscribedTopics and the OPENED handler picks it up.
        if (stompClient == null || !stompClient!!.isConnected) return
        // Disposing the old stream first keeps one live subscription per topic, so messages are
        // not delivered twice after a reopen.
        subscriptions[topic]?.dispose()
        val disposable = stompClient?.topic(topic)?.subscribe(
            { message ->
                val params = Arguments.createMap()
                params.putString("topic", topic)
                params.putString("payload", message.payload)
                sendEvent("StompMessage", params)
            },
            { error ->
                val errorMap = Arguments.createMap()
                errorMap.putString("topic", topic)
                errorMap.putString("error", error.message)
                sendEvent("StompError", errorMap)
            }
        )
        if (disposable != null) {
            subscriptions[topic] = disposable
        }
    }

    private fun sendEvent(eventName: String, params: WritableMap?) {
        // Lifecycle events pass null params; StompMessage and topic errors carry a map with the
        // topic plus payload or error text.
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }
}
