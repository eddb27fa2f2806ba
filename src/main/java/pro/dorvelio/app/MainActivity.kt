package pro.dorvelio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.room.Room
import pro.dorvelio.app.data.api.ApiClient
import pro.dorvelio.app.data.api.ReceiptDto
import pro.dorvelio.app.data.db.AppDatabase
import pro.dorvelio.app.data.repo.ReceiptRepository
import pro.dorvelio.app.ui.screens.HomeScreen
import pro.dorvelio.app.ui.screens.ReceiptScreen

class MainActivity : ComponentActivity() {
    private lateinit var database: AppDatabase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        database = Room.databaseBuilder(applicationContext, AppDatabase::class.java, "receipts.db").build()
        val repository = ReceiptRepository(ApiClient.create(), database.receiptDao(), ApiClient.moshi)
        setContent {
            MaterialTheme {
                // Главный экран или открытый чек; «Назад» возвращает на главный.
                var receipt by remember { mutableStateOf<ReceiptDto?>(null) }
                val shown = receipt
                if (shown == null) {
                    HomeScreen(repository) { receipt = it }
                } else {
                    BackHandler { receipt = null }
                    ReceiptScreen(shown) { receipt = null }
                }
            }
        }
    }

    override fun onDestroy() {
        database.close()
        super.onDestroy()
    }
}
