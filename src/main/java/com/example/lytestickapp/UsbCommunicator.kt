/*
 * Opens a USB device, claims one of its interfaces and moves strings over that interface's bulk
 * endpoints. initializeConnection must run first. It fills the connection, interface and endpoint
 * fields that sendData and startListening read, and it leaves connection null if any step fails.
 * Each send runs on a new thread, while receiving runs as a loop on a HandlerThread. Both report
 * results and throttled error messages through callbacks posted to the main looper. stopListening
 * ends the loop, then releases and clears every field, so a later session must call
 * initializeConnection again.
 */
package com.example.lytestickapp

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.nio.ByteBuffer

class UsbCommunicator(private val usbManager: UsbManager, private val device: UsbDevice?) {

    private var connection: UsbDeviceConnection? = null
    private var sendInterface: UsbInterface? = null
    private var sendEndpoint: UsbEndpoint? = null
    private var receiveEndpoint: UsbEndpoint? = null // Separate receive endpoint
    private var isListening = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Passed to bulkTransfer, where 0 makes a send wait with no time limit.
     */
    private var timeout = 0
    private val forceClaim = true
    /**
     * Minimum number of milliseconds that must pass between two error messages that reportError
     * delivers.
     */
    private var errReportInterval = 2000
    private var lastErrorTime = 0L

    // Thread for background listening, started by each startListening and ended by stopListening
    private var handlerThread: HandlerThread? = null

    fun initializeConnection() {
        try {
            connection = usbManager.openDevice(device)
            if (connection == null) return

            // Interface index 2 serves both directions. Each failure below closes the connection
            // and sets it to null, so sendData then reports not connected.
            sendInterface = device?.getInterface(2)
            if (sendInterface == null) {
                connection?.close()
                connection = null
                return
            }

            sendEndpoint = sendInterface?.getEndpoint(0) // OUT endpoint
            receiveEndpoint = sendInterface?.getEndpoint(1) // IN endpoint for receiving data

            if (sendEndpoint == null || receiveEndpoint == null) {
                connection?.close()
                connection = null
                return
            }

            // A force claim of true lets the claim take the interface from a kernel driver that
            // holds it. If the claim still fails, connection is left null.
            if (connection?.claimInterface(sendInterface, forceClaim) == false) {
                connection?.close()
                connection = null
            }

        } catch (_: SecurityException) {
            connection?.close()
            connection = null

                } catch (_: IllegalArgumentException) {
            connection?.close()
            connection = null

                } catch (e: Exception) {
            connection?.close()
            connection = null
            e.printStackTrace()
        }
    }

    fun sendData(data: String, onDataSent: (String) -> Unit) {
        // trimIndent removes the common leading indentation and any blank first or last line
        // before the text is encoded as UTF-8.
        val byteArray = data.trimIndent().toByteArray()

        // Only a bulk OUT endpoint on an open connection is accepted. Otherwise the callback gets
        // a throttled error and nothing is sent.
        if (connection == null || sendEndpoint == null || sendEndpoint?.type != UsbConstants.USB_ENDPOINT_XFER_BULK || sendEndpoint?.direction != UsbConstants.USB_DIR_OUT) {
            reportError("Error: Not Connected", onDataSent)
            return
        }

        // Each call starts its own thread so the blocking bulkTransfer runs off the caller's
        // thread.
        Thread {
            try {
                val result = connection?.bulkTransfer(sendEndpoint, byteArray, byteArray.size, timeout)
                // bulkTransfer returns the number of bytes sent, or a negative value on failure.
                if (result != null && result >= 0) {
                    handler.post { onDataSent("success") } // Send success message
                } else {
                    reportError("Error sending data: result $result", onDataSent)
                }
            } catch (e: Exception) {
                reportError("Exception while sending data: ${e.message}", onDataSent)
                e.printStackTrace()
            }
        }.start()
    }

    // Function to start listening for data from the device

    fun startListening(onDataReceived: (String) -> Unit) {
        if (isListening) return // Prevent multiple listeners
        isListening = true

        val thread = HandlerThread("USBListenerThread").apply { start() }
        handlerThread = thread
        // The whole read loop runs as a single posted task, so this thread's looper runs nothing
        // else until the loop exits.
        Handler(thread.looper).post {
            // The endpoint is checked here rather than during initialization. A wrong endpoint
            // ends the session and releases the connection through stopListening.
            if (receiveEndpoint?.type != UsbConstants.USB_ENDPOINT_XFER_BULK || receiveEndpoint?.direction != UsbConstants.USB_DIR_IN) {
                reportError("Invalid endpoint or direction", onDataReceived)
                stopListening()
                return@post
            }

            try {
                // With no open connection this block is skipped and nothing is read.
                connection?.let { connectionNonNull ->
                    val request = UsbRequest()
                    val buffer = ByteArray(2048)
                    request.initialize(connectionNonNull, receiveEndpoint)

                    // stopListening clears isListening from another thread, and the loop only sees
                    // the change after the current wait returns.
                    while (isListening) {
                        // Wrapping the buffer again on each pass resets the position to 0, so the
                        // count read reflects only this transfer.
                        val received = ByteBuffer.wrap(buffer)
                        request.queue(received, buffer.size)

                        // requestWait blocks until any queued request completes. A null result or
                        // a different request ends the loop.
                        if (connection?.requestWait() == request) {
                            // The finished request leaves the position at the byte count read.
                            val receivedData = String(buffer, 0, received.position())

                            // Ensure reports are sent on the main thread
                            handler.post {
                                onDataReceived(receivedData)
                            }
                        } else {
                            break
                        }
                    }
                    request.close()
                }
            } catch (e: Exception) {
                reportError("Exception: ${e.message}", onDataReceived)
            }
        }

    }

    private fun reportError(message: String, callback: (String) -> Unit) {
        val currentTime = System.currentTimeMillis()
        // Messages that arrive within errReportInterval of the last delivered one are dropped. For
        // example, if the last was at 1000 ms, one at 2500 is dropped (1500 ≤ 2000) and one at
        // 3001 is posted. The first error passes because lastErrorTime starts at 0.
        if (currentTime - lastErrorTime > errReportInterval) {
            lastErrorTime = currentTime
            Handler(Looper.getMainLooper()).post {
                callback(message)
            }
        }
    }

    fun stopListening() {
        // A connection that was opened but never listened to is released too.
        if (!isListening && connection == null) return
        // Clearing the flag lets the read loop exit once its current wait returns.
        isListening = false

        // This ends the listener looper; a later startListening starts a new one.
        handlerThread?.quitSafely()

        // The interface is released before the connection closes. The fields are then cleared, so
        // sendData reports not connected until initializeConnection runs again.
        connection?.let { conn ->
            sendInterface?.let { conn.releaseInterface(it) }
            conn.close()
        }

        connection?.close()
        connection = null
        sendInterface = null
        sendEndpoint = null
        receiveEndpoint = null
    }

    fun isListening(): Boolean {
        return isListening
    }
}
