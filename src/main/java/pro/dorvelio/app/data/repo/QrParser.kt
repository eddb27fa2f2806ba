package pro.dorvelio.app.data.repo

import pro.dorvelio.app.data.api.CheckRequestDto

/**
 * Парсит QR ФНС в параметры ручной проверки чека.
 * Формат QR: t=20260809T1430&s=450.50&fn=...&i=...&fp=...&n=1
 * t — YYYYMMDD T HHMM, s — сумма, fn/i/fp — реквизиты, n — тип операции (по умолчанию 1).
 */
object QrParser {

    fun toManualRequest(qr: String): CheckRequestDto? {
        // Pairs without '=' or with an empty key are dropped, the value keeps everything after the
        // first '=', and a repeated key keeps its last value.
        val p = qr.trim().split('&')
            .mapNotNull { it.indexOf('=').takeIf { i -> i > 0 }
                ?.let { eq -> it.substring(0, eq) to it.substring(eq + 1) } }
            .toMap()

        val fn = p["fn"] ?: return null
        val fd = p["i"] ?: return null
        val fp = p["fp"] ?: return null
        val sum = p["s"] ?: return null
        val t = p["t"] ?: return null
        // A missing or non-numeric n falls back to 1.
        val op = p["n"]?.toIntOrNull() ?: 1

        // t: 20260809T1430 → date 2026-08-09, time 14:30
        val datePart = t.substringBefore('T').replace("-", "").replace(".", "")
        val timePart = t.substringAfter('T', "").replace(":", "")
        // A t without 'T' leaves timePart empty and yields null; digits past HHMM, such as
        // seconds, are ignored.
        if (datePart.length < 8 || timePart.length < 4) return null

        val date = "${datePart.substring(0, 4)}-${datePart.substring(4, 6)}-${datePart.substring(6, 8)}"
        val time = "${timePart.substring(0, 2)}:${timePart.substring(2, 4)}"

        return CheckRequestDto(
            fiscalDriveNumber = fn,
            fiscalDocumentNumber = fd,
            fiscalSign = fp,
            sum = sum,
            date = date,
            time = time,
            operationType = op
        )
    }
}
