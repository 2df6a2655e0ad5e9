/*
 * Robolectric tests that build a MainActivity and check the WebView client's request answers, the
 * "Android" bridge calls, notifications from Mensajes and Puente, and Google sign-in.
 * CuentaGoogleDePrueba shadows the platform CredentialManager, so the static token decides whether
 * sign-in succeeds or fails. Work posted to the main looper, such as reloads and sign-in
 * callbacks, only runs when a test calls idle.
 */
package cl.dalnotec.equipo

import android.app.*
import android.content.Context
import android.credentials.*
import android.net.Uri
import android.os.*
import android.provider.Settings
import android.webkit.WebResourceRequest
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.messaging.RemoteMessage
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*

/** Stand-in for Google's sign-in service: a credential with [token], or none if null. */
@Implements(CredentialManager::class)
class CuentaGoogleDePrueba {
    // Static, so it keeps its value between tests. Each test that depends on it sets it first.
    companion object { var token: String? = null }

    // The callback goes through the given executor. From MainActivity this is the main executor,
    // so the result only arrives after idle.
    @Implementation
    fun getCredential(c: Context, r: GetCredentialRequest, s: CancellationSignal?, e: Executor,
                      cb: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) = e.execute {
        val g = token?.let { GoogleIdTokenCredential.Builder().setId("a").setIdToken(it).build() }
        // With no credential, MainActivity evaluates alEntrarGoogle(null).
        if (g == null) cb.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL))
        else cb.onResult(GetCredentialResponse(Credential(g.type, g.data)))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CuentaGoogleDePrueba::class])
class EquipoTest {
    /**
     * JUnit makes a new EquipoTest instance for each test, so each test gets a fresh activity,
     * WebView shadow and bridge.
     */
    private val act = Robolectric.setupActivity(MainActivity::class.java)
    private val web = shadowOf(act.web)
    private val puente = web.getJavascriptInterface("Android") as Puente
    private val avisos = shadowOf(act.getSystemService(NotificationManager::class.java))

    /** The WebView client's answer, "status type body"; null: the network. */
    private fun servir(url: String, metodo: String = "GET") = web.webViewClient.shouldInterceptRequest(act.web,
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, f, _ ->
            if (f.name == "getUrl") Uri.parse(url) else metodo } as WebResourceRequest)
        ?.run { "$statusCode $mimeType " + data.reader().readText() }

    /**
     * Runs queued main-thread tasks, such as runOnUiThread posts and credential callbacks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun arranca() {
        val r = servir(web.lastLoadedUrl)
        println(web.lastLoadedUrl + " -> " + r)
        assertEquals(MainActivity.INICIO, web.lastLoadedUrl)
        // The start page must be answered locally as HTML, not left to the network.
        assertTrue(r!!.startsWith("200 text/html"))
    }

    @Test fun umbral() {
        val s = "https://sitio.example/"
        // Upper-case host with www and a missing trailing slash are expected to get the same
        // answer as the app.html path.
        assertEquals(servir(s + "terror/equipo-umbral-app/app.html"), servir("https://WWW.sitio.example/terror/equipo-umbral"))
        assertEquals("200 text/css body{}\n", servir(s + "terror/umbral-app/base.css"))
        assertEquals("404 text/javascript ", servir(s + "sw.js"))
        // A POST, another host, plain http and a path with ".." are all expected to fall through
        // to the network.
        assertEquals(List(4) { null }, listOf(servir(s + "sw.js", "POST"), servir("https://otro.example/sw.js"),
            servir("http://sitio.example/sw.js"), servir(s + "terror/umbral-app/../eq/app.html")))
    }

    @Test fun puente() {
        val antes = listOf(puente.version(), puente.tokenPush(), puente.avisosActivos())
        Robolectric.setupService(Mensajes::class.java).onNewToken("t")
        avisos.setNotificationsEnabled(false)
        // Before: version, an empty push token, notifications enabled. After: the token "t", then
        // disabled.
        assertEquals(listOf("1.0", "", true, "t", false), antes + puente.tokenPush() + puente.avisosActivos())
        // Called from a background thread, the reload waits in the main queue, so the count stays
        // 0 until idle.
        Thread { puente.reintentar() }.apply { start(); join() }
        assertEquals(0, web.reloadInvocations)
        idle()
        assertEquals(1, web.reloadInvocations)
        puente.abrirAjustesAvisos()
        assertEquals(act.packageName, shadowOf(act).nextStartedActivity.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        val v = shadowOf(act.getSystemService(Vibrator::class.java))
        // The test expects vibrar to clamp durations: 10 becomes 50 and 5000 becomes 3000.
        assertEquals(listOf(50L, 3000L), listOf(10, 5000).map { puente.vibrar(it); v.milliseconds })
    }

    @Test fun avisos() {
        val s = Robolectric.setupService(Mensajes::class.java)
        s.onMessageReceived(RemoteMessage.Builder("x").addData("titulo", "T").addData("url", "https://a").build())
        // A message with no data still posts a notice, with the title "Terror Equipo".
        s.onMessageReceived(RemoteMessage.Builder("x").build())
        puente.probarAviso()
        // Both test notices share the tag "prueba" and so the same id, and the second replaces the
        // first. The untagged messages use nanoTime ids, so both stay.
        puente.probarAviso()
        val a = avisos.activeNotifications.associateBy { "${it.tag} " + it.notification.extras[Notification.EXTRA_TITLE] }
        assertEquals(setOf("null T", "null Terror Equipo", "prueba 🔔 Prueba de aviso"), a.keys)
        val i = shadowOf(a["null T"]!!.notification.contentIntent).savedIntent
        // Launching the saved tap intent builds a new activity that loads the message's url extra.
        assertEquals("https://a", shadowOf(Robolectric.buildActivity(MainActivity::class.java, i).setup().get().web).lastLoadedUrl)
    }

    @Test fun entrarGoogle() {
        for (t in listOf("e30.eyJzdWIiOiIxIn0.c2ln", null)) {
            CuentaGoogleDePrueba.token = t
            puente.entrarGoogle("id")
            idle()
            // The expected token has no characters to escape, so plain quotes match
            // JSONObject.quote. A null token gives a bare null.
            assertEquals("alEntrarGoogle(${t?.let { "\"$it\"" }})", web.lastEvaluatedJavascript)
        }
    }
}
