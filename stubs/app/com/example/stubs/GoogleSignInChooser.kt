/*
 * STAND-IN for Google sign-in, which cannot be had here: a plain account chooser dialog where
 * the user enters an email and a name. No Google service is called.
 */
package com.example.stubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import java.util.UUID

/**
 * Hands (email, name, a googleId derived from the email, avatarUrl "") to [onAccountChosen],
 * then closes through [onDismiss].
 */
@Composable
fun GoogleSignInChooser(
    onDismiss: () -> Unit,
    onAccountChosen: (email: String, name: String, googleId: String, avatarUrl: String) -> Unit
) {
    var email by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Choose an account") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TextField(value = email, onValueChange = { email = it }, label = { Text("Email") }, singleLine = true)
                TextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onAccountChosen(email, name, UUID.nameUUIDFromBytes(email.toByteArray()).toString(), "")
                onDismiss()
            }) { Text("Sign in") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
