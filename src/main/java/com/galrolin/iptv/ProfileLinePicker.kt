/*
 * Shows a picker for one profile: an automatic option followed by one button per entry in
 * availableLines. Any tap stores the choice through the view model, then sets lineDialogFor to
 * null.
 */
package com.galrolin.iptv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ProfileLinePicker(
    model: MainViewModel,
    profile: Profile,
    availableLines: List<Pair<Int, String>>,
    lineDialogFor: MutableState<Profile?>
) {
    Column {
        Text(
            "Welche Line aus dem Panel nutzt dieses Profil?",
            color = Color(0xFF8FA3C8), fontSize = 13.sp
        )
        Spacer(Modifier.height(10.dp))

        // Automatic counts as selected whenever the model reports no line label for this profile.
        BtnSmall("Automatisch (alle Lines)",
            selected = model.lineLabelFor(profile.id) == null) {
            // A null line number stands for automatic, meaning all lines.
            model.setProfileLine(profile.id, null)
            lineDialogFor.value = null
        }
        Spacer(Modifier.height(6.dp))

        // A line is highlighted by comparing labels, not numbers, so two entries with the same
        // label would both appear selected.
        availableLines.forEach { (lineNo, label) ->
            BtnSmall(label,
                selected = model.lineLabelFor(profile.id) == label) {
                model.setProfileLine(profile.id, lineNo)
                lineDialogFor.value = null
            }
            Spacer(Modifier.height(6.dp))
        }
    }
}
