/*
 * run sets up MainActivity and takes the React context that setup made. It hands each step either
 * to a built-in action or to call, which finds the annotated method by reflection and converts
 * each word by its parameter type. After every step, and every 20 ms while waiting, runServices
 * drains the start and stop intents Robolectric has queued. It keeps one controller per service
 * class in services, so a service is created once and only started again on later intents.
 */
package start

import android.app.Service
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.mivabex.heso_mobile.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * The app's start, run in Robolectric as its host would run it (this is no test): MainApplication is created and
 * MainActivity set up, then each line of the steps file named by -Dsteps does what JS or Android would do:
 *   Module.method arg ...      calls the native module's @ReactMethod; `@file` is a file's text (beside the steps
 *                              file), `[a,b]` a ReadableArray; the Promise comes last and prints its answer
 *   wait MS                    runs the main looper while background work goes on for MS milliseconds
 *   usb NAME VENDOR PRODUCT    plugs in a USB device
 *   network off | network on   takes the network away or gives it back
 *   back                       presses back
 * Services that the app starts or stops are started or stopped as Android would. Events sent to JS and the app's
 * Log lines are printed. At the end MainActivity is destroyed.
 * Run: mvn -q test -Dtest=AppStart -Dsteps=FILE
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A second start intent for a class already here only runs startCommand again; a stop intent
     * removes its entry and destroys it.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    /**
     * Shared by all services, so each startCommand gets a new id: 1, 2, 3 and so on.
     */
    private var startId = 0

    @Test
    fun run() {
        // Set before setup, so the log lines of the app's own start print too.
        ShadowLog.stream = System.out
        val steps = File(System.getProperty("steps") ?: error("name the steps file: -Dsteps=FILE"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The !! stops the run if setup returned without a React context.
        val context = (app as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext!!
        context.addEventListener { name, params -> println("event $name $params") }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Kept before any step, so "network on" brings back this same info after "network off" has
        // set it to null.
        val network = connectivity.activeNetworkInfo

        for (line in steps.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            // Words are split on whitespace, so a text with spaces must come from a file through
            // @.
            val words = line.split(Regex("\\s+"))
            when (words[0]) {
                "wait" -> runFor(words[1].toLong())
                "usb" -> shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(
                    usbDevice(words[1], words[2].toInt(), words[3].toInt()), true)
                "network" -> shadowOf(connectivity).setActiveNetworkInfo(if (words[1] == "on") network else null)
                "back" -> activity.get().onBackPressed()
                else -> call(context, words[0], words.drop(1), steps.absoluteFile.parentFile)
            }
            // Services the step asked for are running, or gone, before the next line is read.
            runServices()
        }
        activity.pause().stop().destroy()
        runServices()
    }

    private fun call(context: ReactContext, target: String, args: List<String>, dir: File) {
        // "PrinterModule.print" gives module PrinterModule and method print; a target with no dot
        // throws here.
        val (moduleName, methodName) = target.split(".", limit = 2)
        val module = context.getNativeModule(moduleName) ?: error("no native module $moduleName")
        // Only the first annotated method with that name is used; if there is none,
        // NoSuchElementException ends the run.
        val method = module.javaClass.methods.first { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
        // Words are taken by parameter index, so a Promise takes an index without using a word,
        // which is why it comes last; too few words throws IndexOutOfBoundsException.
        val values = method.parameterTypes.mapIndexed { i, type ->
            when (type) {
                Promise::class.java -> printingPromise(target)
                Int::class.javaPrimitiveType -> args[i].toInt()
                Double::class.javaPrimitiveType -> args[i].toDouble()
                // Only "true", in any case, gives true.
                Boolean::class.javaPrimitiveType -> args[i].toBoolean()
                ReadableArray::class.java -> Arguments.createArray().apply {
                    // "[a,@b.txt]" gives "a" and the text of b.txt; "[]" gives an empty array
                    // because empty items are dropped.
                    args[i].removeSurrounding("[", "]").split(",").filter { it.isNotEmpty() }.forEach { pushString(text(it, dir)) }
                }
                else -> text(args[i], dir)
            }
        }
        // An exception from the method comes out wrapped in InvocationTargetException and ends the
        // run.
        method.invoke(module, *values.toTypedArray())
    }

    private fun text(arg: String, dir: File) = if (arg.startsWith("@")) dir.resolve(arg.substring(1)).readText() else arg

    private fun printingPromise(target: String) = object : Promise {
        override fun resolve(value: Any?) = println("$target resolved $value")
        override fun reject(code: String?, message: String?) = println("$target rejected $code: $message")
        override fun reject(code: String?, throwable: Throwable?) = println("$target rejected $code: $throwable")
    }

    /**
     * Real time passes so the app's threads can work, while the main looper moves on by the same
     * 20 ms each round: wait 1000 gives about 50 rounds, and each round also runs services.
     */
    private fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            runServices()
        }
    }

    /** Starts (create, then start command) and stops the services that the app asked Android for. */
    private fun runServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            // Only explicit intents can be handled; one without a component stops the run.
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        // Stops are drained after starts, so a service started and stopped in one round is
        // created, started, then destroyed.
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
    }
}

/** A USB device as Android reports it once plugged in. */
fun usbDevice(name: String, vendorId: Int, productId: Int): UsbDevice =
    UsbDevice.Builder(name, vendorId, productId, UsbConstants.USB_CLASS_PRINTER, 0, 0, null, null, "1.0",
        arrayOf(), null, false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = ""
        })
