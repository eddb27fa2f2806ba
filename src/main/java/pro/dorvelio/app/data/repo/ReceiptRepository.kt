package pro.dorvelio.app.data.repo

import com.squareup.moshi.Moshi
import kotlinx.coroutines.flow.Flow
import pro.dorvelio.app.data.api.CheckResponseDto
import pro.dorvelio.app.data.api.ProverkaApi
import pro.dorvelio.app.data.api.QrRequestDto
import pro.dorvelio.app.data.api.ReceiptDto
import pro.dorvelio.app.data.api.ReceiptParser
import pro.dorvelio.app.data.db.ReceiptDao
import pro.dorvelio.app.data.db.ReceiptEntity

/**
 * Проверка чеков через API и история проверенных чеков в базе.
 */
class ReceiptRepository(private val api: ProverkaApi, private val dao: ReceiptDao, moshi: Moshi) {
    private val receiptAdapter = moshi.adapter(ReceiptDto::class.java)

    val history: Flow<List<ReceiptEntity>> = dao.observeAll()

    suspend fun checkByQr(qr: String): ReceiptDto =
        save(ReceiptParser.parseResponse(api.checkQr(QrRequestDto(qr)).string()))

    /** Нечитаемая строка не отправляется на сервер. */
    suspend fun checkByRequisites(qr: String): ReceiptDto {
        val request = QrParser.toManualRequest(qr)
            ?: throw ApiException("Не удалось прочитать реквизиты из строки QR-кода")
        return save(ReceiptParser.parseResponse(api.check(request).string()))
    }

    private suspend fun save(response: CheckResponseDto): ReceiptDto {
        val receipt = response.receipt ?: throw ApiException(response.message ?: "Чек не найден")
        val savedAt = System.currentTimeMillis()
        dao.upsert(
            ReceiptEntity(
                id = receipt.id ?: savedAt.toString(),
                seller = receipt.seller,
                inn = receipt.inn,
                datetime = receipt.datetime,
                total = receipt.total,
                address = receipt.address,
                json = receiptAdapter.toJson(receipt),
                savedAt = savedAt
            )
        )
        return receipt
    }

    suspend fun open(id: String): ReceiptDto? = dao.getById(id)?.let { receiptAdapter.fromJson(it.json) }

    suspend fun delete(id: String) = dao.delete(id)
}
