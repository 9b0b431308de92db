/*
 * The Application that Robolectric creates in place of the device's (robolectric.properties): it
 * adds the device parts that Robolectric lacks, here the AndroidKeyStore stand-in, before the app
 * runs.
 */
package es.dratelor.stubs

import android.app.Application

class AplicacionDispositivo : Application() {
    override fun onCreate() {
        super.onCreate()
        LlaveroAndroid.instalar()
    }
}
