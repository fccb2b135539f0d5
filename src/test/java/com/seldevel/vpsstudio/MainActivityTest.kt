package com.seldevel.vpsstudio

import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ContentProviderController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val storage = TemporaryFolder()
    private lateinit var activity: MainActivity

    private fun file(path: String, text: String? = null) =
        File(storage.root, path).apply { if (text != null) { parentFile!!.mkdirs(); writeText(text) } }

    private fun pageAnswer() = shadowOf(activity.webView).lastEvaluatedJavascript

    private fun chooseFolders() {
        PhoneHost.pick(activity, "Shoot") { PhoneHost.bridge(activity).selectSourceFolder() }
        PhoneHost.pick(activity, "Out") { PhoneHost.bridge(activity).selectDestFolder() }
    }

    @Before
    fun start() {
        file("Shoot/a.jpg", "a-bytes")
        file("Shoot/Sub/b.jpg", "b-bytes")
        file("Out").mkdirs()
        activity = PhoneHost.start(storage.root)
    }

    @Test
    fun startLoadsThePageWithTheBridge() {
        assertEquals(MainActivity.PAGE_URL, shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("Android") is MainActivity.AndroidBridge)
    }

    @Test
    fun copyPutsFilesInNamedAndSourceParentFolders() {
        chooseFolders()
        PhoneHost.process(activity, """[{"file":"a.jpg","folder":"Ravi"},"b.JPG"]""", "copy")
        assertEquals("a-bytes", file("Out/Ravi/a.jpg").readText())
        assertEquals("b-bytes", file("Out/Sub/b.jpg").readText())
        assertTrue(file("Shoot/a.jpg").exists() && file("Shoot/Sub/b.jpg").exists())
        assertTrue(pageAnswer()!!.contains("onAndroidTaskComplete('success', 2, 2, '0.0')"))
        val app = shadowOf(activity.application)
        assertEquals(TaskService::class.java.name, app.nextStartedService.component!!.className)
        assertEquals(TaskService::class.java.name, app.nextStoppedService.component!!.className)
    }

    @Test
    fun moveDeletesSourcesAndCopiesNoNameTwice() {
        file("Out/Shoot/a.jpg", "kept")
        chooseFolders()
        PhoneHost.process(activity, """["a.jpg","b.jpg","missing.jpg"]""", "move")
        assertEquals("kept", file("Out/Shoot/a.jpg").readText())
        assertEquals("b-bytes", file("Out/Sub/b.jpg").readText())
        assertFalse(file("Shoot/a.jpg").exists() || file("Shoot/Sub/b.jpg").exists())
        // a name that the source lacks counts as processed
        assertTrue(pageAnswer()!!.contains("onAndroidTaskComplete('success', 3, 3, '0.0')"))
    }

    @Test
    fun moveKeepsTheSourceWhenNoStreamOpens() {
        chooseFolders()
        ContentProviderController.of(object : StorageProvider() { override fun openFile(uri: Uri, mode: String) = null })
            .create(StorageProvider.AUTHORITY)
        PhoneHost.process(activity, """["a.jpg"]""", "move")
        assertTrue(file("Shoot/a.jpg").exists())
        assertFalse(file("Out/Shoot/a.jpg").exists())
        assertTrue(pageAnswer()!!.contains("onAndroidTaskComplete('error', 1, 0, '0.0')"))
    }

    @Test
    fun copyWithNoFoldersChosenAnswersError() {
        PhoneHost.process(activity, """["a.jpg"]""", "copy")
        assertTrue(pageAnswer()!!.contains("onAndroidTaskComplete('error', 1, 0, '0.0')"))
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(activity.wakeLock!!.isHeld || activity.wifiLock!!.isHeld)
    }

    @Test
    fun uploadHandsEveryFileOrNullToThePageInput() {
        val received = PhoneHost.upload(activity, "Shoot")!!.map { DocumentsContract.getDocumentId(it) }
        assertEquals(setOf("primary:Shoot/a.jpg", "primary:Shoot/Sub/b.jpg"), received.toSet())
        assertEquals("window.androidFolderName = 'Shoot';", pageAnswer())
        file("Empty").mkdirs()
        assertNull(PhoneHost.upload(activity, "Empty"))
        assertEquals("No photos found!", ShadowToast.getTextOfLatestToast())
        assertNull(PhoneHost.upload(activity, null))
    }

    @Test
    fun deleteUploadedRemovesOnlyTheMatchingFile() {
        file("Out/Ravi/a.jpg", "a")
        file("Out/Ravi/c.jpg", "c")
        val bridge = PhoneHost.bridge(activity)
        bridge.deleteUploaded("Ravi", "a.jpg")
        assertTrue(file("Out/Ravi/a.jpg").exists())
        PhoneHost.pick(activity, "Out") { bridge.selectDestFolder() }
        bridge.deleteUploaded("ravi", "a.jpg")
        assertTrue(file("Out/Ravi/a.jpg").exists())
        bridge.deleteUploaded("Ravi", " A.JPG")
        assertFalse(file("Out/Ravi/a.jpg").exists())
        assertTrue(file("Out/Ravi/c.jpg").exists())
    }
}
