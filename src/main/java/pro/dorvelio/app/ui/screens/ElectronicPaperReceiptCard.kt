package pro.dorvelio.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.dorvelio.app.data.api.ReceiptDto
import pro.dorvelio.app.data.api.ReceiptParser
import pro.dorvelio.app.util.ReceiptExporter

/**
 * Чек в виде электронной бумаги: те же поля, порядок и правила скрытия, что и в PDF
 * ReceiptExporter, НДС из effectiveVatLines, QR-код из qrString, если он не пустой.
 */
@Composable
fun ElectronicPaperReceiptCard(receipt: ReceiptDto, qrString: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFFAFAF5), RoundedCornerShape(4.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text("КАССОВЫЙ ЧЕК", color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(receipt.seller ?: "Продавец не указан", color = Color.DarkGray, fontWeight = FontWeight.Bold)
        if (!receipt.inn.isNullOrBlank()) PaperText("ИНН: ${receipt.inn}")
        if (!receipt.address.isNullOrBlank()) PaperText("Адрес: ${receipt.address}")
        HorizontalDivider(color = Color.LightGray)

        PaperText("РЕКВИЗИТЫ ЧЕКА:", bold = true)
        ReceiptExporter.requisiteRows(receipt).forEach { (label, value) -> PaperRow("$label:", value!!) }
        HorizontalDivider(color = Color.LightGray)

        if (receipt.items.isNotEmpty()) {
            PaperText("ТОВАРЫ И УСЛУГИ:", bold = true)
            receipt.items.forEachIndexed { index, item ->
                PaperText("${index + 1}. ${item.name ?: "Товар / Услуга"}")
                val price = ReceiptParser.formatDisplayMoney(item.price)
                PaperRow("  ${item.quantity ?: "1"} x $price ₽", ReceiptParser.formatDisplayMoney(item.sum) + " ₽", bold = true)
            }
            HorizontalDivider(color = Color.LightGray)
        }

        PaperRow("ИТОГО К ОПЛАТЕ:", ReceiptParser.formatDisplayMoney(receipt.total) + " ₽", bold = true)
        if (!receipt.cashTotal.isNullOrBlank()) PaperRow("Оплата наличными:", ReceiptParser.formatDisplayMoney(receipt.cashTotal) + " ₽")
        if (!receipt.ecashTotal.isNullOrBlank()) PaperRow("Оплата безналичными:", ReceiptParser.formatDisplayMoney(receipt.ecashTotal) + " ₽")
        listOf(
            "Предоплата (аванс):" to receipt.prepaidTotal,
            "Постоплата (кредит):" to receipt.creditTotal,
            "Встречным предоставлением:" to receipt.provisionTotal
        ).forEach { (label, value) ->
            if (!value.isNullOrBlank() && value != "0.00" && value != "0") PaperRow(label, ReceiptParser.formatDisplayMoney(value) + " ₽")
        }
        receipt.effectiveVatLines.forEach { PaperText(it) }

        if (qrString.isNotBlank()) {
            val qrBitmap = remember(qrString) { ReceiptExporter.generateQrBitmap(qrString, 300) }
            HorizontalDivider(color = Color.LightGray)
            if (qrBitmap != null) {
                Image(
                    bitmap = qrBitmap.asImageBitmap(),
                    contentDescription = "QR-код чека",
                    modifier = Modifier.size(140.dp).align(Alignment.CenterHorizontally)
                )
            }
            Text(
                if (qrString.length > 55) qrString.substring(0, 52) + "..." else qrString,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = Color.Gray, fontSize = 9.sp, fontFamily = FontFamily.Monospace
            )
        }
    }
}

@Composable
private fun PaperText(text: String, bold: Boolean = false) {
    Text(text, color = Color.Black, fontSize = 12.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
}

@Composable
private fun PaperRow(label: String, value: String, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        PaperText(label)
        PaperText(value, bold)
    }
}
