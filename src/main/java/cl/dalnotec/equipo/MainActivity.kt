/*
 * Hosts a web page in a WebView, routes every page request through Umbral.responder first, and
 * exposes a Puente object to page script under the name "Android". The start URL comes from the
 * launching intent's "url" extra, or INICIO when it is absent, so a notification built with a URL
 * can open that page directly. Google sign-in runs through Credential Manager, and the ID token
 * goes back into the page by evaluating alEntrarGoogle. Because web is lateinit, onCreate must run
 * before reintentar or entrarGoogle, or they throw.
 */
package cl.dalnotec.equipo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject

/** La app del equipo en un WebView, con Puente como "Android". */
class MainActivity : Activity() {
    /**
     * Set only in onCreate. It is public so tests can reach the WebView and its shadow.
     */
    lateinit var web: WebView

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        web = WebView(this)
        // JavaScript must be on for page script to reach the "Android" interface added below.
        web.settings.run { javaScriptEnabled = true; domStorageEnabled = true }
        web.addJavascriptInterface(Puente(this), "Android")
        web.webViewClient = object : WebViewClient() {
            // WebView calls this off the UI thread. A null return lets the request go to the
            // network as usual.
            override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest) =
                Umbral.responder(this@MainActivity, r)
        }
        setContentView(web)
        web.loadUrl(intent.getStringExtra(URL) ?: INICIO)
    }

    fun abrirAjustesAvisos() = startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))

    /**
     * Bridge calls can come from other threads, so the reload is posted to the UI thread.
     */
    fun reintentar() = runOnUiThread { web.reload() }

    /** Pasa el ID token de Google a alEntrarGoogle de la página, o null si no se pudo. */
    fun entrarGoogle(clientId: String) {
        // Passing false lists every Google account on the device, not only those that already
        // authorized this client.
        val pedido = GetCredentialRequest.Builder().addCredentialOption(GetGoogleIdOption.Builder()
            .setServerClientId(clientId).setFilterByAuthorizedAccounts(false).build()).build()
        // The callback runs on the main executor, so alEntrar can touch the WebView directly.
        CredentialManager.create(this).getCredentialAsync(this, pedido, null,
            ContextCompat.getMainExecutor(this),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                // JSONObject.quote turns the token into a quoted, escaped JavaScript string, so a
                // token abc runs alEntrarGoogle("abc").
                override fun onResult(r: GetCredentialResponse) = alEntrar(JSONObject.quote(
                    GoogleIdTokenCredential.createFrom(r.credential.data).idToken))
                // Any failure, such as no credential, passes a bare JavaScript null.
                override fun onError(e: GetCredentialException) = alEntrar("null")
            })
    }

    private fun alEntrar(token: String) = web.evaluateJavascript("alEntrarGoogle($token)", null)

    companion object {
        const val INICIO = "https://sitio.example/terror/equipo-umbral/"
        const val URL = "url"
    }
}
