package pro.dorvelio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import pro.dorvelio.app.data.api.ReceiptDto
import pro.dorvelio.app.data.api.ReceiptParser
import pro.dorvelio.app.data.repo.ReceiptRepository
import pro.dorvelio.app.data.repo.SampleReceiptProvider

/**
 * Главный экран: строка QR-кода, проверка по ней или по реквизитам, образец чека и история.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(repository: ReceiptRepository, onOpen: (ReceiptDto) -> Unit) {
    val scope = rememberCoroutineScope()
    var qr by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val history by repository.history.collectAsState(initial = emptyList())

    fun check(call: suspend (String) -> ReceiptDto) {
        busy = true
        message = null
        scope.launch {
            try {
                onOpen(call(qr.trim()))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = e.message ?: e.toString()
            } finally {
                busy = false
            }
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Проверка чека") }) }) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                OutlinedTextField(
                    value = qr,
                    onValueChange = { qr = it },
                    label = { Text("Строка QR-кода чека") },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { check(repository::checkByQr) }, enabled = !busy) { Text("Проверить") }
                    OutlinedButton(onClick = { check(repository::checkByRequisites) }, enabled = !busy) { Text("По реквизитам") }
                }
            }
            message?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            item { TextButton(onClick = { onOpen(SampleReceiptProvider.SAMPLE_RECEIPT) }) { Text("Образец чека") } }
            item { Text("История проверок", style = MaterialTheme.typography.titleMedium) }
            items(history, key = { it.id }) { entity ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { scope.launch { repository.open(entity.id)?.let(onOpen) } },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(entity.seller ?: "Продавец не указан")
                        Text("${entity.datetime ?: ""}  ${ReceiptParser.formatDisplayMoney(entity.total)} ₽")
                    }
                    IconButton(onClick = { scope.launch { repository.delete(entity.id) } }) {
                        Icon(Icons.Default.Delete, contentDescription = "Удалить")
                    }
                }
            }
        }
    }
}
