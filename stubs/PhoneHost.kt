// Stand-in for the phone around the app: starts MainActivity under Robolectric over the storage stand-in
// (-Dstorage=DIR), then plays the page, the user and the system pickers for the job named by -Djob.
// Run: mvn -q test -Dtest=PhoneHost -Dstorage=DIR [-Dsource=PATH] [-Ddest=PATH] [-Djob=copy|move|upload|delete ...]
package com.seldevel.vpsstudio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhoneHost {
    companion object {
        /** Starts the app over [storage] */
        fun start(storage: File): MainActivity {
            StorageProvider.register(storage)
            return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }

        fun bridge(activity: MainActivity) = shadowOf(activity.webView).getJavascriptInterface("Android") as MainActivity.AndroidBridge

        /** Runs [open], then answers the folder picker it opened with [path]'s tree, or cancels it when [path] is null */
        fun pick(activity: MainActivity, path: String?, open: () -> Unit) {
            open()
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(request, if (path == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
                path?.let { Intent().setData(StorageProvider.treeUri(it)) })
        }

        /** Runs the main looper until [done], as the phone would while the app's background work goes on */
        fun runUntil(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 30_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "no answer in 30 s" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }

        /** Copies or moves [files] as the page would, and waits until the page is told the outcome */
        fun process(activity: MainActivity, files: String, operation: String) {
            bridge(activity).processFiles(files, operation)
            runUntil { shadowOf(activity.webView).lastEvaluatedJavascript != null }
        }

        /** Opens the page's file input, answers the folder picker with [path], and returns what the input received */
        fun upload(activity: MainActivity, path: String?): Array<Uri>? {
            var answered = false
            var received: Array<Uri>? = null
            pick(activity, path) {
                activity.webView.webChromeClient!!.onShowFileChooser(activity.webView, { received = it; answered = true }, null)
            }
            runUntil { answered }
            return received
        }
    }

    @Test
    fun run() {
        val activity = start(File(System.getProperty("storage", ".")).absoluteFile)
        println("page: ${shadowOf(activity.webView).lastLoadedUrl}")
        System.getProperty("source")?.let { pick(activity, it) { bridge(activity).selectSourceFolder() } }
        System.getProperty("dest")?.let { pick(activity, it) { bridge(activity).selectDestFolder() } }
        when (val job = System.getProperty("job")) {
            "copy", "move" -> process(activity, System.getProperty("files", "[]"), job)
            "upload" -> println("input: ${upload(activity, System.getProperty("folder"))?.toList()}")
            "delete" -> bridge(activity).deleteUploaded(System.getProperty("folder", ""), System.getProperty("file", ""))
        }
        println("javascript: ${shadowOf(activity.webView).lastEvaluatedJavascript}")
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
    }
}
