package ru.talsanor.cases.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shown when the requested record is missing; back and the button both return home.
@Composable
private fun MissingRecord(
    vm: TalsanorViewModel,
    message: String = "Запись не найдена или удалена."
) {
    // While this screen is composed, system back is consumed here instead of going to the
    // activity's default handling.
    BackHandler { vm.navigate("home") }
    // Insets for system bars and cutouts apply first, so the 24dp padding sits inside the safe
    // area.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text(message)
        TextButton(onClick = { vm.navigate("home") }) { Text("На главную") }
    }
}
