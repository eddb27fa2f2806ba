package pro.dorvelio.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.net.InetAddress
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.dorvelio.app.data.api.ApiClient

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class CheckTest {
    private val server = MockWebServer()

    @get:Rule(order = 0)
    val api = object : ExternalResource() {
        override fun before() {
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            System.setProperty(ApiClient.BASE_URL_PROPERTY, server.url("/").toString())
        }

        override fun after() {
            System.clearProperty(ApiClient.BASE_URL_PROPERTY)
            server.shutdown()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>(effectContext = StandardTestDispatcher())

    private val qr = "t=20260809T1430&s=450.50&fn=9999078900012345&i=12&fp=345&n=1"

    private fun answer(seller: String, total: Int) = server.enqueue(MockResponse().setBody(
        """{"ok":true,"ticket":{"document":{"receipt":{"user":"$seller","userInn":"7700000001",
        "dateTime":"2026-08-09T14:30:00","totalSum":$total,"fiscalDriveNumber":"9999078900012345",
        "fiscalDocumentNumber":12,"fiscalSign":345,"nds20":5000,"items":[{"name":"Молоко","quantity":1,"price":45050,"sum":45050,"nds":1}]}}}}"""))

    private fun check(button: String, text: String = qr) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText(button).performClick()
    }

    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 10_000)

    @Test
    fun checkByQrShowsTheReceiptAndAddsItToHistory() {
        answer("ООО Первый", 45050)
        check("Проверить")
        waitFor("КАССОВЫЙ ЧЕК")
        rule.onNodeWithText("ООО Первый").assertExists()
        rule.onNodeWithText("1. Молоко").assertExists()
        rule.onNodeWithText("НДС 20%: 50.00").assertExists()
        val request = server.takeRequest()
        assertEquals("/wp-json/dorvelio/v1/check-qr", request.path)
        assertEquals(qr, JSONObject(request.body.readUtf8()).getString("qr"))

        rule.onNodeWithContentDescription("Назад").performClick()
        answer("ООО Второй", 45060)
        rule.onNodeWithText("Проверить").performClick()
        waitFor("КАССОВЫЙ ЧЕК")
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.waitUntilNodeCount(hasContentDescription("Удалить"), 2, 10_000)
        val rows = rule.onAllNodesWithText("ООО", substring = true).fetchSemanticsNodes()
        assertEquals(listOf("ООО Второй", "ООО Первый"), rows.map { it.config[SemanticsProperties.Text].first().text })
    }

    @Test
    fun checkByRequisitesSendsTheRequestAndRefusesAnUnreadableString() {
        check("По реквизитам", "не QR")
        waitFor("Не удалось прочитать реквизиты из строки QR-кода")
        assertEquals(0, server.requestCount)

        answer("ООО Ручной", 45050)
        rule.onNode(hasSetTextAction()).performTextReplacement(qr)
        rule.onNodeWithText("По реквизитам").performClick()
        waitFor("ООО Ручной")
        val request = server.takeRequest()
        assertEquals("/wp-json/dorvelio/v1/check", request.path)
        val body = JSONObject(request.body.readUtf8())
        assertEquals("9999078900012345|12|345|450.50|2026-08-09|14:30|1",
            listOf("fiscalDriveNumber", "fiscalDocumentNumber", "fiscalSign", "sum", "date", "time", "operationType")
                .joinToString("|") { body.get(it).toString() })
    }

    @Test
    fun okFalseAnswerShowsItsMessage() {
        server.enqueue(MockResponse().setBody("""{"ok":false,"message":"Чек не найден в базе"}"""))
        check("Проверить")
        waitFor("Чек не найден в базе")
        rule.onNodeWithText("КАССОВЫЙ ЧЕК").assertDoesNotExist()
    }

    @Test
    fun historyOpensASavedReceiptAndDeletesIt() {
        answer("ООО Сохранённый", 45050)
        check("Проверить")
        waitFor("КАССОВЫЙ ЧЕК")
        rule.onNodeWithContentDescription("Назад").performClick()
        waitFor("ООО Сохранённый")
        rule.onNodeWithText("ООО Сохранённый").performClick()
        waitFor("КАССОВЫЙ ЧЕК")
        rule.onNodeWithText("НДС 20%: 50.00").assertExists()
        rule.onNodeWithContentDescription("Назад").performClick()
        waitFor("ООО Сохранённый")
        rule.onNodeWithContentDescription("Удалить").performClick()
        rule.waitUntilDoesNotExist(hasText("ООО Сохранённый"), 10_000)
    }
}
