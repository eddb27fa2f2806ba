/*
 * Renders a JSON string as small, light, monospace text on a dark rounded panel that fills the
 * available width.
 */
package pro.dorvelio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class PrettyJsonText(private val prettyJson: String?) {
    @Composable
    operator fun invoke() {
        // The string must be non-null by the time this composes, because the !! turns a null into
        // a NullPointerException; background is applied before padding, so the dark fill also
        // covers the 12 dp inset.
        Text(
            text = prettyJson!!,
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF1E1E1E), RoundedCornerShape(8.dp))
                .padding(12.dp),
            color = Color(0xFFD4D4D4),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}
