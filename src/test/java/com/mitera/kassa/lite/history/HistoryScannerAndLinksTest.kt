/*
 * Drives the barcode scanner and the outbound links under Robolectric. showCamera draws a code
 * with ZXing into a temporary PNG and publishes its path in the kassa.camera.image system
 * property. scanFor then builds the scanner from the intent the calling screen started, idles the
 * looper until the scanner finishes, and delivers its result back to that screen. setUp gives each
 * test fresh app state, and tearDown clears the image property and leaves AppState, so no picture
 * or singleton carries over to the next test. The other tests cover the scanner's result messages,
 * the flash toggle, and the share, help and privacy intents.
 */
package com.mitera.kassa.lite.history

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.EditText
import android.widget.ImageButton
import com.google.android.gms.vision.barcode.Barcode
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.mitera.kassa.lite.AppState
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.StubServer
import com.mitera.kassa.lite.barcode.scanner.BarcodeScannerActivity
import com.mitera.kassa.lite.dara.main.MainActivity
import com.mitera.kassa.lite.dara.settings.SettingsActivity
import com.mitera.kassa.lite.history.HistoryFixture.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Native graphics mode gives bitmaps real pixel data. Without it, the PNG written by showCamera
 * would reach the scanner with nothing to decode.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryScannerAndLinksTest {
    @Before
    fun setUp() {
        HistoryFixture.forgetSingletons()
    }

    @After
    fun tearDown() {
        // Each showCamera call points this property at a new file. Clearing it here stops a later
        // test from scanning a leftover picture.
        System.clearProperty("kassa.camera.image")
        AppState.leave()
    }

    /** Puts a picture of the code in front of the camera stand-in. */
    private fun showCamera(text: String, format: BarcodeFormat) {
        // QR codes are requested at 400×400, and linear formats at 400×120, because a
        // one-dimensional code only needs width. The image below is sized from the returned
        // matrix, so it follows whatever size ZXing actually produced.
        val matrix = MultiFormatWriter().encode(text, format, 400, if (format == BarcodeFormat.QR_CODE) 400 else 120)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height)
            // A set module in the BitMatrix becomes a black pixel and every other module becomes
            // white. This gives the scanner plain black-on-white contrast.
            image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        // Every call makes its own temporary file, which is removed when the JVM exits. A second
        // showCamera in the same test simply moves the property to the newer image.
        val file = File.createTempFile("camera", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        System.setProperty("kassa.camera.image", file.path)
    }

    /** Runs the scanner the screen asked for and hands its result back to that screen. */
    private fun scanFor(screen: Activity, request: ShadowActivity.IntentForResult): BarcodeScannerActivity {
        // This fails fast if the screen started something other than the scanner. Otherwise the
        // result below would be routed to the wrong request.
        assertEquals(BarcodeScannerActivity.REQUEST_CODE_SCANN, request.requestCode)
        val scanner = Robolectric.buildActivity(BarcodeScannerActivity::class.java, request.intent).setup().get()
        // Decoding runs through the looper, so the scanner's result code and intent are only set
        // once it has called finish.
        StubServer.idleUntil { scanner.isFinishing }
        // Robolectric does not route activity results by itself. receiveResult invokes the
        // screen's onActivityResult for the request that matches the original intent.
        shadowOf(screen).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        return scanner
    }

    /**
     * The main screen's scan icon starts the scanner for a result. The returned request is what
     * scanFor checks and later answers.
     */
    private fun scanButtonOnMain(main: MainActivity): ShadowActivity.IntentForResult {
        main.findViewById<android.view.View>(R.id.btn_scann_bar_code_img).performClick()
        return shadowOf(main).nextStartedActivityForResult
    }

    @Test
    fun aScannedCardFillsTheMainFormAndAScannedSellerQrFillsTheSettings() {
        HistoryFixture.eurSeller()
        // With the camera already granted, the scanner goes straight to decoding. The next test
        // leaves the permission out to reach the refusal path.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The scanned text reaches the card field and a toast as the 16 digits grouped in fours,
        // as the two asserts below show.
        showCamera(";INM04000123412341234?", BarcodeFormat.CODE_128)
        val scanner = scanFor(main, scanButtonOnMain(main))
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals("4000 1234 1234 1234", main.findViewById<EditText>(R.id.edCartNum).text.toString())
        assertEquals("4000 1234 1234 1234", ShadowToast.getTextOfLatestToast())

        // Settings is started with plain startActivity rather than for a result, so the test
        // builds it from the next started intent.
        HistoryFixture.buttonWithText(main, "Settings").performClick()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // A QR holding JSON with key and id fills the id and key fields of the settings screen.
        showCamera("""{"key":"rubShopKey1001","id":"1001"}""", BarcodeFormat.QR_CODE)
        settings.findViewById<android.view.View>(R.id.btn_scann_bar_code).performClick()
        scanFor(settings, shadowOf(settings).nextStartedActivityForResult)
        assertEquals("1001", settings.findViewById<EditText>(R.id.edId).text.toString())
        assertEquals("rubShopKey1001", settings.findViewById<EditText>(R.id.edKey).text.toString())

        // Plain text that is not JSON is rejected with the invalid-code toast.
        showCamera("seller 1001", BarcodeFormat.QR_CODE)
        settings.findViewById<android.view.View>(R.id.btn_scann_bar_code).performClick()
        scanFor(settings, shadowOf(settings).nextStartedActivityForResult)
        assertEquals("The scanned code is not valid.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theScannersOtherOutcomesShowTheirMessagesOnTheMainScreen() {
        HistoryFixture.eurSeller()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // no camera permission: the scanner asks, is refused and says so
        val request = scanButtonOnMain(main)
        // The camera permission was never granted here, so the scanner requests it during setup.
        // The next lines answer that request with a denial.
        val scanner = Robolectric.buildActivity(BarcodeScannerActivity::class.java, request.intent).setup().get()
        val asked = shadowOf(scanner).lastRequestedPermission
        scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals("No access to the camera.", ShadowToast.getTextOfLatestToast())

        // The scanner is bypassed here. Each call clicks scan to get a fresh request and delivers
        // a hand-made result code and content. Toasts are reset first, so a combination that shows
        // no toast returns null.
        fun answer(code: Int, content: String?): String? {
            ShadowToast.reset()
            val data = Intent().apply { if (content != null) putExtra(BarcodeScannerActivity.ACTIVITY_RESULT_INTENT_CONTENT, content) }
            shadowOf(main).receiveResult(scanButtonOnMain(main).intent, code, data)
            return ShadowToast.getTextOfLatestToast()
        }
        // Content that is not a card number is rejected even though the result code is RESULT_OK.
        assertEquals("The scanned code is not valid.", answer(Activity.RESULT_OK, "4000-1234"))
        assertEquals("Scanner returned nothing (code 14).", answer(Activity.RESULT_OK, null))
        assertEquals("Scanner error 11: camera broke", answer(BarcodeScannerActivity.ACTIVITY_RESULT_CODE_ERROR_SCANNER, "camera broke"))
        // An unrecognised result code gets the generic unknown-error message. A cancelled scan,
        // checked next, shows no toast at all.
        assertEquals("Unknown scanner error 10.", answer(5, ""))
        assertNull(answer(Activity.RESULT_CANCELED, null))
    }

    @Test
    fun theFlashButtonToggles() {
        // No seller is needed for this test. The scanner is launched directly with a QR-only
        // format list, and the camera is granted so setup does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intent = Intent(app, BarcodeScannerActivity::class.java)
            .putIntegerArrayListExtra(BarcodeScannerActivity.BUNDLE_KEY_BAR_CODE_FORMAT_INDEX_LIST, arrayListOf(Barcode.QR_CODE))
        val scanner = Robolectric.buildActivity(BarcodeScannerActivity::class.java, intent).setup().get()
        val flash = scanner.findViewById<ImageButton>(R.id.flashButton)
        // getDrawable returns a new instance on each call, so the asserts compare constant states,
        // which are shared by drawables of the same resource.
        val on = app.getDrawable(R.drawable.baseline_flash_on_white_36dp)!!.constantState
        val off = app.getDrawable(R.drawable.baseline_flash_off_white_36dp)!!.constantState

        // The first click shows the flash-on icon and the second shows flash-off, so the button
        // starts in the off state.
        flash.performClick()
        assertEquals(on, flash.background.constantState)
        flash.performClick()
        assertEquals(off, flash.background.constantState)
    }

    @Test
    fun shareHelpAndPrivacyStartTheirIntents() {
        HistoryFixture.eurSeller()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Activities started during setup are dropped, so nextStartedActivity below is the share
        // intent.
        shadowOf(main).clearNextStartedActivities()

        HistoryFixture.buttonWithText(main, "Share").performClick()
        val share = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals("Try the Kassa Lite app.", share.getStringExtra(Intent.EXTRA_TEXT))

        main.findViewById<android.view.View>(R.id.btn_help).performClick()
        val help = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertEquals("https://docs.example/app-help", help.dataString)

        // The privacy link lives on the settings screen, which is built here without an intent.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<android.view.View>(R.id.text_privacy_link).performClick()
        val privacy = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals("https://example.com/privacy", privacy.dataString)
    }
}
