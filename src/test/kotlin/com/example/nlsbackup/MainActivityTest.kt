/*
 * Robolectric tests launch MainActivity and check what it leaves behind: settings screens it
 * starts, toasts, broadcast intents, and the log and backup files in the shadow Downloads folder.
 * The activity does all its work while the launch helper runs, so each test sets its state first.
 * That state can be a denied app-op, a written backup.xml, a registered receiver or a refusing
 * Application. The restore tests wait six seconds before checking deletion, because they expect
 * files to go only after launch returns.
 */
package com.example.nlsbackup

import android.app.AppOpsManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every broadcast must name this explicit component, and tests compare each sent intent's
     * component with it.
     */
    private val vendor = ComponentName("com.nlscan.nlsbackuprecovery", "com.nlscan.nlsbackuprecovery.receiver.DataReceiver")
    private lateinit var downloads: File
    private lateinit var backup: File

    @Before
    fun storage() {
        // Registers an external storage directory so the public Downloads path resolves to a
        // shadowed folder. Whether backup.xml exists there decides between restore and backup.
        ShadowEnvironment.addExternalDir("sdcard")
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        backup = File(downloads, "backup.xml")
    }

    /**
     * setup() drives create, start and resume, so the activity finishes its work inside this call.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun log() = File(downloads, "backup_restore_log.txt").readText()

    /**
     * MODE_ERRORED makes the all-files check fail for this uid. Tests that skip this call still
     * reach the broadcast, so the default mode counts as granted.
     */
    private fun denyAllFilesAccess() = app.getSystemService(AppOpsManager::class.java)!!.setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED
    )

    @Test
    fun launcherStartsMainActivityLabelledAppName() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.nlsbackup")
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(launcher, 0)!!.activityInfo.name)
        assertEquals(app.getString(R.string.app_name), app.applicationInfo.loadLabel(app.packageManager))
    }

    @Test
    fun withoutAccessAsksForItAndSendsNothing() {
        denyAllFilesAccess()
        val activity = launch()
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.action)
        // The package URI sends the user to this app's own access page.
        assertEquals("package:com.example.nlsbackup", asked.dataString)
        assertEquals("Please grant All Files Access permission.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }

    @Test
    fun withoutAppScreenFallsBackToGeneralAccessScreen() {
        denyAllFilesAccess()
        // With checkActivities on, starting an intent that nothing resolves throws. The per-app
        // screen therefore fails, and only the general action resolves, through the filter below.
        shadowOf(app).checkActivities(true)
        val settings = ComponentName("com.android.settings", "com.android.settings.AllFilesAccess")
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        shadowOf(app.packageManager).addIntentFilterForActivity(settings,
            IntentFilter(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(launch()).nextStartedActivity.action)
    }

    @Test
    fun withoutBackupFileRequestsFullBackup() {
        assertTrue(launch().isFinishing)
        // single() fails on zero broadcasts or on more than one.
        val sent = shadowOf(app).broadcastIntents.single()
        assertEquals("com.nlscan.action.backuprecovery", sent.action)
        assertEquals(vendor, sent.component)
        assertEquals("backup", sent.getStringExtra("cmd"))
        assertEquals("all", sent.getStringExtra("app"))
        assertEquals(backup.absolutePath, sent.getStringExtra("path"))
        // Matches exactly one timestamped line ending in a newline, so the log holds nothing else.
        assertTrue(log().matches(Regex("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] Backing up configuration to ${backup.absolutePath}\n")))
    }

    @Test
    fun installedReceiverGetsTheCommandOnce() {
        // A matching receiver is installed, and single() then shows the command still goes out
        // exactly once.
        shadowOf(app.packageManager).addReceiverIfNotPresent(vendor)
        shadowOf(app.packageManager).addIntentFilterForReceiver(vendor, IntentFilter("com.nlscan.action.backuprecovery"))
        launch()
        assertEquals("backup", shadowOf(app).broadcastIntents.single().getStringExtra("cmd"))
    }

    @Test
    fun backupFileIsRestoredThenDeletedWithItsImages() {
        backup.writeText("<backup/>")
        // This name starts with the backup file's name, so it counts as one of its images;
        // other.png does not and must survive.
        val image = File(downloads, "backup.xml_1.png").apply { writeText("png") }
        val other = File(downloads, "other.png").apply { writeText("png") }
        launch()
        val sent = shadowOf(app).broadcastIntents.single()
        assertEquals("restore", sent.getStringExtra("cmd"))
        assertEquals(backup.absolutePath, sent.getStringExtra("path"))
        assertTrue(log().contains("Restoring configuration from ${backup.absolutePath}"))
        Thread.sleep(6000)
        assertFalse(backup.exists() || image.exists())
        assertTrue(other.exists())
        assertTrue(log().contains("File ${image.absolutePath} deleted after restore."))
    }

    /**
     * Every broadcast throws SecurityException, as if delivery were refused.
     */
    class RefusingApp : Application() {
        override fun sendBroadcast(intent: Intent) { throw SecurityException() }
    }

    @Test
    @Config(application = RefusingApp::class)
    fun backupFileIsKeptWhenRestoreCannotBeSent() {
        backup.writeText("<backup/>")
        launch()
        Thread.sleep(6000)
        // Even after the wait, a restore that was never sent leaves the backup in place.
        assertTrue(backup.exists())
    }
}
