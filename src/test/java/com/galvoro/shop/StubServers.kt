/*
 * Prepares the JVM and each simulated app process: loading the listener class starts the upload
 * and push-relay servers once, and the two functions give every app start a fresh process state.
 * startAppProcess calls dropWorkManager first, so the manifest's initializers build WorkManager
 * again instead of finding the previous test's instance.
 */
package com.galvoro.shop

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.junit.runner.notification.RunListener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import servers.PushRelay
import servers.UploadServer
import java.net.HttpURLConnection
import java.net.URL

/**
 * Starts the stand-in servers of stubs/servers once per test JVM, before any test: surefire registers
 * this listener (pom.xml), so `mvn test` and the start command (`-Dtest=AppStart`) both reach them.
 * Robolectric loads the app's classes again in its sandbox, so what the servers keep lives in files,
 * and the relay's URL in the system property `push.relay.url`.
 */
class StubServers : RunListener() {
    companion object {
        init {
            UploadServer.start()
            // PushRelay.start returns the relay's URL, which startAppProcess and the staff tests
            // read back from this property.
            System.setProperty("push.relay.url", PushRelay.start())
            // One handshake now, while the JDK's own providers come first: Robolectric later puts
            // Conscrypt first JVM-wide, and the JDK's TLS classes cannot set themselves up with its EC.
            (URL("https://${UploadServer.HOST}/files/-").openConnection() as HttpURLConnection).responseCode
        }
    }
}

/**
 * What a device gives the app at its process start: the providers of the merged manifest run
 * (WorkManager's start-up), an online network (WorkManager's CONNECTED constraint), and the push
 * relay stand-in as `notification_api_url`.
 */
fun startAppProcess(context: Context) {
    dropWorkManager()
    // Running InitializationProvider runs the start-up initializers the merged manifest lists.
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val online = ShadowNetworkCapabilities.newInstance()
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // The active network reports internet and validated capabilities, which the CONNECTED
    // constraint needs.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
    // apply writes to disk asynchronously, but the value is readable in memory at once.
    context.getSharedPreferences("pos_prefs", Context.MODE_PRIVATE).edit()
        .putString("notification_api_url", System.getProperty("push.relay.url")).apply()
}

/** Ends the process's WorkManager: Robolectric keeps the library's singletons from test to test. */
fun dropWorkManager() {
    // Clearing the delegate and nulling both static singletons by reflection makes the next
    // start-up build them anew.
    WorkManagerImpl.setDelegate(null)
    for ((type, field) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance")) {
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}
