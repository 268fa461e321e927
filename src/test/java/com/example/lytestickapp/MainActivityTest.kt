package com.example.lytestickapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsTheScreen() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("App Logo").assertIsDisplayed()
        compose.onNodeWithText("Not Connected").assertIsDisplayed()
        compose.onNodeWithText("Waiting for device...").assertIsDisplayed()
        for (label in listOf("Red", "Green", "Blue", "White")) compose.onNodeWithText("$label: 0").assertIsDisplayed()
        for (label in listOf("Red", "Green", "Blue")) compose.onNodeWithText(label).assertIsDisplayed()
    }
}
