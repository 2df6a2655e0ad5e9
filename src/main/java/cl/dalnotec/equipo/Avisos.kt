package cl.dalnotec.equipo

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Avisos del sistema; uno nuevo reemplaza al anterior de su misma etiqueta. */
object Avisos {
    private const val CANAL = "avisos"

    /** Al tocarlo abre MainActivity en [url], o en la entrada si es null. */
    fun mostrar(ctx: Context, titulo: String, cuerpo: String, url: String?, etiqueta: String?) {
        val nm = NotificationManagerCompat.from(ctx)
        nm.createNotificationChannel(NotificationChannelCompat.Builder(CANAL,
            NotificationManagerCompat.IMPORTANCE_HIGH).setName("Avisos").build())
        val id = etiqueta?.hashCode() ?: System.nanoTime().toInt()
        nm.notify(etiqueta, id, NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(titulo).setContentText(cuerpo)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(PendingIntent.getActivity(ctx, id, Intent(ctx, MainActivity::class.java)
                .putExtra(MainActivity.URL, url), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build())
    }
}
