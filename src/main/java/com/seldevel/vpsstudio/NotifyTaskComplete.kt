package com.seldevel.vpsstudio

import android.content.Intent
import android.widget.Toast

internal fun MainActivity.notifyTaskComplete(
    serviceIntent: Intent,
    uploadedCount: Int,
    totalFiles: Int
) {
    stopService(serviceIntent)

    // ┃━━--- स्टेटस तय करें ---━━┃
    val jsStatus = when {
        // A run with 0 of 0 files gives "error", since "success" also needs at least one upload.
        uploadedCount > 0 && uploadedCount == totalFiles -> "success" // ✅ सब ठीक
        uploadedCount > 0                                -> "partial" // ⚠️ कुछ ही files हुईं
        else                                             -> "error"   // ❌ कोई file नहीं हुई
    }
    // Calls the handler with counts if the page defines it, else the status-only one; if neither
    // exists nothing runs.
    webView.evaluateJavascript("if(typeof window.onAndroidTaskComplete === 'function') window.onAndroidTaskComplete('$jsStatus', $totalFiles, $uploadedCount, '0.0'); else if(typeof window.onTaskComplete === 'function') window.onTaskComplete('$jsStatus');", null)

    // The success toast shows only when every file was processed; the page is told any other status.
    if (jsStatus == "success") Toast.makeText(this, "कार्य सफलतापूर्वक पूरा हुआ!", Toast.LENGTH_LONG).show()
}
