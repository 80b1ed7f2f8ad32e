/*
 * Tests, under Robolectric, that the image sync worker uploads pending product images and that
 * push notices are stored whether or not the relay can be reached. Each test gets a fresh owner
 * from TestShop, so Firestore documents never carry over from another test. waitUntil polls a
 * condition while draining the main looper.
 */
package com.galvoro.shop

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.galvoro.shop.utils.NotificationUtils
import com.galvoro.shop.workers.ImageSyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import servers.PushRelay
import java.io.File
import java.net.ServerSocket
import java.net.URL

@RunWith(AndroidJUnit4::class)
class SyncTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before fun start() {
        startAppProcess(context)
        TestShop.newOwner()
    }

    @After fun stop() = dropWorkManager()

    @Test fun workerUploadsPendingProductImagesAndStoresTheirUrls() {
        // Byte i of each image is i*7 plus the id's length, e.g. byte 3 of p1 is 3*7+2 = 23, so
        // the download check below compares real content.
        val images = listOf("p1", "p2").associateWith { id ->
            val file = File(context.filesDir, "$id.jpg").apply { writeBytes(ByteArray(2000) { (it * 7 + id.length).toByte() }) }
            // The product starts with a local file URI and requiresSync true, and the loop below
            // expects the worker to replace the URI and clear the flag.
            TestShop.set("products/$id", mapOf("name" to id, "imageProduct" to "file://${file.absolutePath}", "requiresSync" to true))
            file.readBytes()
        }
        // as ui/SaveProduct.kt enqueues it after a save
        val request = OneTimeWorkRequest.Builder(ImageSyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        val workManager = WorkManager.getInstance(context)
        workManager.enqueue(request)
        // isFinished also covers failed and cancelled work, so a failed upload reaches the
        // assertions instead of timing out.
        waitUntil { workManager.getWorkInfoById(request.id).get()?.state?.isFinished == true }
        for ((id, bytes) in images) {
            val product = TestShop.get("products/$id")!!
            val url = product["imageProduct"] as String
            assertTrue(url, url.startsWith("https://api.upload-host.example/files/"))
            assertEquals(false, product["requiresSync"])
            assertArrayEquals(bytes, URL(url).readBytes())
        }
    }

    @Test fun pushNotificationIsStoredAndSentToTheRelay() {
        runBlocking { NotificationUtils.sendPushNotification(context, "স্টক কম", "চাল: ২ বাকি", "stock") }
        val notice = TestShop.list("notifications").single()
        assertEquals(listOf("স্টক কম", "চাল: ২ বাকি", "stock", false), listOf(notice["title"], notice["message"], notice["type"], notice["isRead"]))
        // Each relay line is parsed as one JSON object, and matching on the title picks this
        // notice out of any other lines.
        val sent = PushRelay.received.readLines().map { org.json.JSONObject(it) }.single { it.getString("title") == "স্টক কম" }
        assertEquals("চাল: ২ বাকি", sent.getString("body"))
    }

    @Test fun pushNotificationIsStoredWhenTheRelayIsDown() {
        // Port 0 binds a free port, and closing it at once leaves nothing listening there, so the
        // send cannot connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        context.getSharedPreferences("pos_prefs", Context.MODE_PRIVATE).edit()
            .putString("notification_api_url", "https://localhost:$closedPort/send_notification.php").apply()
        runBlocking { NotificationUtils.sendPushNotification(context, "হাজিরা", "রাশেদ উপস্থিত", "attendance") }
        assertEquals("হাজিরা", TestShop.list("notifications").single()["title"])
    }

    /**
     * Gives up with IllegalStateException after 20 seconds, and each 50 ms round first runs the
     * main-looper callbacks so that posted work can progress.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
