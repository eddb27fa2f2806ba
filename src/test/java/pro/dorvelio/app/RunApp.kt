package pro.dorvelio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the app's start here (tools/start.sh). Starts MainActivity under Robolectric; given
 * -Dapp.qr, types that QR string and presses «Проверить» (or «По реквизитам» with
 * -Dapp.check=requisites); prints the texts on the screen and saves it as target/run-app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@OptIn(ExperimentalTestApi::class)
class RunApp {
    /** Effects on a test dispatcher, as the main thread's on a device: the app's coroutines resume on the test thread. */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(effectContext = StandardTestDispatcher())

    @Test
    fun run() {
        val qr = System.getProperty("app.qr").orEmpty()
        if (qr.isNotBlank()) {
            val button = if (System.getProperty("app.check") == "requisites") "По реквизитам" else "Проверить"
            rule.onNode(hasSetTextAction()).performTextInput(qr)
            rule.onNodeWithText(button).performClick()
            rule.waitUntil(30_000) {
                rule.onAllNodesWithText("КАССОВЫЙ ЧЕК").fetchSemanticsNodes().isNotEmpty() ||
                    rule.onAllNodes(hasText(button) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
            }
            rule.waitForIdle()
        }
        rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .forEach { node -> node.config.getOrNull(SemanticsProperties.Text)?.let { println(it.joinToString(" ")) } }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val file = File(System.getProperty("app.out", "target"), "run-app.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("RunApp: screen saved to $file")
    }
}
