/*
 * Builds the single screen that drives a USB-attached light: sliders and preset buttons send RGBW
 * colour commands as JSON, and incoming JSON messages are shown in a status box. MainActivity owns
 * the USB objects and three Compose state fields; restartUsbConnection picks the first listed
 * device and creates a fresh UsbCommunicator. When permission exists, it starts listening and
 * moves the state to "Connected"; otherwise it asks for permission. Lifecycle callbacks stop the
 * communicator, and a detach broadcast resets the state. The composables read that state and call
 * sendColorUpdate or sendFixedColorData, and a "Destroy" reply to either send closes the activity.
 */
package com.example.lytestickapp

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.lytestickapp.ui.theme.LytestickAppTheme
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Action string of the broadcast PendingIntent that UsbManager fires with the user's
         * answer to the permission request.
         */
        private const val ACTION_USB_PERMISSION = "com.example.USB_PERMISSION"
    }

    private lateinit var usbManager: UsbManager
    /**
     * Assigned for the first time by restartUsbConnection inside onCreate, before onPause, onStop
     * or any send can read it; every restart replaces it with a new instance.
     */
    private lateinit var communicator: UsbCommunicator
    /**
     * Holds whichever device the device list yields first, or null when nothing is plugged in.
     */
    private var device: UsbDevice? = null

    // State variables to track connection status and color
    var connectionStatus by mutableStateOf("Not Connected")
        private set
    /**
     * Starts grey and turns green only once listening has begun; it colours the status text and
     * the message box border.
     */
    private var connectionColor by mutableStateOf(Color(0xFFCCCCCC))

    // State variable to track USB message
    var usbMessage by mutableStateOf("Waiting for device...")
        private set

    // BroadcastReceiver to detect USB device disconnection
    private val usbReceiver = object : BroadcastReceiver() {
        // Attach broadcasts also reach this receiver, but only the detach action changes anything:
        // the three state fields return to their disconnected values and the current communicator
        // stops listening.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    usbMessage = "USB device disconnected"
                    connectionStatus = "Not Connected"
                    connectionColor = Color(0xFFCCCCCC)
                    communicator.stopListening()
                }
            }
        }
    }

    /**
     * Accepts a JSON object or a JSON array, trying the object form first; for example "[1,2]"
     * fails as an object, passes as an array and returns true, while "abc" fails both and returns
     * false.
     */
    private fun isJsonValid(data: String): Boolean {
        return try {
            // Try to parse data into JSONObject or JSONArray
            JSONObject(data)
            true // If it succeeds, data is a valid JSON object
        } catch (exception: Exception) {
            try {
                JSONArray(data)
                true // If it succeeds, data is a valid JSON array
            } catch (exception: Exception) {
                false // Neither JSONObject nor JSONArray; data is not valid JSON
            }
        }
    }

    /**
     * Valid JSON that is an array, or an object without a string-readable "IrMsg" field, lands in
     * the catch block, and the returned "empty" is still non-blank, so the screen would show "New
     * Message: empty".
     */
    private fun parseJson(data: String): String {
        try {
            // Parses the IrMsg field
            return JSONObject(data).getString("IrMsg")
        } catch (e: Exception) {
            // Show a toast and return a placeholder on parsing error
            showToast("exception in parser")
            return "empty"
        }
    }

    /**
     * onCreate and onResume both call this, so a fresh launch runs it twice and the second call
     * stops the communicator built by the first.
     */
    private fun restartUsbConnection() {
        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        // Only the first device is used when several are attached; with none, device stays null
        // and the let block below is skipped, leaving the state unchanged.
        device = usbManager.getDeviceList().values.firstOrNull()
        // The communicator is built even when device is null, so the later unconditional calls in
        // onPause, onStop and the detach receiver always find it initialized.
        // The previous communicator releases its connection before it is replaced.
        if (::communicator.isInitialized) communicator.stopListening()
        communicator = UsbCommunicator(usbManager, device)

        device?.let {
            if (usbManager.hasPermission(it)) {
                communicator.initializeConnection()
                // The callback runs once per received string; a message updates usbMessage only if
                // the communicator still reports listening and the data parses as JSON.
                communicator.startListening { data ->

                    if (communicator.isListening()) {
                        if (isJsonValid(data)) {
                            val message = parseJson(data)
                            if (message.isNotBlank()) {
                                usbMessage = "Device Connected. New Message: $message"
                            }
                        }
                    }
                }
                // Check if listening has started and update the status
                if (communicator.isListening()) {
                    // These writes to Compose state make LytestickUI recompose with the connected
                    // text and green colour.
                    connectionStatus = "Connected"
                    usbMessage = "Device connected."
                    connectionColor = Color.Green
                }
            } else {
                // No connection is made here; a later call of restartUsbConnection, such as from
                // onResume, finds hasPermission true and connects.
                requestUsbPermission(it)
            }
        }
    }

    private fun requestUsbPermission(device: UsbDevice) {
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; request code 0
        // means repeated requests reuse the same PendingIntent.
        val permissionIntent = PendingIntent.getBroadcast(
            this, 0, Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE
        )
        usbManager.requestPermission(device, permissionIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The UI reads the activity's state properties, so their later changes from the receiver
        // or the communicator callback recompose the screen.
        setContent {
            LytestickAppTheme {
                LytestickUI(usbMessage, connectionStatus, connectionColor)
            }
        }
        // Register the USB attached/detached receiver
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // Paired with unregisterReceiver in onDestroy; the receiver lives for the whole activity,
        // not only while it is resumed.
        registerReceiver(usbReceiver, filter)

        // Initialize USB manager and check for connected device
        restartUsbConnection()
    }

    /**
     * Any failure while reconnecting is shown as a toast instead of crashing the activity.
     */
    override fun onResume() {
        super.onResume()
        try {
            restartUsbConnection()
        } catch (e: Exception) {
            showToast("error: $e")
        }
    }

    /**
     * The status text stays "Connected" between onPause and onStop; only listening is stopped
     * here.
     */
    override fun onPause() {
        super.onPause()
        try {
            communicator.stopListening()
        } catch (e: Exception) {
            e.printStackTrace() // Handle exceptions in production as needed
        }
    }

    /**
     * Listening is stopped again, and the status and colour return to grey, but usbMessage keeps
     * its last text.
     */
    override fun onStop() {
        super.onStop()
        try {
            communicator.stopListening()
            connectionStatus = "Not Connected"
            connectionColor = Color(0xFFCCCCCC)
        } catch (e: Exception) {
            e.printStackTrace() // Handle exceptions in production as needed
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregister the USB receiver
        unregisterReceiver(usbReceiver)
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Slider values persist across recompositions via remember, but they live only in this
     * composable, so the activity's send methods receive them as arguments.
     */
    @Composable
    fun LytestickUI(usbMessage: String, connectionStatus: String, connectionColor: Color) {
        // State for each color component (0f to 255f for sliders)
        var red by remember { mutableFloatStateOf(0f) }
        var green by remember { mutableFloatStateOf(0f) }
        var blue by remember { mutableFloatStateOf(0f) }
        var white by remember { mutableFloatStateOf(0f) }
        // Wrapping the parameter keeps currentMessage equal to the newest usbMessage passed in on
        // each recomposition.
        val currentMessage by rememberUpdatedState(usbMessage)

        // Combine colors for display
        val color =
            Color(red = red / 255f, green = green / 255f, blue = blue / 255f)
        // The preview box mixes only red, green and blue scaled from 0..255 to 0..1, so the white
        // slider changes what is sent but not the preview.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF1C1C1E))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.lytestick_left_logo_white),
                contentDescription = "App Logo",
                modifier = Modifier
                    .padding(top = 20.dp, bottom = 10.dp, start = 0.dp, end = 0.dp)
                    .width(250.dp)
            )

            // Display the connection status
            Text(
                text = connectionStatus,
                color = connectionColor,
                style = MaterialTheme.typography.bodySmall
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Color display box
            Box(
                modifier = Modifier
                    .size(50.dp)
                    .background(color, RoundedCornerShape(16.dp))
                    .border(2.dp, Color.Gray, RoundedCornerShape(16.dp))
                    .animateContentSize() // Animation for size changes
            )
            // Each slider handler stores its own channel first, then sends all four channels, so
            // every drag step sends a full RGBW command with the new value.
            Spacer(modifier = Modifier.height(16.dp))

            // Sliders for Red, Green, Blue, and White
            ColorSlider(label = "Red", color = Color.Red, value = red, onValueChange = {
                red = it
                sendColorUpdate(red, green, blue, white)
            })
            Spacer(modifier = Modifier.height(8.dp))
            ColorSlider(label = "Green", color = Color.Green, value = green, onValueChange = {
                green = it
                sendColorUpdate(red, green, blue, white)
            })
            Spacer(modifier = Modifier.height(8.dp))
            ColorSlider(label = "Blue", color = Color.Blue, value = blue, onValueChange = {
                blue = it
                sendColorUpdate(red, green, blue, white)
            })
            Spacer(modifier = Modifier.height(8.dp))
            ColorSlider(label = "White", color = Color.White, value = white, onValueChange = {
                white = it
                sendColorUpdate(red, green, blue, white)
            })

            // Preset buttons send a fixed string and then set the four slider states so the
            // sliders match; assigning state does not invoke onValueChange, so no second command
            // is sent.
            Spacer(modifier = Modifier.height(16.dp))

            // Color buttons for quick color selection
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Red color button with shadow and gradient
                ColorButton(label = "Red", gradientColors = listOf(
                    Color(0xAAFF6B6B),
                    Color(0xFFFF0000)
                ), onClick = {
                    sendFixedColorData("FF,00,00,00")
                    red = 255f
                    green = 0f
                    blue = 0f
                    white = 0f
                })

                // Green color button with shadow and gradient
                ColorButton(label = "Green", gradientColors = listOf(
                    Color(0xAA8BC34A),
                    Color(0xFF4CAF50)
                ), onClick = {
                    sendFixedColorData("00,FF,00,00")
                    red = 0f
                    green = 255f
                    blue = 0f
                    white = 0f
                })

                // Blue color button with shadow and gradient
                ColorButton(label = "Blue", gradientColors = listOf(
                    Color(0xAA42A5F5),
                    Color(0xFF0D47A1)
                ), onClick = {
                    sendFixedColorData("00,00,FF,00")
                    red = 0f
                    green = 0f
                    blue = 255f
                    white = 0f
                })
            }

            Spacer(modifier = Modifier.height(16.dp))
            // Column to display the currentMessage
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, connectionColor, RoundedCornerShape(8.dp))
                    .clip(RoundedCornerShape(0.dp))
                    .animateContentSize(), // Animation for updating content
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Border and text share connectionColor, so the message box turns grey or green
                // together with the status line.
                Text(
                    text = currentMessage,
                    modifier = Modifier.padding(8.dp),
                    color = connectionColor,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

    @Composable
    fun ColorSlider(
        label: String, color: Color, value: Float, onValueChange: (Float) -> Unit
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The label shows the rounded value, so 127.6 appears as 128, the same number that
            // sendColorUpdate formats.
            Text(text = "$label: ${value.roundToInt()}", color = Color.Gray)
            // The 0f..255f range limits each channel to one byte before it is converted to two hex
            // digits.
            Slider(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
                valueRange = 0f..255f,
                colors = SliderDefaults.colors(
                    thumbColor = color.copy(alpha = 0.9f),
                    activeTrackColor = color.copy(alpha = 0.5f),
                    inactiveTrackColor = color.copy(alpha = 0.2f)
                )
            )
        }
    }

    @Composable
    fun ColorButton(
        label: String, gradientColors: List<Color>, onClick: () -> Unit
    ) {
        // The container is transparent so that the gradient background drawn by the modifier chain
        // shows through the button.
        Button(
            onClick = onClick, modifier = Modifier
                .padding(0.dp)
                .shadow(
                    elevation = 10.dp,
                    shape = RoundedCornerShape(16.dp),
                    ambientColor = Color.Black.copy(alpha = 0.3f),
                    spotColor = Color.Black
                )
                .clip(RoundedCornerShape(0.dp))
                .background(Brush.horizontalGradient(gradientColors))
                .size(100.dp, 40.dp), colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent
            )
        ) {
            Text(text = label)
        }
    }

    private fun sendColorUpdate(red: Float, green: Float, blue: Float, white: Float) {
        try {
            // For example, red 255, green 0, blue 200.4 and white 0 are rounded and formatted to
            // send {"setHexRGBW": "FF,00,C8,00"}.
            communicator.sendData("{\"setHexRGBW\": \"${componentToHex(red.roundToInt())},${componentToHex(green.roundToInt())},${componentToHex(blue.roundToInt())},${componentToHex(white.roundToInt())}\"}") { result ->
                if (result == "Destroy") {
                    finish()
                }
            }
        } catch (e: Exception) {
            // An uninitialised communicator or a failing send is shown as a toast rather than
            // crashing.
            showToast("Exception: $e")
        }
    }

    private fun sendFixedColorData(data: String) {
        // The caller supplies the four comma-separated hex pairs already formatted, in red, green,
        // blue, white order.
        communicator.sendData("{\"setHexRGBW\": \"${data}\"}") { result ->
            if (result == "Destroy") {
                finish()
            }
        }
    }
}

/**
 * Top-level helper that turns one 0..255 channel into two upper-case hex digits.
 */
fun componentToHex(component: Int): String {
    var hexString = "0x00" // Fallback when formatting fails
    try {
        // The %02X format zero-pads to at least two digits, so 10 gives "0A" and 255 gives "FF".
        hexString = String.format("%02X", component)
    } catch (e: Exception) {
        println(e) // Log the error for debugging
    }
    return hexString
}
