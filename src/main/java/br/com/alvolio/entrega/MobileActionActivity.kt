package br.com.alvolio.entrega

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity

/**
 * A mobile action sent by push (MobileActionPayload in the intent's extras): the user carries it out
 * (call, WhatsApp or SMS to the contact), then the result goes to the server as "completed" or
 * "canceled" and the screen closes.
 */
open class MobileActionActivity : ComponentActivity() {
    var actionId: String = ""
    var resultReported = false
    private lateinit var payload: MobileActionPayload
    private var openedAtMs = 0L
    private var carriedOut = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        payload = MobileActionPayload(
            extra("id"), extra("kind"), extra("phone"), extra("contactName"), extra("message"), extra("leadId"),
        )
        actionId = payload.id
        openedAtMs = SystemClock.elapsedRealtime()
        val kind = payload.kind.lowercase()
        val verb = when {
            "whats" in kind -> "Enviar WhatsApp"
            "sms" in kind -> "Enviar SMS"
            else -> "Ligar"
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
        }
        root.addView(TextView(this).apply {
            textSize = 22f
            text = "$verb para ${payload.contactName.ifBlank { payload.phone }}"
        })
        if (payload.message.isNotBlank()) root.addView(TextView(this).apply { text = payload.message })
        if (actionId.isBlank() || payload.phone.isBlank()) {
            root.addView(TextView(this).apply { text = "Ação inválida." })
            root.addView(button("Fechar") { MobileActionFinishAction(this).invoke() })
        } else {
            root.addView(button(verb) { carryOut(kind) })
            // A result is reported once, even if a second tap lands before the screen closes.
            root.addView(button("Concluído") { if (!resultReported) MobileActionCompleteAction(this, payload.phone, elapsedSeconds()).invoke() })
            root.addView(button("Cancelar") { if (!resultReported) MobileActionCancelAction(this).invoke() })
        }
        setContentView(root)
    }

    override fun onRestart() {
        super.onRestart()
        // Back from the dialer or the messenger: asks whether the action was done.
        if (carriedOut && !resultReported) {
            AlertDialog.Builder(this)
                .setMessage("A ação foi concluída?")
                .setPositiveButton("Sim") { _, _ -> MobileActionCompleteAltAction(this, payload.phone, elapsedSeconds()).invoke() }
                .setNegativeButton("Não", null)
                .show()
        }
    }

    private fun carryOut(kind: String) {
        val phone = payload.phone.filter { it.isDigit() || it == '+' }
        val intent = when {
            "whats" in kind -> Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/${phone.trimStart('+')}?text=${Uri.encode(payload.message)}"))
            "sms" in kind -> Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone")).putExtra("sms_body", payload.message)
            else -> Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
        }
        try {
            startActivity(intent)
            carriedOut = true
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Nenhum aplicativo para esta ação.", Toast.LENGTH_LONG).show()
        }
    }

    private fun elapsedSeconds(): Int = ((SystemClock.elapsedRealtime() - openedAtMs) / 1000).toInt()

    private fun extra(name: String): String = intent.getStringExtra(name).orEmpty().trim()

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    }
}
