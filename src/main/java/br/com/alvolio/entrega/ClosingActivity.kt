package br.com.alvolio.entrega

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity

/**
 * Cena de encerramento: aparece sobre o fundo escuro e, terminada a animação, fecha o app ou, com
 * "next_pairing", segue para o pareamento.
 */
open class ClosingActivity : ComponentActivity() {
    lateinit var root: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this)
        root.alpha = 0f
        root.setBackgroundColor(Color.parseColor("#0B1020"))
        val web = WebView(this)
        web.setBackgroundColor(Color.TRANSPARENT)
        web.webViewClient = object : WebViewClient() {
            // Once the scene is drawn, ScriptResultCallback mode 0 fades the root in.
            override fun onPageFinished(view: WebView, url: String?) {
                @Suppress("UNCHECKED_CAST")
                view.evaluateJavascript("document.readyState", ScriptResultCallback(this@ClosingActivity, 0) as ValueCallback<String>)
            }
        }
        web.loadDataWithBaseURL(null, PAGE, "text/html", "utf-8", null)
        root.addView(web)
        setContentView(root)
        root.postDelayed({ afterAnimation() }, 1_400L)
    }

    private fun afterAnimation() {
        if (isFinishing || isDestroyed) return
        if (intent.getBooleanExtra("next_pairing", false)) {
            startActivity(Intent(this, PairingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        } else {
            // Closes the main screen under it as well.
            finishAffinity()
        }
        overridePendingTransition(0, 0)
    }

    private companion object {
        const val PAGE = "<html><body style=\"margin:0;height:100vh;display:flex;align-items:center;" +
            "justify-content:center;background:transparent;color:#fff;font-family:sans-serif\">" +
            "<h2 style=\"animation:f 1s ease-out\">Até logo</h2><style>@keyframes f{from{opacity:0}}</style></body></html>"
    }
}
