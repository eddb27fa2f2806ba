package pro.dorvelio.app.data.api

/**
 * Тело ручной проверки чека по реквизитам (ProverkaApi.check); Moshi пишет его через
 * KotlinJsonAdapterFactory.
 */
data class CheckRequestDto(
    val fiscalDriveNumber: String,
    val fiscalDocumentNumber: String,
    val fiscalSign: String,
    val sum: String,
    val date: String,
    val time: String,
    val operationType: Int,
)
