package cl.dalnotec.equipo

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream

/**
 * Modo umbral: para los hosts propios sirve la app del equipo desde los assets del APK;
 * el service worker del sitio se bloquea (404).
 */
object Umbral {

    /**
     * Exact host match after lowercasing; every other host goes to the network untouched.
     */
    private val PROPIOS = setOf("sitio.example", "www.sitio.example")

    /**
     * no-store keeps the WebView from caching the asset responses.
     */
    private val CABECERAS = mapOf(
        "Cache-Control" to "no-store",
        "Access-Control-Allow-Origin" to "*",
    )

    /**
     * Type comes only from the extension; unknown extensions are sent as octet-stream.
     */
    private fun tipo(a: String): String = when {
        a.endsWith(".html") -> "text/html"
        a.endsWith(".js") -> "text/javascript"
        a.endsWith(".css") -> "text/css"
        a.endsWith(".json") -> "application/json"
        a.endsWith(".webp") -> "image/webp"
        a.endsWith(".png") -> "image/png"
        a.endsWith(".svg") -> "image/svg+xml"
        else -> "application/octet-stream"
    }

    private fun archivo(ctx: Context, a: String): WebResourceResponse? {
        val t = tipo(a)
        // Only text and JSON types get a charset.
        val cs = if (t.startsWith("text/") || t.contains("json")) "utf-8" else null
        // A missing asset yields null, so the request falls through to the network.
        return try {
            WebResourceResponse(t, cs, 200, "OK", CABECERAS, ctx.assets.open(a))
        } catch (_: Exception) { null }
    }

    /** Respuesta del asset o null para dejar correr la petición normal. */
    fun responder(ctx: Context, req: WebResourceRequest): WebResourceResponse? {
        val u = req.url
        // Only HTTPS GET requests are intercepted.
        if (req.method != "GET" || u.scheme != "https") return null
        if (u.host?.lowercase() !in PROPIOS) return null
        val p = u.path ?: return null
        if (p == "/sw.js") {
            // Service worker del sitio: se responde 404 para que no se registre
            return WebResourceResponse("text/javascript", "utf-8", 404, "Not Found", CABECERAS,
                ByteArrayInputStream(ByteArray(0)))
        }
        // Matches the entry page with or without a trailing slash.
        if (p.matches(Regex("^/terror/equipo-umbral/?$"))) return archivo(ctx, "umbral/eq/app.html")
        // Paths holding ".." are refused so they cannot reach outside the folder;
        // /terror/equipo-umbral-app/js/a.js maps to umbral/eq/js/a.js.
        if (p.startsWith("/terror/equipo-umbral-app/") && ".." !in p)
            return archivo(ctx, "umbral/eq/" + p.removePrefix("/terror/equipo-umbral-app/"))
        if (p.startsWith("/terror/umbral-app/") && ".." !in p)
            return archivo(ctx, "umbral/app/" + p.removePrefix("/terror/umbral-app/"))
        return null
    }

}
