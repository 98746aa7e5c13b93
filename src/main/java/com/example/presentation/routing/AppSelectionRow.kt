/*
 * Draws one selectable app entry, with the app name and package name on the left and a checkbox on
 * the right. The caller supplies the checked state through isChecked, while a toggle edits the
 * shared selectedPackages set. The caller must therefore derive isChecked from that same set for
 * the box to show the change.
 */
package com.example.presentation.routing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.AppSelectionRow(
    isChecked: Boolean,
    selectedPackages: MutableState<MutableSet<String>>,
    app: AppItem,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Weight 1 gives the text column all the width the checkbox leaves free, so long names end
        // in an ellipsis instead of pushing the checkbox off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = app.appName,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = app.packageName,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontFamily = FontFamily.Monospace,
                    fontSize = 10.sp,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Ticking adds the package name and unticking removes it, editing the set in place; the
        // state then gets a new HashSet copy, so its value becomes a different instance.
        Checkbox(
            checked = isChecked,
            onCheckedChange = {
                val s = selectedPackages.value
                if (it) s.add(app.packageName) else s.remove(app.packageName)
                selectedPackages.value = HashSet(selectedPackages.value)
            },
        )
    }
}
