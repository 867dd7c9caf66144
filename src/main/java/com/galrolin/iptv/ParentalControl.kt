/*
 * Guards the app with a parental PIN and offers two Compose screens that use it. ParentalControl
 * keeps only a hex SHA-256 hash of the PIN plus an enabled flag in private SharedPreferences.
 * PinGate is a keypad that calls onUnlocked once the typed digits hash to the stored value.
 * PinSettings sets, changes or removes the PIN and updates the flag through setPin and disable.
 * Both screens keep their typed input in remember state, so a screen that leaves composition
 * starts empty again.
 */
package com.galrolin.iptv

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Kindersicherung per PIN.
 *
 * Die PIN wird nie im Klartext gespeichert, nur als SHA-256-Pruefwert.
 */
object ParentalControl {
    private const val PREFS = "galrolin_iptv_parental"
    private const val K_PIN_HASH = "pin_hash"
    private const val K_ENABLED = "pin_enabled"

    /**
     * MODE_PRIVATE keeps the preference file readable only by this app.
     */
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A PIN that was never set reads as disabled, because the default is false.
     */
    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(K_ENABLED, false)

    /**
     * The 32 digest bytes become 64 lowercase hex characters. setPin and verify both use this same
     * encoding, so their string compare matches.
     */
    private fun hash(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(pin.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    fun setPin(ctx: Context, pin: String) {
        // The hash and the flag are written in one edit, so they change together. apply updates
        // the in-memory values at once and writes to disk in the background.
        prefs(ctx).edit().putString(K_PIN_HASH, hash(pin)).putBoolean(K_ENABLED, true).apply()
    }

    fun disable(ctx: Context) {
        // Removing the hash means any later verify returns false until setPin runs again.
        prefs(ctx).edit().remove(K_PIN_HASH).putBoolean(K_ENABLED, false).apply()
    }

    /** Prueft eine eingetragene PIN gegen den gespeicherten Pruefwert. */
    fun verify(ctx: Context, pin: String): Boolean {
        // With no stored hash, every entry is rejected rather than accepted.
        val stored = prefs(ctx).getString(K_PIN_HASH, null) ?: return false
        return stored == hash(pin)
    }
}

/** Fragt die Eltern-PIN ab. Ruft bei korrekter Eingabe onUnlocked auf. */
@Composable
fun PinGate(onUnlocked: () -> Unit) {
    val ctx = LocalContext.current
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    // Twelve keys chunked by three give four rows: 1–3, 4–6, 7–9, then C, 0 and ⌫.
    val keys = remember { listOf("1","2","3","4","5","6","7","8","9","C","0","⌫") }
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0B0E14)).padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("🔒", fontSize = 40.sp)
        Spacer(Modifier.height(12.dp))
        Text("PIN eingeben", color = Color(0xFFE8EEFC), fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(20.dp))
        // sechs Punkte als Eingabe-Anzeige
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Six dots show progress. Dot i is lit while i < pin.length, e.g. "123" lights dots 0
            // to 2.
            for (i in 0 until 6) {
                Box(
                    modifier = Modifier.size(14.dp).background(
                        if (i < pin.length) Color(0xFFFFC94D) else Color(0xFF232C42),
                        androidx.compose.foundation.shape.CircleShape)
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The error text stays until the next key press, because every onClick first sets error
        // back to false.
        if (error) Text("Falsche PIN", color = Color(0xFFFF6B6B), fontSize = 14.sp)
        Spacer(Modifier.height(20.dp))
        // Nummernfeld
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            keys.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { k ->
                        androidx.compose.material3.Surface(
                            onClick = {
                                error = false
                                when {
                                    // dropLast on an empty entry leaves it empty, so backspace
                                    // never fails.
                                    k == "⌫" -> pin = pin.dropLast(1)
                                    k == "C" -> pin = ""
                                    // A PIN has 4 to 6 digits, so verification runs from the fourth
                                    // digit on; a sixth digit that still does not match clears the
                                    // entry. Further digits are ignored once six are entered.
                                    pin.length < 6 -> {
                                        pin += k
                                        // With stored PIN 1234, the fourth digit unlocks at once.
                                        // With stored 123456, the check also runs after "1234" and
                                        // "12345", fails silently, and entry continues. The entry
                                        // is not cleared after an unlock.
                                        if (pin.length >= 4 && ParentalControl.verify(ctx, pin)) onUnlocked()
                                        else if (pin.length == 6) { error = true; pin = "" }
                                    }
                                }
                            },
                            modifier = Modifier.size(120.dp, 64.dp),
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
                            color = Color(0xFF141A2A)
                        ) { Box(contentAlignment = Alignment.Center) {
                            Text(k, color = Color(0xFFE8EEFC), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        } }
                    }
                }
            }
        }
    }
}

