/*
 * Starts MainActivity under Robolectric on a fixed 400 by 820 dp screen, waits up to ten seconds
 * for the chat screen's Back button, and saves a screenshot.
 */
package com.pelritec.rensavik

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** MainActivity initializes the SDK, signs in and shows the chat screen. Also the README's start example. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp-xhdpi")
class StartTest {
    /**
     * Order 0 runs the static resets and providers before the compose rule at order 1 launches the
     * activity, which needs them at startup.
     */
    @get:Rule(order = 0) val providers = ProvidersRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsChatScreen() {
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Back").assertIsDisplayed()
        rule.screenshot("start")
    }
}
