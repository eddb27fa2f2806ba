/*
 * Supplies top app bar actions. When a receipt is present, it shows an overflow icon that opens a
 * dropdown with PDF and JSON share entries; when the receipt is null, it draws nothing. The open
 * flag is kept locally with remember, and each entry closes the menu before handing the context
 * and receipt to ReceiptExporter.
 */
package pro.dorvelio.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DataObject
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import pro.dorvelio.app.data.api.ReceiptDto
import pro.dorvelio.app.util.ReceiptExporter

class TopAppBarActions(private val receipt: ReceiptDto?, private val context: Context) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Because receipt is a read-only property, this check smart-casts it to non-null for the
        // exporter calls below.
        if (receipt != null) {
            // The flag starts false, so the menu is closed on first display, and remember keeps it
            // across recompositions.
            var showMenu by remember { mutableStateOf(false) }
            IconButton(onClick = { showMenu = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = "Экспорт")
            }
            // The menu's visibility follows the flag; tapping outside it or pressing back calls
            // onDismissRequest, which clears the flag.
            DropdownMenu(
                expanded = showMenu,
                onDismissRequest = { showMenu = false }
            ) {
                DropdownMenuItem(
                    text = { Text("Поделиться PDF") },
                    onClick = {
                        showMenu = false
                        ReceiptExporter.sharePdf(context, receipt)
                    },
                    leadingIcon = { Icon(Icons.Default.PictureAsPdf, contentDescription = null) }
                )
                DropdownMenuItem(
                    text = { Text("Поделиться JSON") },
                    onClick = {
                        showMenu = false
                        ReceiptExporter.shareJson(context, receipt)
                    },
                    leadingIcon = { Icon(Icons.Default.DataObject, contentDescription = null) }
                )
            }
        }
    }
}
