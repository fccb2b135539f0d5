/*
 * Deletes an uploaded file from the chosen destination tree through the Storage Access Framework.
 * It first finds a top-level folder by exact display name, then the first file inside it whose
 * trimmed, lowercased name matches. Any exception is logged and swallowed, so the caller never
 * learns whether a delete happened.
 */
package com.seldevel.vpsstudio

import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log

/** Upload-successful file को target folder से delete करो */
internal fun MainActivity.autoDeleteUploaded(folderName: String, fileName: String) {
    try {
        // Without a granted destination tree there is nothing to delete, so the function returns
        // quietly.
        val currentDestUri = destUri ?: return
        val destDocId = DocumentsContract.getTreeDocumentId(currentDestUri)
        val destFolderUri = DocumentsContract.buildChildDocumentsUriUsingTree(currentDestUri, destDocId)

        var targetFolderUri: Uri? = null
        contentResolver.query(destFolderUri, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val dName = c.getString(1)
                // Folder names match exactly and case-sensitively, and the first match wins.
                if (dName == folderName) {
                    targetFolderUri = DocumentsContract.buildDocumentUriUsingTree(currentDestUri,
                        c.getString(0))
                    break
                }
            }
        }
        // If no folder matches, nothing is deleted.
        val targetUri = targetFolderUri ?: return
        val targetDocId = DocumentsContract.getDocumentId(targetUri)
        val targetChildrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(currentDestUri, targetDocId)

        contentResolver.query(targetChildrenUri, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // Trim whitespace and case-insensitive match
                val rawName = c.getString(1).trim().lowercase()
                // Example: a listed " IMG_1.JPG " equals a requested "img_1.jpg".
                val targetName = fileName.trim().lowercase()
                
                if (rawName == targetName) {
                    val docUri = DocumentsContract.buildDocumentUriUsingTree(currentDestUri, c.getString(0))
                    // Only the first matching file is deleted, even when duplicates share the
                    // normalized name.
                    DocumentsContract.deleteDocument(contentResolver, docUri)
                    break
                }
            }
        }
    } catch (e: Exception) {
        Log.e("VPSApp", "Auto-Delete Error: ${e.message}")
    }
}
