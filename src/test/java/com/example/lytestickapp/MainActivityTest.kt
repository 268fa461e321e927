/*
 * Drives MainActivity under Robolectric against a LedStick plugged into the shadowed UsbManager,
 * and checks both the Compose screen and what reaches the stick. Each test plugs the stick in
 * before or after launch() and acts on the screen or the lifecycle. It then reads the app's colour
 * commands back with waitForColour, or pushes packets with sendIrMessage and sendRaw. Some tests
 * also open their own UsbCommunicator on the same stick to check packet hand-over, listening
 * again, and sends without a device.
 */
package com.example.lytestickapp

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.lytestickapp.stubs.LedStick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * An empty rule, because ActivityScenario launches the activity; the rule then finds the
     * Compose content that activity sets.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit makes a new test object for each test, so each test gets its own stick, and the
     * stick's constructor clears the connections and permission requests that the USB shadow kept
     * from earlier tests.
     */
    private val stick = LedStick()
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    @After
    fun close() = scenarios.forEach { it.close() }

    private fun shows(text: String) = compose.onNodeWithText(text).assertIsDisplayed()

    /**
     * Polls for up to 5000 ms until some node carries exactly this text, and fails with a timeout
     * otherwise; unlike shows, it does not check that the node is displayed.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * From RESUMED, moving to STARTED runs onPause and going back runs onResume, so the activity's
     * resume path runs again without onStop.
     */
    private fun ActivityScenario<MainActivity>.pauseAndResume() {
        moveToState(Lifecycle.State.STARTED)
        moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * onActivity runs the block on the main thread before it returns, so status holds the
     * activity's value when it is read.
     */
    private fun ActivityScenario<MainActivity>.status(): String {
        var status = ""
        onActivity { status = it.connectionStatus }
        return status
    }

    /** Starts the communicator listening, and returns the list of what it hands on. */
    private fun UsbCommunicator.received() = mutableListOf<String>().also { list -> startListening { list += it } }

    @Test
    fun startShowsTheScreen() {
        launch()
        compose.onNodeWithContentDescription("App Logo").assertIsDisplayed()
        shows("Not Connected")
        shows("Waiting for device...")
        // All four channels start at 0; White has a label but no quick button, so the button loop
        // covers only three colours.
        for (label in listOf("Red", "Green", "Blue", "White")) shows("$label: 0")
        for (label in listOf("Red", "Green", "Blue")) shows(label)
    }

    @Test
    fun permittedStickConnectsAtStart() {
        stick.plugIn()
        launch()
        shows("Connected")
        shows("Device connected.")
        // onCreate and onResume both connect; the first connection is closed before the second opens.
        assertEquals(listOf(stick.usb.opened), stick.usb.openConnections)
    }

    @Test
    fun stickPluggedInWhileRunningConnectsOnResume() {
        val app = launch()
        stick.plugIn()
        app.pauseAndResume()
        shows("Connected")
        // Checks the manifest: exactly one activity in the app answers USB_DEVICE_ATTACHED, and it
        // is MainActivity with device_filter as its meta-data; single() fails on none or several.
        val attached = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(
            Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage("com.example.lytestickapp"),
            PackageManager.GET_META_DATA
        ).single().activityInfo
        assertEquals(MainActivity::class.java.name, attached.name)
        assertEquals(R.xml.device_filter, attached.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED))
    }

    @Test
    fun stickWithoutPermissionIsAskedForItAndConnectsOnceAllowed() {
        stick.plugIn(permitted = false)
        val app = launch()
        // The request recorded by LedStickUsbManager.requestPermission; last() fails if the app
        // never asked.
        val (device, pendingIntent) = stick.usb.permissionRequests.last()
        assertEquals(stick.device, device)
        assertEquals("com.example.USB_PERMISSION", shadowOf(pendingIntent).savedIntent.action)
        shows("Not Connected")
        // Granting sends no broadcast, so the activity connects only when its resume path runs
        // again.
        stick.usb.allowPermission()
        app.pauseAndResume()
        shows("Connected")
    }

    @Test
    fun slidersSendTheirRoundedValues() {
        stick.plugIn()
        launch()
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // 127.6 rounds to 128, which is 0x80, so the command is 80,00,00,00 while the other
        // channels are still at 0.
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(127.6f) }
        shows("Red: 128")
        assertEquals("80,00,00,00", stick.waitForColour("80,00,00,00"))
        // 10 is 0x0A in the White field, and Red keeps the 128 set by the first slider.
        sliders[3].performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        shows("White: 10")
        assertEquals("80,00,00,0A", stick.waitForColour("80,00,00,0A"))
    }

    @Test
    fun quickColourButtonsSendTheirColourAndSetTheSliders() {
        stick.plugIn()
        launch()
        compose.onNodeWithText("Green").performClick()
        assertEquals("00,FF,00,00", stick.waitForColour("00,FF,00,00"))
        // Blue sets every channel, so the Green slider goes back to 0 rather than keeping 255.
        compose.onNodeWithText("Blue").performClick()
        assertEquals("00,00,FF,00", stick.waitForColour("00,00,FF,00"))
        shows("Green: 0")
        shows("Blue: 255")
    }

    @Test
    fun irMessagesAreShownAndOthersSkipped() {
        stick.plugIn()
        launch()
        stick.sendIrMessage("power")
        waitFor("Device Connected. New Message: power")
        stick.sendIrMessage("volume up")
        waitFor("Device Connected. New Message: volume up")
        // Each read is posted before the next is queued, so after the third write the first two
        // (a blank IrMsg, then text that is not JSON) have reached the main looper.
        stick.sendIrMessage(" ")
        stick.sendRaw("not json")
        stick.sendRaw("not json")
        // Neither a blank IrMsg nor text that is not JSON changes the shown message or raises a
        // toast.
        compose.waitForIdle()
        shows("Device Connected. New Message: volume up")
        assertEquals(0, ShadowToast.shownToastCount())
        // Valid JSON without IrMsg shows the message as empty and toasts the parser error.
        stick.sendRaw("{\"Other\": 1}")
        waitFor("Device Connected. New Message: empty")
        assertEquals("exception in parser", ShadowToast.getTextOfLatestToast())

        // Each packet is handed on as the stick sent it, without the rest of the read buffer.
        val received = UsbCommunicator(stick.usbManager, stick.device).apply { initializeConnection() }.received()
        stick.sendIrMessage("volume up")
        stick.sendIrMessage("on")
        // The communicator's packets arrive through the main looper, so the condition idles the
        // looper on every poll.
        compose.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); received.size == 2 }
        assertEquals(listOf("{\"IrMsg\":\"volume up\"}", "{\"IrMsg\":\"on\"}"), received)
    }

    @Test
    fun detachingTheStickDisconnects() {
        stick.plugIn()
        launch()
        stick.unplug()
        waitFor("USB device disconnected")
        shows("Not Connected")
    }

    @Test
    fun leavingTheForegroundDisconnectsAndComingBackReconnects() {
        stick.plugIn()
        val app = launch()
        // CREATED runs onPause and onStop, which must drop the connection; RESUMED then reconnects
        // without a new plug-in.
        app.moveToState(Lifecycle.State.CREATED)
        assertEquals("Not Connected", app.status())
        app.moveToState(Lifecycle.State.RESUMED)
        assertEquals("Connected", app.status())
        compose.onNodeWithText("Red").performClick()
        assertEquals("FF,00,00,00", stick.waitForColour("FF,00,00,00"))

        // A communicator that stopped listening listens again once it is connected again.
        val communicator = UsbCommunicator(stick.usbManager, stick.device)
        // The second pass proves that, after stopListening, the same object can connect and listen
        // again.
        for (message in listOf("on", "off")) {
            communicator.initializeConnection()
            val received = communicator.received()
            stick.sendIrMessage(message)
            compose.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); received.isNotEmpty() }
            communicator.stopListening()
        }
    }

    @Test
    fun colourWithoutStickReportsNotConnectedAtMostOnceIn2s() {
        val app = launch()
        compose.onNodeWithText("Red").performClick()
        shows("Not Connected")
        app.onActivity { assertFalse(it.isFinishing) }

        // With a null device, the two sends follow each other at once and only one error is
        // expected, as the 2 s limit in the test name requires.
        val communicator = UsbCommunicator(stick.usbManager, null)
        val results = mutableListOf<String>()
        communicator.sendData("{}") { results += it }
        communicator.sendData("{}") { results += it }
        // Idling the main looper lets callbacks posted there run before the list is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Error: Not Connected"), results)
    }
}
