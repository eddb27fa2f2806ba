/*
 * Lays out two equal-width share buttons in one row: a filled one for PDF and an outlined one for
 * JSON. Each click passes the stored context and receipt to ReceiptExporter. Both values are fixed
 * at construction, so showing another receipt needs a new instance.
 */
package pro.dorvelio.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DataObject
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.dorvelio.app.data.api.ReceiptDto
import pro.dorvelio.app.util.ReceiptExporter

/**
 * The context is held for as long as this object lives and is handed to the exporter only when a
 * button is clicked, not during composition.
 */
class ShareButtons(private val context: Context, private val receipt: ReceiptDto) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Кнопки "Поделиться" в ленту
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) on both buttons splits the width left after the 10 dp gap equally, so a
            // 330 dp row gives each button 160 dp.
            Button(
                onClick = { ReceiptExporter.sharePdf(context, receipt) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp)
            ) {
                // The icon has no description, so screen readers announce only the text label; the
                // 18 dp icon and the 6 dp spacer sit before that text.
                Icon(Icons.Default.PictureAsPdf, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("PDF")
            }
            // This button has the same layout as the PDF one; only its style, icon, label and
            // exporter call differ.
            OutlinedButton(
                onClick = { ReceiptExporter.shareJson(context, receipt) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp)
            ) {
                Icon(Icons.Default.DataObject, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("JSON")
            }
        }
    }
}
