package cl.dalnotec.equipo

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.webkit.JavascriptInterface
import androidx.core.app.NotificationManagerCompat

/** Canal Android↔web expuesto a la página. */
class Puente(private val act: MainActivity) {

    @JavascriptInterface fun version(): String = BuildConfigInfo.version(act)

    /** Token FCM de este dispositivo; vacío si aún no se ha guardado */
    @JavascriptInterface fun tokenPush(): String = Preferencias.token(act)

    /** Si los avisos de la app están activados */
    @JavascriptInterface fun avisosActivos(): Boolean =
        NotificationManagerCompat.from(act).areNotificationsEnabled()

    /**
     * JavascriptInterface calls arrive off the UI thread, so the activity work is posted to it.
     */
    @JavascriptInterface fun abrirAjustesAvisos() { act.runOnUiThread { act.abrirAjustesAvisos() } }

    @JavascriptInterface fun entrarGoogle(clientId: String) { act.runOnUiThread { act.entrarGoogle(clientId) } }

    @JavascriptInterface fun reintentar() { act.reintentar() }

    @Suppress("DEPRECATION")
    @JavascriptInterface fun vibrar(ms: Int) {
        // Does nothing if the device gives no vibrator service.
        val v = act.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        // Duration is clamped to 50–3000 ms; for example 10 becomes 50 and 5000 becomes 3000.
        val d = ms.toLong().coerceIn(50, 3000)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            v.vibrate(VibrationEffect.createOneShot(d, VibrationEffect.DEFAULT_AMPLITUDE))
        else v.vibrate(d)
    }

    /**
     * Uses the "prueba" tag and no URL.
     */
    @JavascriptInterface fun probarAviso() {
        Avisos.mostrar(act, "🔔 Prueba de aviso",
            "Así te sonará cuando una mesa te llame o un pedido esté listo.", null, "prueba")
    }
}
