/*
 * Supplies the Application for Robolectric tests along with the per-test lifecycle hooks.
 * beforeTest and prepareTest do nothing, and afterTest drains the main looper once each test has
 * finished.
 */
package com.galvoro.shop

import android.app.Application
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method

/**
 * The test application (robolectric.properties). Compose's main dispatcher is one per JVM: a test
 * that ends with its callback still queued would leave it dead for every later test, so the main
 * looper is run empty after each test.
 */
class TestApp : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {}
    override fun prepareTest(test: Any) {}
    override fun afterTest(method: Method) = shadowOf(Looper.getMainLooper()).idle()
}
