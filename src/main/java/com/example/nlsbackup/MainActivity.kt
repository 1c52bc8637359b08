/*
 * On launch, the activity makes sure it holds all-files access on Android 11 and later. It then
 * asks a fixed receiver for either a restore or a backup, choosing by whether backup.xml exists in
 * the public Downloads folder, and closes itself. The broadcast helper sends the intent once as
 * given, then again as explicit copies to other receivers that resolve it, and reports success if
 * any send went through. After a successful restore broadcast, a background thread waits, then
 * deletes backup.xml and its matching PNG files. logActivity appends every step to a log file in
 * Downloads.
 */
package com.example.nlsbackup

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Below API 30 the storage check is skipped, so the Downloads path is used without any
        // runtime permission request here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    // The per-package settings screen is tried first; if no activity handles it,
                    // the catch opens the general all-files-access list instead.
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                    Toast.makeText(this, "Please grant All Files Access permission.", Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                }
                // The activity ends without doing any work; the user must grant access and launch
                // it again for the backup or restore to run.
                finish()
                return
            }
        }

        // Runs on the main thread before finish closes the activity; only the deletion happens
        // later.
        executeBackupRestore()
        finish()
    }

    private fun executeBackupRestore() {
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val backupFile = File(path, "backup.xml")
        val backupFilePath = backupFile.absolutePath

        val intent = Intent("com.nlscan.action.backuprecovery").apply {
            component = ComponentName(
                "com.nlscan.nlsbackuprecovery",
                "com.nlscan.nlsbackuprecovery.receiver.DataReceiver"
            )
            // The same absolute path is sent for both commands, so a backup writes to the file
            // that a later launch treats as a restore source.
            putExtra("path", backupFilePath)
        }

        // An existing backup file triggers a restore, otherwise a full backup is requested
        if (backupFile.exists()) {
            intent.putExtra("cmd", "restore")
            logActivity("Restoring configuration from $backupFilePath")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Deletion is scheduled only when at least one send returned without throwing; the
            // 5000 ms wait does not confirm that the receiver has read the file.
            if (sendVendorBroadcastSafely(this, intent)) deleteFileAfterDelay(backupFilePath, 5000)
        } else {
            intent.putExtra("cmd", "backup")
            intent.putExtra("app", "all")
            logActivity("Backing up configuration to $backupFilePath")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            sendVendorBroadcastSafely(this, intent)
        }
    }

    companion object {
        /**
         * Returns true if any single send, implicit or explicit, did not throw; all exceptions are
         * swallowed, so a failure never reaches the caller.
         */
        fun sendVendorBroadcastSafely(context: Context, intent: Intent): Boolean {
            var ok = false

            try {
                context.applicationContext.sendBroadcast(intent)
                ok = true
            } catch (e: Throwable) {
            }

            // Also deliver an explicit copy to every other receiver that resolves the intent
            try {
                val pm = context.packageManager
                val receivers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.queryBroadcastReceivers(intent, PackageManager.ResolveInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    pm.queryBroadcastReceivers(intent, 0)
                }

                for (ri in receivers) {
                    val ai = ri.activityInfo
                    // Skips the receiver already named by the intent's component, since the first
                    // send targeted it; if the query returns that receiver plus one other, only
                    // the other gets a copy.
                    if (ComponentName(ai.packageName, ai.name) == intent.component) continue
                    // The copy keeps the action, extras and flags, and only the target class is
                    // replaced.
                    val explicit = Intent(intent).setClassName(ai.packageName, ai.name)
                    try {
                        context.applicationContext.sendBroadcast(explicit)
                        ok = true
                    } catch (e: Throwable) {
                    }
                }
            } catch (e: Throwable) {
            }

            return ok
        }

        fun logActivity(message: String) {
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val logFile = File(path, "backup_restore_log.txt")
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            val logMessage = "[$timestamp] $message\n"

            try {
                // Append mode adds to the log on each run instead of overwriting it.
                FileOutputStream(logFile, true).use { fos ->
                    fos.write(logMessage.toByteArray())
                }
                Log.d("NLSBackup", logMessage.trim())
            } catch (e: Exception) {
                Log.e("NLSBackup", "Error writing to log file", e)
            }
        }

        fun deleteFileAfterDelay(filePath: String, delayMillis: Long) {
            // A new executor is created for each call; the shutdown in finally lets its thread end
            // after this one task.
            val executor = Executors.newSingleThreadExecutor()
            executor.execute {
                try {
                    Thread.sleep(delayMillis)
                    val file = File(filePath)
                    if (file.delete()) {
                        logActivity("File $filePath deleted after restore.")
                    } else {
                        logActivity("Failed to delete file $filePath after restore.")
                    }

                    // Remove accompanying "<name>_*.png" files next to the deleted file
                    val parentDir = file.parentFile
                    val baseName = file.name
                    if (parentDir != null && parentDir.exists() && parentDir.isDirectory) {
                        // For backup.xml this matches names such as backup.xml_1.png, and the
                        // extension check ignores case.
                        val candidates = parentDir.listFiles { _, name ->
                            name.startsWith("${baseName}_") && name.endsWith(".png", ignoreCase = true)
                        }
                        // listFiles returns null on an I/O error, and in that case no PNG files
                        // are removed.
                        if (candidates != null) {
                            for (png in candidates) {
                                if (png.delete()) {
                                    logActivity("File ${png.absolutePath} deleted after restore.")
                                } else {
                                    logActivity("Failed to delete file ${png.absolutePath} after restore.")
                                }
                            }
                        }
                    }
                } catch (e: InterruptedException) {
                    // Only an interrupted sleep is caught here; a failed deletion shows up as a
                    // false result from delete and is logged above.
                    Log.e("NLSBackup", "Deletion interrupted", e)
                } finally {
                    executor.shutdown()
                }
            }
        }
    }
}
