/*
 * Base of the apps' push services: hands a new token to registrar, and shows each received message
 * as a notification that opens the app's launcher activity with the message's destino and elemento
 * extras, then tells alRecibir.
 */
package es.dratelor.comun

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

abstract class ServicioAvisos : FirebaseMessagingService() {

    /** Envía el token nuevo al portal. */
    abstract fun registrar(token: String)

    /** Se llama tras mostrar un aviso, con su destino ("avisos", "presupuestos", "facturas"...). */
    abstract fun alRecibir(destino: String)

    override fun onNewToken(token: String) = registrar(token)

    override fun onMessageReceived(mensaje: RemoteMessage) {
        val datos = mensaje.data
        val destino = datos["destino"].orEmpty()
        val abrir = packageManager.getLaunchIntentForPackage(packageName)!!
            .putExtra("destino", destino)
            .putExtra("elemento", datos["elemento"])
        val pendiente = PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), abrir,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val gestor = getSystemService(NotificationManager::class.java)!!
        gestor.createNotificationChannel(NotificationChannel(CANAL, "Avisos", NotificationManager.IMPORTANCE_DEFAULT))
        val aviso = NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_aviso)
            .setContentTitle(mensaje.notification?.title ?: datos["titulo"])
            .setContentText(mensaje.notification?.body ?: datos["texto"])
            .setContentIntent(pendiente)
            .setAutoCancel(true)
            .build()
        gestor.notify(System.currentTimeMillis().toInt(), aviso)
        alRecibir(destino)
    }

    private companion object {
        const val CANAL = "avisos"
    }
}
