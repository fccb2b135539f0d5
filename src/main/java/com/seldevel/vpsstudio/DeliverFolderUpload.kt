/*
 * Collects document URIs from a picked folder tree and gives them to the WebView's pending
 * file-chooser callback, along with the folder's name. The callback and WebView are used only
 * inside the Main dispatcher block.
 */
package com.seldevel.vpsstudio

import android.net.Uri
import android.provider.DocumentsContract
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Folder-upload: tree से upload के लिए files निकालो और WebView को दो */
internal suspend fun MainActivity.deliverFolderUpload(treeUri: Uri) {
    val uriList = ArrayList<Uri>()
    try {
        val treeDocId = DocumentsContract.getTreeDocumentId(treeUri)
        // Scan errors are swallowed, so any URIs gathered before a failure are still delivered.
        scanTreeRecursivelyForUpload(treeUri, treeDocId, uriList)
    } catch (e: Exception) { /* scan errors are ignored */ }
    // Uses the last path segment, falling back to "VIP_Folder" when the path or its name is empty.
    val folderName = getFullPathFromTreeUri(treeUri).let { if (it.isNotEmpty()) File(it).name.ifEmpty { "VIP_Folder" } else "VIP_Folder" }

    withContext(Dispatchers.Main) {
        if (uriList.isNotEmpty()) {
            // Backslashes are escaped before quotes so the name stays a valid single-quoted JS
            // string.
            webView.evaluateJavascript("window.androidFolderName = '${folderName.replace("\\", "\\\\").replace("'", "\\'")}';", null)
            filePathCallback?.onReceiveValue(uriList.toTypedArray())
        } else {
            Toast.makeText(this@deliverFolderUpload, "No photos found!", Toast.LENGTH_LONG).show()
            filePathCallback?.onReceiveValue(null)
        }
        filePathCallback = null
    }
}
