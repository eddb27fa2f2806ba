/*
 * Checks QrParser.toManualRequest, which reads a receipt QR query string into a CheckRequestDto.
 * It returns null when t, fn, i or fp is missing, or when t lacks a full date with hours and
 * minutes.
 */
package pro.dorvelio.app.data.repo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import pro.dorvelio.app.data.api.CheckRequestDto

class QrParserTest {
    @Test
    fun readsAGoodString() {
        assertEquals(CheckRequestDto("9999", "12", "345", "450.50", "2026-08-09", "14:30", 1),
            QrParser.toManualRequest(" t=20260809T143059&s=450.50&fn=9999&i=12&fp=345&n=1 "))
        // Dashed ISO dates are accepted, and a pair with no value or no key is ignored.
        assertEquals(3, QrParser.toManualRequest("t=2026-08-09T14:30&s=1&fn=1&i=2&fp=3&n=3&x&=y")!!.operationType)
        // A non-numeric n falls back to operation type 1.
        assertEquals(1, QrParser.toManualRequest("t=20260809T1430&s=1&fn=1&i=2&fp=3&n=abc")!!.operationType)
        // When a key repeats, its last value wins.
        assertEquals("new", QrParser.toManualRequest("t=20260809T1430&s=1&fn=old&fn=new&i=2&fp=3")!!.fiscalDriveNumber)
    }

    @Test
    fun refusesUnreadableStrings() {
        assertNull(QrParser.toManualRequest("t=20260809T1430&s=1&fn=1&i=2"))
        assertNull(QrParser.toManualRequest("s=1&fn=1&i=2&fp=3"))
        // t needs an eight-digit date and both hours and minutes, as the cases below also show.
        assertNull(QrParser.toManualRequest("t=20260809&s=1&fn=1&i=2&fp=3"))
        assertNull(QrParser.toManualRequest("t=202608T1430&s=1&fn=1&i=2&fp=3"))
        assertNull(QrParser.toManualRequest("t=20260809T14&s=1&fn=1&i=2&fp=3"))
        assertNull(QrParser.toManualRequest("просто текст"))
    }
}
