/*
 * Lets the tests start the app and wait for work done on other threads. StartedApp sets up
 * MainActivity and records every event sent to JS. call blocks on an AwaitedPromise for up to 20
 * seconds and returns what it resolved. eventually retries a condition every 20 ms for up to 15
 * seconds.
 */
package com.mivabex.heso_mobile

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The app started as Android starts it, with the React context that holds MainApplication's native modules. */
class StartedApp {
    val activity: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * The !! fails the test if setup left no React context.
     */
    val context: ReactContext =
        (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext!!
    /** Events sent to JS, as (name, params). */
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    init {
        // The copy-on-write list lets a test read events while other threads add to it.
        context.addEventListener { name, params -> events.add(name to params) }
    }

    fun count(event: String) = events.count { it.first == event }
}

/** A JS-side promise: waits for the answer. */
class AwaitedPromise : Promise {
    private val settled = CountDownLatch(1)
    @Volatile var rejectedCode: String? = null
    @Volatile private var value: Any? = null

    override fun resolve(value: Any?) { this.value = value; settled.countDown() }
    override fun reject(code: String?, message: String?) { rejectedCode = code; settled.countDown() }
    override fun reject(code: String?, throwable: Throwable?) { rejectedCode = code; settled.countDown() }

    fun await(): Any? {
        assertTrue("the promise was never settled", settled.await(20, TimeUnit.SECONDS))
        // A rejected promise returns null here; its code is in rejectedCode.
        return value
    }
}

/** Calls a native method as JS does and returns what its promise resolved. */
fun call(block: (Promise) -> Unit): Any? = AwaitedPromise().also(block).await()

fun eventually(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (!condition()) {
        // Fails on the first false result found after the deadline.
        assertTrue("condition not met in time", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}
