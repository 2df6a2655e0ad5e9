/*
 * Keeps the FCM token under key "fcm" in private shared preferences; the service writes it, and
 * token() returns it or "" when unset.
 */
package cl.dalnotec.equipo

import android.content.Context

/** Token FCM entre onNewToken (servicio) y la app. */
object Preferencias {
    private const val ARCHIVO = "mickky"

    /**
     * apply() writes to disk in the background but updates memory at once, so token() reads the
     * new value immediately.
     */
    fun guardarToken(ctx: Context, t: String) =
        ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)
            .edit().putString("fcm", t).apply()

    fun token(ctx: Context): String =
        ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)
            .getString("fcm", "") ?: ""
}
