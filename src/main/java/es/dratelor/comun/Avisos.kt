/*
 * The device's push token from Firebase Cloud Messaging.
 */
package es.dratelor.comun

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Avisos {
    /** El token de avisos de este móvil, o null si no se puede obtener (sin Firebase o sin red). */
    suspend fun token(contexto: Context): String? = withContext(Dispatchers.IO) {
        try {
            Tasks.await(FirebaseMessaging.getInstance().token)
        } catch (_: Exception) {
            null
        }
    }
}
