package pro.dorvelio.app.data.repo

import pro.dorvelio.app.data.api.ReceiptDto
import pro.dorvelio.app.data.api.ReceiptItemDto

/**
 * Образец чека с фиксированными данными.
 */
object SampleReceiptProvider {

    /**
     * The fields agree with each other. Item totals 90 + 60 + 150 + 150 = 450.00 equal
     * total. In qrRaw, s, fn, i and fp match the sum and fiscal fields. Running QrParser
     * on qrRaw drops the trailing seconds and gives the same date and minute as datetime.
     */
    val SAMPLE_RECEIPT: ReceiptDto = ReceiptDto(
        id = "sample_receipt_specimen_001",
        seller = "ООО \"СУПЕРМАРКЕТ ПРОВЕРКА ЧЕКА\"",
        inn = "7701234567",
        datetime = "2026-08-09 14:30",
        total = "450.00",
        address = "г. Москва, ул. Тверская, д. 12",
        fn = "9999078900012345",
        fd = "12345",
        fp = "9876543210",
        kktRegId = "0001234567089012",
        shiftNumber = "142",
        requestNumber = "88",
        taxationType = "ОСН",
        operationType = "Приход",
        operator = "Кассир Иванов И.И.",
        buyer = "Петров П.П.",
        buyerInn = "771234567890",
        cashTotal = "75.00",
        ecashTotal = "375.00",
        fnsUrl = "www.nalog.gov.ru",
        items = listOf(
            ReceiptItemDto(
                name = "Молоко пастеризованное 3.2% 1л",
                quantity = "1", price = "90.00", sum = "90.00",
                vat = "20%"
            ),
            ReceiptItemDto(
                name = "Хлеб Бородинский 400г",
                quantity = "1", price = "60.00", sum = "60.00",
                vat = "10%"
            ),
            ReceiptItemDto(
                name = "Яблоки Семеренко 1кг",
                quantity = "1", price = "150.00", sum = "150.00",
                vat = "20%"
            ),
            ReceiptItemDto(
                name = "Сыр Российский 50% 200г",
                quantity = "1", price = "150.00", sum = "150.00",
                vat = "20%"
            )
        ),
        rawJson = """{"ok":true,"message":"Образец кассового чека","receipt":{"seller":"ООО \"СУПЕРМАРКЕТ ПРОВЕРКА ЧЕКА\"","inn":"7701234567","total":"450.00"}}""",
        qrRaw = "t=20260809T143000&s=450.00&fn=9999078900012345&i=12345&fp=9876543210&n=1"
    )
}
