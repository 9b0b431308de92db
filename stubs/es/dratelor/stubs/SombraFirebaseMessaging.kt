/*
 * Stand-in for Firebase's token service under Robolectric, which can't be reached here: a
 * Robolectric shadow of FirebaseMessaging whose getInstance() needs no Firebase app and whose
 * getToken() hands back, as a completed Task, one token made at random for this run of the app
 * (loaded through robolectric.properties).
 */
package es.dratelor.stubs

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(FirebaseMessaging::class)
class SombraFirebaseMessaging {
    @Implementation
    fun __constructor__() {}

    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(token)

    companion object {
        val token = "token-" + UUID.randomUUID()
        private val instancia by lazy { Shadow.newInstanceOf(FirebaseMessaging::class.java) }

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging = instancia
    }
}
