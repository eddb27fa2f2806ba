/*
 * Wraps one receipt and its QR string as a callable item that draws both through
 * ElectronicPaperReceiptCard.
 */
package pro.dorvelio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pro.dorvelio.app.data.api.ReceiptDto

class ElectronicPaperItem(private val receipt: ReceiptDto, private val qrString: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ElectronicPaperReceiptCard(receipt, qrString)
    }
}
