package pro.dorvelio.app.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

// Класс для работы с базой данных
@Database(
    entities = [ReceiptEntity::class, ],
    version = 1,
    exportSchema = false
)
/**
 * Changing ReceiptEntity requires raising version, or Room refuses the existing schema.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun receiptDao(): ReceiptDao
}
