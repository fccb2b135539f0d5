/*
 * Copies or moves a JSON-selected set of files from the activity's source document tree into named
 * folders under its destination tree, and shows progress in a notification. run first turns the
 * list into a map of lowercased file names to folder names and indexes the source tree once
 * through bridge.buildSourceTreeMap. It then goes through each selected name: it waits for the
 * network, finds or creates the destination folder, skips names already in that folder, and
 * streams the bytes across. Destination folder URIs and each folder's child names are cached in
 * maps that live only for one run. The finally block releases the activity's wake and Wi-Fi locks,
 * cancels the notification, and reports both counts on the main thread.
 */
package com.seldevel.vpsstudio

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Holds the inputs for one run; an operation of "move" deletes each source after it is placed, and
 * any other value leaves sources in place.
 */
class ResilientIoTask(
    private val bridge: MainActivity.AndroidBridge,
    private val fileListJson: String,
    private val notificationManager: NotificationManager,
    private val notificationBuilder: NotificationCompat.Builder,
    private val activity: MainActivity,
    private val operation: String,
    private val serviceIntent: Intent
) {
    /**
     * The counters are declared outside the try so that the finally block can report partial
     * progress after an exception.
     */
    suspend fun run() {
        var processedCount = 0
        var totalCount = 0
        try {
            val jsonArray = JSONArray(fileListJson)

            // Lowercased file name -> folder it should be placed in
            val selectedFilesMap = HashMap<String, String>()
            // An entry may be an object with "file" and "folder" or a plain string, which gets
            // "VIP_Selected". A repeated name overwrites the earlier entry, so ["a.JPG",
            // {"file":"a.jpg","folder":"X"}] leaves one key, a.jpg, mapped to X.
            for (i in 0 until jsonArray.length()) {
                var targetFileName = ""
                var assignedFolder = "VIP_Selected"

                val obj = jsonArray.optJSONObject(i)
                if (obj != null) {
                    targetFileName = obj.optString("file", "").trim().lowercase()
                    // Each of the characters \ / : * ? " < > | becomes an underscore, so "A/B"
                    // becomes the folder name "A_B".
                    assignedFolder = obj.optString("folder", "VIP_Selected").trim()
                        .replace(Regex("[\\\\/:*?\"<>|]"), "_")
                } else {
                    targetFileName = jsonArray.optString(i, "").trim().lowercase()
                }

                if (targetFileName.isNotEmpty()) selectedFilesMap[targetFileName] = assignedFolder
            }
            // totalCount counts distinct names, not JSON entries, and stays 0 for an empty list,
            // in which case the loop below never runs.
            totalCount = selectedFilesMap.size

            // The !! here and below throws if no source or destination was chosen; the catch logs
            // it and the finally still reports the counts.
            val sTreeDocumentId = DocumentsContract.getTreeDocumentId(activity.sourceUri!!)
            val fullSrcPath = File(activity.getFullPathFromTreeUri(activity.sourceUri!!))
            // If the resolved path has no final name component, "VIP_Folder" is used as the root
            // name.
            val rootDirName = if (fullSrcPath.name.isEmpty()) "VIP_Folder" else fullSrcPath.name

            val sourceTreeMap = HashMap<String, MainActivity.SourceDocInfo>()
            // The resulting map is looked up below by the lowercased selected name.
            bridge.buildSourceTreeMap(activity.sourceUri!!, sTreeDocumentId, rootDirName, sourceTreeMap)

            val dTreeDocumentId = DocumentsContract.getTreeDocumentId(activity.destUri!!)
            val dParentUri = DocumentsContract.buildDocumentUriUsingTree(activity.destUri!!, dTreeDocumentId)

            val createdFoldersCache = HashMap<String, Uri>()
            val existingFilesInFoldersCache = HashMap<String, HashSet<String>>()

            for ((targetFileName, assignedFolder) in selectedFilesMap) {
                // Wait for the network before processing each file
                while (!activity.isNetworkAvailable()) {
                    notificationBuilder.setContentTitle("VPS Studio - इंटरनेट कनेक्शन नहीं है")
                        .setContentText("कनेक्शन आते ही कार्य स्वतः शुरू हो जाएगा...")
                    notificationManager.notify(activity.NOTIFICATION_ID, notificationBuilder.build())
                    // The loop polls every 3 seconds and has no timeout, so the run waits for as
                    // long as the network is down.
                    delay(3000L)
                }

                val srcInfo = sourceTreeMap[targetFileName]
                if (srcInfo == null) {
                    // Names missing from the source index count as processed, so the progress can
                    // still reach the total.
                    processedCount++
                    continue
                }
                // "VIP_Selected" means keep the file's own parent folder name, for example
                // "Photos"; any other folder value is used as given.
                val finalFolderName = if (assignedFolder != "VIP_Selected") assignedFolder else srcInfo.parentFolderName
                val srcDocId = srcInfo.docId
                val mimeType = srcInfo.mimeType

                var destFolderUri: Uri? = createdFoldersCache[finalFolderName]

                if (destFolderUri == null) {
                    val dChildrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(activity.destUri!!, dTreeDocumentId)
                    // Only the direct children of the destination root are searched, by exact,
                    // case-sensitive display name.
                    activity.contentResolver.query(dChildrenUri, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { cursor ->
                        while (cursor.moveToNext()) {
                            if (cursor.getString(1) == finalFolderName) {
                                destFolderUri = DocumentsContract.buildDocumentUriUsingTree(activity.destUri!!, cursor.getString(0))
                                break
                            }
                        }
                    }
                    if (destFolderUri == null) {
                        // If creation returns null, nothing is cached, this file is skipped
                        // without being counted, and the next file for the same folder repeats the
                        // lookup.
                        destFolderUri = DocumentsContract.createDocument(activity.contentResolver, dParentUri, DocumentsContract.Document.MIME_TYPE_DIR, finalFolderName)
                    }
                    destFolderUri?.let { createdFoldersCache[finalFolderName] = it }
                }

                destFolderUri?.let { targetFolder ->
                    val existingNames = existingFilesInFoldersCache.getOrPut(finalFolderName) {
                        val s = HashSet<String>()
                        val targetDocId = DocumentsContract.getDocumentId(targetFolder)
                        val targetChildrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(activity.destUri!!, targetDocId)
                        activity.contentResolver.query(targetChildrenUri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { cursor ->
                            while (cursor.moveToNext()) {
                                val name = cursor.getString(0)
                                if (name != null) s.add(name.trim().lowercase())
                            }
                        }
                        s
                    }

                    if (!existingNames.contains(targetFileName)) {
                        val sourceFileUri = DocumentsContract.buildDocumentUriUsingTree(activity.sourceUri!!, srcDocId)
                        var originalFileName = targetFileName

                        // Because srcInfo was found, the key is always present. The loop only
                        // queries the source display name to recover its original case, and it
                        // falls back to the lowercased name if the query returns no row.
                        for (key in sourceTreeMap.keys) {
                            if (key == targetFileName) {
                                // We need the actual file name for clean export
                                val tempCursor = activity.contentResolver.query(sourceFileUri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
                                tempCursor?.use { if (it.moveToFirst()) originalFileName = it.getString(0) }
                                break
                            }
                        }

                        // The new document gets the source's MIME type and display name inside the
                        // resolved folder.
                        val destFileUri = DocumentsContract.createDocument(activity.contentResolver, targetFolder, mimeType, originalFileName)
                        destFileUri?.let { dUri ->
                            val copied = activity.contentResolver.openInputStream(sourceFileUri)?.use { inputStream ->
                                activity.contentResolver.openOutputStream(dUri)?.use { outputStream ->
                                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                    var read: Int
                                    // read returns -1 at end of stream; only the bytes actually
                                    // read are written each pass.
                                    while (inputStream.read(buffer).also { read = it } != -1) {
                                        outputStream.write(buffer, 0, read)
                                    }
                                    true
                                }
                            } == true
                            // Without both streams nothing is copied: the empty copy is removed, and the
                            // source is kept and not counted.
                            if (!copied) {
                                DocumentsContract.deleteDocument(activity.contentResolver, dUri)
                                return@let
                            }

                            // For a move, the source is deleted only after a successful copy.
                            if (operation == "move") {
                                DocumentsContract.deleteDocument(activity.contentResolver, sourceFileUri)
                            }
                            existingNames.add(targetFileName)
                            // If createDocument returned null, the file is neither copied nor
                            // counted.
                            processedCount++
                        }
                    } else {
                        // Already present in the target folder, count as processed
                        if (operation == "move") {
                            // For a move, a name already in the target folder just has its source
                            // deleted, with no copy.
                            DocumentsContract.deleteDocument(activity.contentResolver, DocumentsContract.buildDocumentUriUsingTree(activity.sourceUri!!, srcDocId))
                        }
                        processedCount++
                    }
                }

                // Update notification with progress bar percentage
                val percentage = ((processedCount.toFloat() / totalCount.toFloat()) * 100).toInt()
                // The integer percentage truncates, so 3 of 8 shows 37%. totalCount is at least 1
                // whenever this runs.
                notificationBuilder.setProgress(totalCount, processedCount, false)
                    .setContentTitle("VPS Studio - कार्य प्रगति पर: $percentage%")
                    .setContentText("$processedCount / $totalCount फाइलें प्रोसेस हो चुकी हैं")
                    .setStyle(NotificationCompat.BigTextStyle().bigText("फोल्डर: $finalFolderName\n$processedCount / $totalCount फाइलें पूरी हुईं"))
                notificationManager.notify(activity.NOTIFICATION_ID, notificationBuilder.build())
            }
        } catch (e: Exception) {
            // Any exception ends the loop, leaving the remaining files untouched; only the message
            // is logged.
            Log.e("VPSApp", "IO Error: ${e.message}")
        } finally {
            if (activity.wakeLock?.isHeld == true) activity.wakeLock?.release()
            if (activity.wifiLock?.isHeld == true) activity.wifiLock?.release()
            notificationManager.cancel(activity.NOTIFICATION_ID)

            // finishOnMain is called on the main dispatcher with the counts reached, which can be
            // below totalCount.
            withContext(Dispatchers.Main) {
                activity.finishOnMain(serviceIntent, processedCount, totalCount)
            }
        }
    }
}
