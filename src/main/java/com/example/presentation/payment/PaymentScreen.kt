package com.example.presentation.payment

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.example.domain.model.OrderStatus
import com.example.presentation.SectionCard
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * QRIS checkout: the order form, then the QR code, countdown and status of the order, and the
 * credentials with their profile once it is paid.
 */
@Composable
fun PaymentScreen(
    viewModel: PaymentViewModel,
    productId: String,
    durationDays: Int,
    price: Long,
    name: String,
    userEmail: String
) {
    val order by viewModel.orderDetail.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val remaining by viewModel.remainingSeconds.collectAsState()
    val profileId by viewModel.autoImportedProfileId.collectAsState()
    var username by rememberSaveable { mutableStateOf("") }
    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(viewModel) {
        viewModel.userMessage.collect(SnackbarMessageCollector(snackbarHostState))
    }
    // Leaving the screen ends polling and the countdown.
    DisposableEffect(viewModel) { StopPollingEffect(viewModel) }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SectionCard(name) {
                Text("$durationDays days: Rp${String.format("%,d", price).replace(',', '.')}")
            }
            val detail = order
            if (detail == null) {
                TextField(
                    value = username,
                    onValueChange = { username = it },
                    label = { Text("Username") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Button(
                    onClick = { viewModel.initiateOrder(productId, durationDays, userEmail, username) },
                    enabled = !isLoading,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Pay") }
                if (isLoading) CircularProgressIndicator()
            } else {
                SectionCard("Amount: ${detail.formattedAmount}") {
                    Text("Order: ${detail.reffId}")
                    val qr = detail.qrString
                    if (qr != null) {
                        val bitmap = remember(qr) { qrBitmap(qr, 512) }
                        Image(bitmap.asImageBitmap(), contentDescription = "QR code", modifier = Modifier.size(240.dp))
                    } else {
                        detail.qrImageUrl?.let { Text("QR: $it") }
                    }
                    Text("Expires in %02d:%02d".format(remaining / 60, remaining % 60))
                    detail.instructions.forEachIndexed { i, step -> Text("${i + 1}. $step") }
                    Text("Status: ${detail.status}")
                    OutlinedButton(onClick = { viewModel.checkPaymentStatusManually() }) { Text("Check status") }
                }
                val creds = detail.credentials
                if (detail.status == OrderStatus.PAID && creds != null) {
                    SectionCard("Account") {
                        Text("Server: ${creds.server}:${creds.port}")
                        Text("Username: ${creds.username}")
                        Text("Password: ${creds.password}")
                        Text("Expires: ${creds.expired}")
                        profileId?.let { Text("Profile #$it created and set as default") }
                    }
                }
            }
        }
    }
}

/**
 * Draws [content] as a black-on-white QR code of [size] x [size] pixels.
 */
private fun qrBitmap(content: String, size: Int): Bitmap {
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
