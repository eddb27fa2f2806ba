/*
 * Reads and writes saved receipts in the receipt_history table, keyed by id. upsert replaces any
 * row with the same id, and observeAll emits the full list newest first by savedAt, again whenever
 * the table changes.
 */
package pro.dorvelio.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

// DAO для работы с сохранёнными чеками в базе данных
@Dao
interface ReceiptDao {
    @Transaction
    @Query("SELECT * FROM receipt_history ORDER BY savedAt DESC")
    fun observeAll(): Flow<List<ReceiptEntity>>

    @Query("SELECT * FROM receipt_history WHERE id = :id")
    suspend fun getById(id: String): ReceiptEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: ReceiptEntity)

    @Query("DELETE FROM receipt_history WHERE id = :id")
    suspend fun delete(id: String)
}
