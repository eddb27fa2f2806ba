package pro.dorvelio.app.data.repo

import pro.dorvelio.app.data.api.ReceiptDto
import pro.dorvelio.app.data.api.ReceiptItemDto

/**
 * Образец чека с фиксированными данными.
 */
object SampleReceiptProvider {

    /**
     * The fields agree with each other. Item totals 90 + 60 + 150 + 150 = 450.00 equal
     * totalAmount. In sourceQr, s, fn, i and fp match the sum and fiscal fields. Running QrParser
     * on sourceQr drops the trailing seconds and gives the same date and minute as dateTime.
     */
    val SAMPLE_RECEIPT: ReceiptDto = ReceiptDto(
        operationId = "sample_receipt_specimen_001",
        organizationName = "ООО \"СУПЕРМАРКЕТ ПРОВЕРКА ЧЕКА\"",
        inn = "7701234567",
        dateTime = "2026-08-09 14:30",
        totalAmount = "450.00",
        retailAddress = "г. Москва, ул. Тверская, д. 12",
        fiscalDriveNumber = "9999078900012345",
        fiscalDocumentNumber = "12345",
        fiscalSign = "9876543210",
        kktRegId = "0001234567089012",
        shiftNumber = "142",
        requestNumber = "88",
        taxationType = "ОСН",
        operationType = "Приход",
        cashierName = "Кассир Иванов И.И.",
        customerName = "Петров П.П.",
        customerInn = "771234567890",
        machineNum = "Касса №1",
        cash = "75.00",
        bsoCheck = "0.00",
        ecash = "450.00",
        kktId = "770198765432",
        taxPrint = "www.nalog.gov.ru",
        items = listOf(
            ReceiptItemDto(
                name = "Молоко пастеризованное 3.2% 1л",
                quantity = "1", unitPrice = "90.00", totalPrice = "90.00",
                vatRate = "20%", paymentMethod = 32
            ),
            ReceiptItemDto(
                name = "Хлеб Бородинский 400г",
                quantity = "1", unitPrice = "60.00", totalPrice = "60.00",
                vatRate = "10%", paymentMethod = 32
            ),
            ReceiptItemDto(
                name = "Яблоки Семеренко 1кг",
                quantity = "1", unitPrice = "150.00", totalPrice = "150.00",
                vatRate = "20%", paymentMethod = 32
            ),
            ReceiptItemDto(
                name = "Сыр Российский 50% 200г",
                quantity = "1", unitPrice = "150.00", totalPrice = "150.00",
                vatRate = "20%", paymentMethod = 32
            )
        ),
        rawResponse = """{"ok":true,"message":"Образец кассового чека","receipt":{"seller":"ООО \"СУПЕРМАРКЕТ ПРОВЕРКА ЧЕКА\"","inn":"7701234567","total":"450.00"}}""",
        sourceQr = "t=20260809T143000&s=450.00&fn=9999078900012345&i=12345&fp=9876543210&n=1"
    )
}
