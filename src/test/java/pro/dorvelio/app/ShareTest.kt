package pro.dorvelio.app

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import pro.dorvelio.app.data.api.ReceiptDto
import pro.dorvelio.app.data.api.ReceiptItemDto
import pro.dorvelio.app.data.repo.SampleReceiptProvider
import pro.dorvelio.app.ui.screens.ReceiptScreen

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class ShareTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(effectContext = StandardTestDispatcher())

    /** FileProvider caches its paths in a static map, which outlives each test's own cacheDir. */
    @Before
    fun forgetProviderPaths() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    private val sample = SampleReceiptProvider.SAMPLE_RECEIPT
    private val sixItems = ReceiptDto(
        id = "inn|2026|6.00", seller = "ИП \"Сидоров\"", fn = "9999", fd = "1", fp = "2",
        items = List(6) { ReceiptItemDto(name = "Товар $it", sum = "1.00") }
    )

    private fun press(button: String) {
        rule.onNode(hasScrollAction()).performScrollToIndex(1)
        rule.waitUntilAtLeastOneExists(hasText(button))
        rule.onNodeWithText(button).performClick()
    }

    /** The shared intent of the chooser just started, its stream checked to be the app's FileProvider's. */
    private fun shared(type: String): Pair<Intent, File> {
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(type, send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("pro.dorvelio.app.fileprovider", uri.authority)
        assertNull(ShadowToast.getTextOfLatestToast())
        return send to File(rule.activity.cacheDir, uri.lastPathSegment!!)
    }

    private fun openSixItems() {
        rule.activity.setContent { ReceiptScreen(sixItems) {} }
        rule.waitUntilAtLeastOneExists(hasText("Товар 5", substring = true))
    }

    @Test
    fun pdfIsSharedFromButtonAndMenu() {
        rule.onNodeWithText("Образец чека").performClick()
        press("PDF")
        val (_, file) = shared("application/pdf")
        assertEquals("receipt_sample_receipt_specimen_001.pdf", file.name)
        val pdf = file.readText()
        assertTrue(pdf.startsWith("%PDF-"))
        assertTrue(pdf.contains("/MediaBox [0 0 595 842]"))

        openSixItems()
        rule.onNodeWithContentDescription("Экспорт").performClick()
        rule.onNodeWithText("Поделиться PDF").performClick()
        val (_, longer) = shared("application/pdf")
        assertEquals("receipt_inn_2026_6.00.pdf", longer.name)
        assertTrue(longer.readText().contains("/MediaBox [0 0 595 890]"))
    }

    @Test
    fun jsonIsSharedAsFileAndText() {
        rule.onNodeWithText("Образец чека").performClick()
        press("JSON")
        val (send, file) = shared("application/json")
        assertEquals(sample.rawJson, send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(sample.rawJson, file.readText())

        openSixItems()
        press("JSON")
        val (fallback, _) = shared("application/json")
        val text = fallback.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("\"seller\": \"ИП \\\"Сидоров\\\"\","))
        assertTrue(text, text.contains("\"fn\": \"9999\","))
    }
}
