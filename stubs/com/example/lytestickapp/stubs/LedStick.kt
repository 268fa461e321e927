// Stand-in for the USB LED stick, a device that is not rebuilt here: it plugs into Robolectric's USB
// shadows so that the app's own code runs against it, in the tests and in the README's start command.
package com.example.lytestickapp.stubs

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.nio.ByteBuffer
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.shadows.ShadowUsbRequest

/**
 * The stick as UsbCommunicator opens it: interface 2 holds endpoint 0 (bulk OUT) and endpoint 1
 * (bulk IN). It keeps the colour of the last {"setHexRGBW": "RR,GG,BB,WW"} command that the app
 * wrote, and sends IR messages as {"IrMsg": "<text>"}.
 */
class LedStick {
    private val app = RuntimeEnvironment.getApplication()
    val usbManager: UsbManager = app.getSystemService(UsbManager::class.java)!!
    val usb: LedStickUsbManager = Shadow.extract(usbManager)
    val device: UsbDevice = UsbDevice.Builder(
        "/dev/bus/usb/001/002", 0x1209, 0x0001, 0, 0, 0, "Lytestick", "LED stick", "1.0",
        arrayOf(UsbConfiguration(1, "config", 0, 50).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, "control", 2, 0, 0), UsbInterface(1, 0, "data", 10, 0, 0),
                UsbInterface(2, 0, "lights", 255, 0, 0).apply {
                    setEndpoints(arrayOf(
                        UsbEndpoint(UsbConstants.USB_DIR_OUT or 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                        UsbEndpoint(UsbConstants.USB_DIR_IN or 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
                    ))
                }))
        }), "0001", false, false, false, false, false
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String) = "0001"
    })

    init {
        LedStickUsbManager.forget()
    }

    /** The last colour the app set, as "RR,GG,BB,WW", or null before any. */
    var colour: String? = null
        private set

    fun plugIn(permitted: Boolean = true) = usb.addOrUpdateUsbDevice(device, permitted)

    fun unplug() {
        usb.removeUsbDevice(device)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** Reads the commands that the app has written to the live connection since the last read. */
    fun readColour(): String? {
        val stream = shadowOf(usb.opened ?: return colour).outgoingDataStream
        val commands = JSONTokener(String(ByteArray(stream.available()).also { stream.read(it) }))
        while (commands.more()) {
            (commands.nextValue() as JSONObject).optString("setHexRGBW").ifEmpty { null }?.let { colour = it }
        }
        return colour
    }

    /** Reads the app's commands until the colour is [expected], for 5 s at the most. */
    fun waitForColour(expected: String): String? {
        val end = System.currentTimeMillis() + 5000
        while (readColour() != expected && System.currentTimeMillis() < end) Thread.sleep(10)
        return colour
    }

    fun sendIrMessage(text: String) = sendRaw(JSONObject().put("IrMsg", text).toString())

    /** Sends text to the app as one packet, once its listener has queued a read, waiting 5 s at the most. */
    fun sendRaw(text: String) = check(Shadow.extract<LedStickConnection>(usb.opened ?: error("The app has not opened the stick"))
        .packets.offer(text.toByteArray(), 5, TimeUnit.SECONDS)) { "The app is not reading from the stick" }
}

/** The stick's end of a connection that the app opened: the packets it sends, and whether the app closed it. */
@Implements(UsbDeviceConnection::class)
class LedStickConnection : ShadowUsbDeviceConnection() {
    val packets = SynchronousQueue<ByteArray>()
    var closed = false
        private set

    /**
     * Only marks the connection as closed, whereas Android's close releases the connection to the
     * device.
     */
    @Implementation
    protected fun close() {
        closed = true
    }
}

/** Robolectric's read fills the whole length asked for; a read from the stick ends with its packet, as on USB. */
@Implements(UsbRequest::class)
class LedStickUsbRequest : ShadowUsbRequest() {
    private lateinit var connection: LedStickConnection

    @Implementation
    override fun initialize(connection: UsbDeviceConnection, endpoint: UsbEndpoint) =
        super.initialize(connection, endpoint).also { this.connection = Shadow.extract(connection) }

    @Implementation
    override fun queue(buffer: ByteBuffer, length: Int): Boolean {
        // Blocks until the stick sends a packet and ignores length; on Android, queue returns at
        // once and the read finishes later through requestWait.
        buffer.put(connection.packets.take())
        return true
    }
}

/**
 * Robolectric's UsbManager shadow, plus what the app's side of the stick needs: the connections it
 * opened (the app opens the device again on every resume, and the last one is live), and the system's
 * permission dialog, which records each request so that the caller can allow it.
 */
@Implements(UsbManager::class)
class LedStickUsbManager : ShadowUsbManager() {
    val opened get() = connections.lastOrNull()
    val openConnections get() = connections.filterNot { Shadow.extract<LedStickConnection>(it).closed }
    val permissionRequests get() = requests.toList()

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { connections += it }

    /**
     * Only records the request; Android shows a dialog and sends pendingIntent with the answer,
     * while here nothing is granted or sent until allowPermission is called.
     */
    @Implementation
    protected fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        requests += device to pendingIntent
    }

    /** The person taps Allow in the dialog of the last request. */
    fun allowPermission() = grantPermission(requests.last().first)

    companion object {
        private val connections = mutableListOf<UsbDeviceConnection>()
        private val requests = mutableListOf<Pair<UsbDevice, PendingIntent>>()

        /** Robolectric resets its own shadows between tests, not this one: a new stick does it. */
        fun forget() {
            connections.clear()
            requests.clear()
        }
    }
}
