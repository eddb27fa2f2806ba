package pro.dorvelio.app

import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.dorvelio.app.data.api.ReceiptDto
import pro.dorvelio.app.data.api.ReceiptItemDto
import pro.dorvelio.app.ui.screens.ElectronicPaperReceiptCard

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class ReceiptScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(effectContext = StandardTestDispatcher())

    @Test
    fun sampleReceiptOpensFromHomeAndBackReturns() {
        rule.onNodeWithText("Образец чека").performClick()
        rule.onNodeWithText("ООО \"СУПЕРМАРКЕТ ПРОВЕРКА ЧЕКА\"").assertExists()
        rule.onNodeWithText("ИНН: 7701234567").assertExists()
        rule.onNodeWithText("Номер ФН:").assertExists()
        rule.onNodeWithText("9999078900012345").assertExists()
        rule.onNodeWithText("2. Хлеб Бородинский 400г").assertExists()
        rule.onNodeWithText("  1 x 60.00 ₽").assertExists()
        rule.onNodeWithText("ИТОГО К ОПЛАТЕ:").assertExists()
        rule.onNodeWithText("450.00 ₽").assertExists()
        rule.onNodeWithText("375.00 ₽").assertExists()
        rule.onNodeWithContentDescription("QR-код чека").assertExists()
        val list = rule.onNode(hasScrollAction())
        list.performScrollToIndex(1)
        rule.waitUntilAtLeastOneExists(hasText("PDF"))
        list.performScrollToIndex(2)
        rule.waitUntilAtLeastOneExists(hasText("\"message\": \"Образец кассового чека\"", substring = true))

        rule.onNodeWithContentDescription("Назад").performClick()
        rule.onNodeWithText("Образец чека").performClick()
        rule.onNodeWithText("КАССОВЫЙ ЧЕК").assertExists()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Образец чека").assertExists()
        rule.onNodeWithText("КАССОВЫЙ ЧЕК").assertDoesNotExist()
    }

    @Test
    fun cardHidesWhatTheReceiptLacksAndShowsVat() {
        val receipt = ReceiptDto(
            fn = "1", prepaidTotal = "0.00", creditTotal = "0", provisionTotal = "12.5",
            vatTotal = "7.00", items = listOf(ReceiptItemDto(sum = "7.00"))
        )
        rule.activity.setContent { ElectronicPaperReceiptCard(receipt, "") }
        rule.waitUntilAtLeastOneExists(hasText("Продавец не указан"))
        rule.onNodeWithText("1. Товар / Услуга").assertExists()
        rule.onNodeWithText("  1 x — ₽").assertExists()
        rule.onNodeWithText("Встречным предоставлением:").assertExists()
        rule.onNodeWithText("12.50 ₽").assertExists()
        rule.onNodeWithText("СУММА НДС: 7.00").assertExists()
        listOf("ИНН:", "Адрес:", "Номер ФД:", "Оплата наличными:", "Предоплата (аванс):", "Постоплата (кредит):")
            .forEach { rule.onNodeWithText(it, substring = true).assertDoesNotExist() }
        rule.onNodeWithContentDescription("QR-код чека").assertDoesNotExist()
    }
}
