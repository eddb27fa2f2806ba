package pro.dorvelio.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

// Entity для работы с базой данных
@Entity(tableName = "receipt_history")
data class ReceiptEntity(
    @PrimaryKey val id: String,
    val seller: String?,
    val inn: String?,
    val datetime: String?,
    val total: String?,
    val address: String?,
    val json: String,
    val savedAt: Long
)
