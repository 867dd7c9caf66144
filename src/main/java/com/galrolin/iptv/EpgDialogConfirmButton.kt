/*
 * Confirm button for the EPG dialog: it closes the dialog and passes the chosen selection and URL
 * text to the view model.
 */
package com.galrolin.iptv

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun EpgDialogConfirmButton(
    vm: MainViewModel,
    urlDialog: MutableState<Boolean>,
    auswahl: MutableState<EpgPrefs.Auswahl>,
    urlText: MutableState<String>
) {
    TextButton(
        onClick = remember(vm) { {
          urlDialog.value = false
          vm.setzeEpgAuswahl(auswahl.value, urlText.value)
        } }
      ) {
        Text("Übernehmen")
      }
}
