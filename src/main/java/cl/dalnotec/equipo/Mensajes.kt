package cl.dalnotec.equipo

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Recibe los mensajes FCM y los muestra como aviso. */
class Mensajes : FirebaseMessagingService() {

    override fun onMessageReceived(m: RemoteMessage) {
        val data = m.data
        // Fields in the data payload win over the notification payload; the title falls back to a
        // fixed text when neither has one.
        val titulo = data["titulo"] ?: m.notification?.title ?: "Terror Equipo"
        // A missing body becomes an empty string, so the notice always gets a non-null text.
        val cuerpo = data["cuerpo"] ?: m.notification?.body.orEmpty()
        Avisos.mostrar(this, titulo, cuerpo, data["url"], data["etiqueta"])
    }

    // Guarda el token nuevo para que la web pueda leerlo.
    override fun onNewToken(token: String) = Preferencias.guardarToken(this, token)
}
