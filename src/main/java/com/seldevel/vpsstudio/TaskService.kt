package com.seldevel.vpsstudio

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

/** Keeps the copy or move going with the screen off; the task updates its notification, notifyTaskComplete stops it */
class TaskService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, MainActivity.CHANNEL_ID).setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("VPS Studio").setOngoing(true).build()
        startForeground(MainActivity.TASK_NOTIFICATION_ID, notification)
        return START_NOT_STICKY
    }
}
