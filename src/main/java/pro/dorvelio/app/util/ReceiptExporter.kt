/*
 * Turns a ReceiptDto into a shareable file in the app cache directory and hands it to the system
 * share chooser through a FileProvider content URI. shareJson writes either the receipt's stored
 * raw JSON or a small hand-built object. sharePdf sizes one page with calculatePdfHeight, draws it
 * with renderReceiptToCanvas, writes it, and then shares it. Rendering takes the requisite rows
 * from requisiteRows and the QR image from generateQrBitmap. Both share methods catch any
 * exception and show a short Toast instead of propagating it.
 */
package pro.dorvelio.app.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.io.FileOutputStream
import pro.dorvelio.app.data.api.ReceiptDto
import pro.dorvelio.app.data.api.ReceiptParser

/**
 * Holds no state. Every method gets the Context and receipt it needs as parameters.
 */
object ReceiptExporter {

    /**
     * Экспорт чека в чистый сырой JSON
     */
    fun shareJson(context: Context, receipt: ReceiptDto) {
        try {
            // Uses the stored rawJson when it is non-blank. Otherwise it builds a seven-field
            // object in which every value is a quoted string, totalSum included. A null field
            // becomes "" through jsonEscaped, and a seller of Ромашка "A" comes out as "Ромашка
            // \"A\"".
            val rawJsonContent = receipt.rawJson?.takeIf { it.isNotBlank() } ?: run {
                val sb = StringBuilder()
                sb.appendLine("{")
                sb.appendLine("  \"seller\": \"${receipt.seller.jsonEscaped()}\",")
                sb.appendLine("  \"inn\": \"${receipt.inn.jsonEscaped()}\",")
                sb.appendLine("  \"dateTime\": \"${receipt.datetime.jsonEscaped()}\",")
                sb.appendLine("  \"totalSum\": \"${receipt.total.jsonEscaped()}\",")
                sb.appendLine("  \"fn\": \"${receipt.fn.jsonEscaped()}\",")
                sb.appendLine("  \"fd\": \"${receipt.fd.jsonEscaped()}\",")
                // The last field has no trailing comma, so the hand-built object stays valid JSON.
                sb.appendLine("  \"fp\": \"${receipt.fp.jsonEscaped()}\"")
                sb.append("}")
                sb.toString()
            }

            // A '|' in the id becomes '_', so id "123|456" gives receipt_123_456.json. A null id
            // falls back to the current milliseconds, and exporting the same receipt again
            // overwrites the earlier file.
            val fileName = "receipt_${receipt.id?.replace("|", "_") ?: System.currentTimeMillis()}.json"
            val file = File(context.cacheDir, fileName)
            // Writes UTF-8 bytes, so Cyrillic text in the content keeps its encoding.
            FileOutputStream(file).use { it.write(rawJsonContent.toByteArray(Charsets.UTF_8)) }

            // The authority must match a provider declared as packageName + ".fileprovider" that
            // shares cacheDir. Otherwise getUriForFile throws IllegalArgumentException, which the
            // catch below turns into a Toast.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Чек ${receipt.seller ?: ""}")
                // The JSON also goes in as plain text, so targets that ignore EXTRA_STREAM still
                // receive the content.
                putExtra(Intent.EXTRA_TEXT, rawJsonContent)
                // Without this read grant the receiving app could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, "Поделиться чеком (JSON)"))
        } catch (e: Exception) {
            // IO errors, a missing provider or no matching activity all end here as a Toast, and
            // nothing is rethrown.
            Toast.makeText(context, "Ошибка экспорта JSON: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
    }

    // Экранирование значения для вставки в строковый литерал JSON
    private fun String?.jsonEscaped(): String =
        (this ?: "").replace("\\", "\\\\").replace("\"", "\\\"")
            .replace(Regex("[\\u0000-\\u001F]")) { "\\u%04x".format(it.value[0].code) }

    /**
     * Экспорт чека в PDF
     */
    fun sharePdf(context: Context, receipt: ReceiptDto) {
        try {
            val document = PdfDocument()

            // Параметры страницы (A4 размеры в пикселях при 72dpi ~ 595x842)
            val pageWidth = 595
            // The page is never shorter than A4 (842). For example, 10 items with a QR string give
            // 10*45+620 = 1070, so the page is 1070 tall. 3 items without a QR string give 135+400
            // = 535, which is raised to 842.
            val calculatedHeight = calculatePdfHeight(receipt)
            val pageHeight = maxOf(842, calculatedHeight)

            // The whole receipt goes on this single page, number 1, which grows in height instead
            // of splitting.
            val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
            val page = document.startPage(pageInfo)
            val canvas = page.canvas

            renderReceiptToCanvas(canvas, receipt, pageWidth)

            // finishPage must come before writeTo. A page still open when writing starts makes the
            // document reject the write.
            document.finishPage(page)

            val fileName = "receipt_${receipt.id?.replace("|", "_") ?: System.currentTimeMillis()}.pdf"
            val file = File(context.cacheDir, fileName)

            try {
                FileOutputStream(file).use { document.writeTo(it) }
            } finally {
                // Closing in finally frees the document's native resources even when writing
                // fails. The outer catch still reports that failure.
                document.close()
            }

            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Чек ${receipt.seller ?: ""}")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, "Поделиться чеком (PDF)"))
        } catch (e: Exception) {
            Toast.makeText(context, "Ошибка создания PDF: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Estimates height only from the item count and whether a QR string exists: 45 per item, plus
     * 620 with a QR block or 400 without.
     */
    private fun calculatePdfHeight(receipt: ReceiptDto): Int {
        var h = receipt.items.size * 45
        h += if (!receipt.qrString.isNullOrBlank()) 620 else 400
        return h
    }

    /**
     * Draws top to bottom with yPos as the running text baseline, advanced by fixed steps after
     * each row. Labels start at marginL. Values are right-aligned by subtracting their measured
     * width from marginR.
     */
    private fun renderReceiptToCanvas(canvas: Canvas, receipt: ReceiptDto, pageWidth: Int) {
        val paintTitle = Paint().apply {
            color = Color.BLACK
            textSize = 20f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }

        val paintSubtitle = Paint().apply {
            color = Color.DKGRAY
            textSize = 14f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }

        val paintBase = Paint().apply {
            color = Color.BLACK
            textSize = 11f
            typeface = Typeface.DEFAULT
            isAntiAlias = true
        }

        val paintBold = Paint().apply {
            color = Color.BLACK
            textSize = 12f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }

        val paintLine = Paint().apply {
            color = Color.LTGRAY
            strokeWidth = 1f
        }

        val marginL = 36f
        // With the A4 width this is 595 - 36 = 559, a symmetric 36-point margin.
        val marginR = pageWidth - 36f
        var yPos = 40f

        // 1. Шапка чека
        canvas.drawText("КАССОВЫЙ ЧЕК", marginL, yPos, paintTitle)
        yPos += 28f

        // A null seller prints a placeholder. The INN and address rows below are skipped entirely
        // when blank.
        canvas.drawText(receipt.seller ?: "Продавец не указан", marginL, yPos, paintSubtitle)
        yPos += 18f

        if (!receipt.inn.isNullOrBlank()) {
            canvas.drawText("ИНН: ${receipt.inn}", marginL, yPos, paintBase)
            yPos += 16f
        }

        if (!receipt.address.isNullOrBlank()) {
            canvas.drawText("Адрес: ${receipt.address}", marginL, yPos, paintBase)
            yPos += 16f
        }

        yPos += 10f
        canvas.drawLine(marginL, yPos, marginR, yPos, paintLine)
        yPos += 18f

        // 2. Основная информация и даты
        canvas.drawText("РЕКВИЗИТЫ ЧЕКА:", marginL, yPos, paintBold)
        yPos += 18f

        // Rows with a null value are already removed, but an empty string is kept and prints its
        // label with nothing on the right.
        val infoRows = requisiteRows(receipt)

        infoRows.forEach { (label, value) ->
            canvas.drawText("$label:", marginL, yPos, paintBase)
            // requisiteRows removed null values, so !! cannot throw here.
            val valWidth = paintBase.measureText(value!!)
            // Right alignment: a value 100 wide starts at x = 559 - 100 = 459, so it ends on the
            // right margin.
            canvas.drawText(value, marginR - valWidth, yPos, paintBase)
            yPos += 16f
        }

        yPos += 10f
        canvas.drawLine(marginL, yPos, marginR, yPos, paintLine)
        yPos += 18f

        // 3. Список товаров / услуг
        if (receipt.items.isNotEmpty()) {
            canvas.drawText("ТОВАРЫ И УСЛУГИ:", marginL, yPos, paintBold)
            yPos += 20f

            // Items are numbered from 1 in list order.
            receipt.items.forEachIndexed { index, item ->
                val itemTitle = "${index + 1}. ${item.name ?: "Товар / Услуга"}"
                
                // Обрезка слишком длинных названий товаров
                val maxWidth = pageWidth - (marginL * 2)
                // The usable width is 595 - 72 = 523.
                var displayTitle = itemTitle
                if (paintBase.measureText(itemTitle) > maxWidth) {
                    // Drops one character at a time until the title plus "..." fits or only 5
                    // characters remain. A title still too wide at 5 characters is drawn anyway.
                    while (paintBase.measureText("$displayTitle...") > maxWidth && displayTitle.length > 5) {
                        displayTitle = displayTitle.substring(0, displayTitle.length - 1)
                    }
                    displayTitle += "..."
                }
                canvas.drawText(displayTitle, marginL, yPos, paintBase)
                yPos += 16f

                // A missing quantity is shown as 1.
                val qty = item.quantity ?: "1"
                val price = ReceiptParser.formatDisplayMoney(item.price)
                val sumStr = ReceiptParser.formatDisplayMoney(item.sum)

                val leftSub = "$qty x $price ₽"
                canvas.drawText(leftSub, marginL + 12f, yPos, paintBase)

                val rightSum = "$sumStr ₽"
                // The sum is measured with paintBold because it is drawn with paintBold. Measuring
                // with a different paint would shift it off the right margin.
                val rightWidth = paintBold.measureText(rightSum)
                canvas.drawText(rightSum, marginR - rightWidth, yPos, paintBold)
                yPos += 20f
            }

            canvas.drawLine(marginL, yPos, marginR, yPos, paintLine)
            yPos += 18f
        }

        // 4. Итоги и способы оплаты
        val pTotal = ReceiptParser.formatDisplayMoney(receipt.total) + " ₽"
        canvas.drawText("ИТОГО К ОПЛАТЕ:", marginL, yPos, paintSubtitle)
        // The amount is measured with paintTitle to match the paint it is drawn with. The label
        // uses the smaller subtitle paint.
        val totalWidth = paintTitle.measureText(pTotal)
        canvas.drawText(pTotal, marginR - totalWidth, yPos, paintTitle)
        yPos += 24f

        // Cash and non-cash rows print whenever non-blank, even when zero.
        if (!receipt.cashTotal.isNullOrBlank()) {
            canvas.drawText("Оплата наличными:", marginL, yPos, paintBase)
            val cashStr = ReceiptParser.formatDisplayMoney(receipt.cashTotal) + " ₽"
            canvas.drawText(cashStr, marginR - paintBase.measureText(cashStr), yPos, paintBase)
            yPos += 16f
        }
        if (!receipt.ecashTotal.isNullOrBlank()) {
            canvas.drawText("Оплата безналичными:", marginL, yPos, paintBase)
            val ecashStr = ReceiptParser.formatDisplayMoney(receipt.ecashTotal) + " ₽"
            canvas.drawText(ecashStr, marginR - paintBase.measureText(ecashStr), yPos, paintBase)
            yPos += 16f
        }
        // Prepaid, credit and provision rows also skip the literal strings "0" and "0.00". Other
        // zero spellings such as "0.0" still print.
        if (!receipt.prepaidTotal.isNullOrBlank() && receipt.prepaidTotal != "0.00" && receipt.prepaidTotal != "0") {
            canvas.drawText("Предоплата (аванс):", marginL, yPos, paintBase)
            val prepaidStr = ReceiptParser.formatDisplayMoney(receipt.prepaidTotal) + " ₽"
            canvas.drawText(prepaidStr, marginR - paintBase.measureText(prepaidStr), yPos, paintBase)
            yPos += 16f
        }
        if (!receipt.creditTotal.isNullOrBlank() && receipt.creditTotal != "0.00" && receipt.creditTotal != "0") {
            canvas.drawText("Постоплата (кредит):", marginL, yPos, paintBase)
            val creditStr = ReceiptParser.formatDisplayMoney(receipt.creditTotal) + " ₽"
            canvas.drawText(creditStr, marginR - paintBase.measureText(creditStr), yPos, paintBase)
            yPos += 16f
        }
        if (!receipt.provisionTotal.isNullOrBlank() && receipt.provisionTotal != "0.00" && receipt.provisionTotal != "0") {
            canvas.drawText("Встречным предоставлением:", marginL, yPos, paintBase)
            val provisionStr = ReceiptParser.formatDisplayMoney(receipt.provisionTotal) + " ₽"
            canvas.drawText(provisionStr, marginR - paintBase.measureText(provisionStr), yPos, paintBase)
            yPos += 16f
        }

        // Разбивка НДС
        val effectiveVat = receipt.effectiveVatBreakdown
        if (effectiveVat.isNotEmpty()) {
            effectiveVat.forEach { breakdown ->
                val labelFormatted = if (breakdown.label.startsWith("Сумма ", ignoreCase = true) || breakdown.label.contains("без", ignoreCase = true)) {
                    breakdown.label
                } else {
                    "Сумма ${breakdown.label}:"
                }
                canvas.drawText(labelFormatted, marginL, yPos, paintBase)
                
                val rawValue = breakdown.value
                // Any value containing "без" prints as "Без НДС". A value already ending in ₽
                // passes through, and anything else is formatted with ₽ appended.
                val valueStr = if (rawValue == "Без НДС" || rawValue.contains("без", ignoreCase = true)) {
                    "Без НДС"
                } else if (rawValue.endsWith("₽")) {
                    rawValue
                } else {
                    ReceiptParser.formatDisplayMoney(rawValue) + " ₽"
                }
                
                canvas.drawText(valueStr, marginR - paintBase.measureText(valueStr), yPos, paintBase)
                yPos += 16f
            }
        } else {
            val vatVal = receipt.vatTotal
            if (!vatVal.isNullOrBlank()) {
                canvas.drawText("Сумма НДС:", marginL, yPos, paintBase)
                // vatTotal "0" or "0.00" means no VAT. Text that already mentions НДС or "без"
                // prints as-is, and only remaining values are treated as money.
                val finalVatStr = if (vatVal == "0" || vatVal == "0.00") {
                    "Без НДС"
                } else {
                    if (vatVal.contains("НДС", ignoreCase = true) || vatVal.contains("без", ignoreCase = true)) {
                        vatVal
                    } else {
                        ReceiptParser.formatDisplayMoney(vatVal) + " ₽"
                    }
                }
                canvas.drawText(finalVatStr, marginR - paintBase.measureText(finalVatStr), yPos, paintBase)
                yPos += 16f
            }
        }

        // 5. QR код
        val qrString = receipt.qrString
        if (!qrString.isNullOrBlank()) {
            yPos += 16f
            canvas.drawLine(marginL, yPos, marginR, yPos, paintLine)
            yPos += 20f

            // Encodes at 300 px, then scales into a 140-point square. If encoding returns null,
            // the image is skipped but the text line below still prints.
            val qrBitmap = generateQrBitmap(qrString, 300)
            if (qrBitmap != null) {
                val qrPrintWidth = 140f
                // Centers the square: (595 - 140) / 2 = 227.5.
                val leftPos = (pageWidth - qrPrintWidth) / 2f
                val rect = RectF(leftPos, yPos, leftPos + qrPrintWidth, yPos + qrPrintWidth)
                // A null source rect scales the whole bitmap into rect. A null paint draws with
                // default settings.
                canvas.drawBitmap(qrBitmap, null, rect, null)
                yPos += qrPrintWidth + 12f
            }

            val paintSmall = Paint().apply {
                color = Color.GRAY
                textSize = 9f
                typeface = Typeface.MONOSPACE
                isAntiAlias = true
            }
            // Strings longer than 55 characters become their first 52 plus "...", which is exactly
            // 55 characters.
            val safeLabel = if (qrString.length > 55) qrString.substring(0, 52) + "..." else qrString
            val lblWidth = paintSmall.measureText(safeLabel)
            // Centered horizontally like the QR image above it.
            canvas.drawText(safeLabel, (pageWidth - lblWidth) / 2f, yPos, paintSmall)
        }
    }

    /**
     * Реквизиты чека в порядке PDF; строки без значения не показываются.
     */
    fun requisiteRows(receipt: ReceiptDto): List<Pair<String, String?>> = listOf(
            "Дата и время" to receipt.datetime,
            "Вид операции" to receipt.operationType,
            "Номер ФН" to receipt.fn,
            "Номер ФД" to receipt.fd,
            "ФП" to receipt.fp,
            "Рег. номер ККТ" to receipt.kktRegId,
            "Смена №" to receipt.shiftNumber,
            "Чек № за смену" to receipt.requestNumber,
            "СНО" to receipt.taxationType,
            "Место расчетов" to receipt.placeOfSettlement,
            "Кассир" to receipt.operator,
            "ИНН кассира" to receipt.operatorInn,
            "Покупатель" to receipt.buyer,
            "ИНН покупателя" to receipt.buyerInn,
            "Сайт ФНС" to receipt.fnsUrl
        ).filter { it.second != null }

    /**
     * Генерация Bitmap матрицы QR кода
     */
    fun generateQrBitmap(content: String, sizePx: Int): Bitmap? {
        // Blank content returns null without calling the encoder.
        if (content.isBlank()) return null
        return try {
            // The UTF-8 hint lets non-Latin content encode. A margin of 1 keeps a one-module quiet
            // zone around the code.
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 1
            )
            val writer = QRCodeWriter()
            // Width and height are read back from the matrix below instead of assuming sizePx.
            val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
            val width = bitMatrix.width
            val height = bitMatrix.height
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Fills a row-major array and copies it into the bitmap with one setPixels call,
            // rather than setting pixels one at a time.
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                val offset = y * width
                for (x in 0 until width) {
                    // The indexing operator calls get(x, y). True marks a dark module.
                    pixels[offset + x] = if (bitMatrix[x, y]) Color.BLACK else Color.WHITE
                }
            }
            bmp.setPixels(pixels, 0, width, 0, 0, width, height)
            bmp
        } catch (e: Exception) {
            // Any encoding failure, such as content too long for a QR code, yields null. The PDF
            // renderer then skips the image.
            null
        }
    }
}