/** PIN anlegen/ändern/entfernen. */
@Composable
fun PinSettings() {
    val ctx = LocalContext.current
    // The enabled flag is read once on first composition. After that it changes only through this
    // screen's save and remove actions.
    var enabled by remember { mutableStateOf(ParentalControl.isEnabled(ctx)) }
    // A null mode hides every form, leaving just the status row.
    var mode by remember { mutableStateOf<String?>(null) }   // "set", "change", "remove"
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var current by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }

    // reset also clears msg, so success paths set their message after calling reset, or it would
    // be wiped.
    fun reset() { mode = null; pin = ""; confirm = ""; current = ""; msg = null }

    if (!enabled) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Kindersicherung: Aus", color = TxtDim, fontSize = 14.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = { mode = "set" }) { Text("PIN setzen", color = Color(0xFFFFC94D), fontSize = 13.sp) }
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Kindersicherung: An", color = Color(0xFF6FCF9F), fontSize = 14.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = { mode = "change" }) { Text("Ändern", color = Color(0xFFC4D0FF), fontSize = 13.sp) }
            TextButton(onClick = { mode = "remove" }) { Text("Entfernen", color = Danger, fontSize = 13.sp) }
        }
    }

    if (mode == "remove") {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 10.dp)) {
            // An edit is accepted only if the whole new value is at most six digits. A paste such
            // as "12a4" is dropped entirely and the previous value is kept.
            OutlinedTextField(value = pin, onValueChange = { if (it.length <= 6 && it.all(Char::isDigit)) pin = it },
                label = { Text("Aktuelle PIN") }, singleLine = true, modifier = Modifier.width(200.dp))
            Spacer(Modifier.width(10.dp))
            // Removing needs the current PIN. On a match, the hash is deleted and the screen falls
            // back to the "Aus" state.
            Button(onClick = {
                if (ParentalControl.verify(ctx, pin)) { ParentalControl.disable(ctx); enabled = false; reset(); msg = "PIN entfernt" }
                else msg = "Falsche PIN"
            }) { Text("Entfernen") }
            Spacer(Modifier.width(10.dp))
            TextButton(onClick = { reset() }) { Text("Abbrechen") }
        }
    } else if (mode == "set" || mode == "change") {
        Column(modifier = Modifier.padding(top = 10.dp)) {
            if (mode == "change") {
                OutlinedTextField(value = current, onValueChange = { if (it.length <= 6 && it.all(Char::isDigit)) current = it },
                    label = { Text("Aktuelle PIN") }, singleLine = true, modifier = Modifier.width(280.dp))
                Spacer(Modifier.height(8.dp))
            }
            OutlinedTextField(value = pin, onValueChange = { if (it.length <= 6 && it.all(Char::isDigit)) pin = it },
                label = { Text(if (mode == "set") "Neue PIN (4–6 Ziffern)" else "Neue PIN") },
                singleLine = true, modifier = Modifier.width(280.dp))
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = confirm, onValueChange = { if (it.length <= 6 && it.all(Char::isDigit)) confirm = it },
                label = { Text("PIN wiederholen") }, singleLine = true, modifier = Modifier.width(280.dp))
            Spacer(Modifier.height(8.dp))
            Row {
                // The checks run in order: the old PIN in change mode, then a minimum length of 4,
                // then a match with the confirmation. The first failing check sets the message.
                // With current "0000" wrong, new "12" gives only "Falsche PIN".
                Button(onClick = {
                    when {
                        mode == "change" && !ParentalControl.verify(ctx, current) -> msg = "Falsche PIN"
                        pin.length < 4 -> msg = "PIN muss mindestens 4 Ziffern haben"
                        pin != confirm -> msg = "PINs stimmen nicht überein"
                        else -> { ParentalControl.setPin(ctx, pin); enabled = true; reset(); msg = "PIN gesetzt" }
                    }
                }) { Text("Speichern") }
                Spacer(Modifier.width(10.dp))
                TextButton(onClick = { reset() }) { Text("Abbrechen") }
            }
        }
    }
    // One line shows both errors and success text, and it stays until reset or the next message
    // replaces it.
    msg?.let { Text(it, color = TxtDim, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
}
