/*
 * Runs the Room DAO against an in-memory AppDatabase under Robolectric. upsert replaces a row with
 * the same id, the first emission of observeAll lists rows by savedAt with the newest first, and
 * delete removes a row by id. Main-thread queries are allowed so that the suspend calls can run
 * inside runBlocking.
 */
package pro.dorvelio.app.data.db

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiptDaoTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.receiptDao()

    private fun entity(id: String, seller: String, savedAt: Long) = ReceiptEntity(id, seller, null, null, "1.00", null, "{}", savedAt)

    @After
    fun close() = db.close()

    @Test
    fun upsertReplacesListsNewestFirstAndDeletes() = runBlocking {
        dao.upsert(entity("a", "Старый", 1))
        dao.upsert(entity("b", "Новый", 3))
        // Replacing "a" with savedAt 2 keeps it below "b" at 3, which shows the order follows
        // savedAt rather than insertion.
        dao.upsert(entity("a", "Заменённый", 2))
        assertEquals(listOf("b", "a"), dao.observeAll().first().map { it.id })
        assertEquals(entity("a", "Заменённый", 2), dao.getById("a"))
        dao.delete("a")
        // Deleting an id that does not exist must not throw.
        dao.delete("нет такого")
        assertNull(dao.getById("a"))
        assertEquals(listOf("b"), dao.observeAll().first().map { it.id })
    }
}
