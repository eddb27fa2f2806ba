/*
 * Emits two dropdown entries for sharing a receipt as PDF or JSON. Each click first sets the
 * shared showMenu state to false, which closes the menu that the caller owns, and then calls
 * ReceiptExporter. The class is private, so only code in this file can construct it.
 */
package pro.dorvelio.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DataObject
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pro.dorvelio.app.data.api.ReceiptDto
import pro.dorvelio.app.util.ReceiptExporter

/**
 * showMenu belongs to the caller, so writing to it here recomposes whatever reads that state.
 */
private class ShareMenu(private val context: Context, private val receipt: ReceiptDto, private val showMenu: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The flag is cleared before the export call, so an exception thrown by the exporter
        // cannot keep the menu open.
        DropdownMenuItem(
            text = { Text("Поделиться PDF") },
            onClick = {
                showMenu.value = false
                ReceiptExporter.sharePdf(context, receipt)
            },
            leadingIcon = { Icon(Icons.Default.PictureAsPdf, contentDescription = null) }
        )
        // This entry follows the same close-then-export order as the PDF entry.
        DropdownMenuItem(
            text = { Text("Поделиться JSON") },
            onClick = {
                showMenu.value = false
                ReceiptExporter.shareJson(context, receipt)
            },
            leadingIcon = { Icon(Icons.Default.DataObject, contentDescription = null) }
        )
    }
}
