/*
 * Checks that the main screen, with no seller saved, starts the settings screen. The stub server
 * is reached before the test, and the app's singletons are dropped after it.
 */
package com.mitera.kassa.lite

import com.mitera.kassa.lite.dara.main.MainActivity
import com.mitera.kassa.lite.dara.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After
    fun tearDown() = AppState.leave()

    /**
     * Reading server starts this sandbox's server if needed and points the two system properties
     * at it before any activity is built.
     */
    @Before
    fun server() { StubServer.server }

    @Test
    fun withoutSellerTheMainScreenOpensSettings() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
