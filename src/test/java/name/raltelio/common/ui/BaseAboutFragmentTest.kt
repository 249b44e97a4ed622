/*
 * Hosts a BaseAboutFragment subclass in an activity and walks its preferences: the build id and
 * launcher summaries, links that start activities, and the log mail guarded by a password dialog.
 * Package info and a home-screen resolver entry are faked before the activity starts, because the
 * summaries are read when the page is built. Each click is checked through the shadow activity's
 * queue of started intents, which nextStartedActivity takes in order.
 */
package name.raltelio.common.ui

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.garvatec.android.AppTestRunner
import name.raltelio.common.BaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@Config(application = BaseApp::class)
class BaseAboutFragmentTest {
    /**
     * The channel "test" given here is the last part of the build id summary.
     */
    class About : BaseAboutFragment() {
        override fun getChannel() = "test"
    }

    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (savedInstanceState == null)
                supportFragmentManager.beginTransaction().add(android.R.id.content, About(), "about").commitNow()
        }
    }

    @Test
    fun aboutPageOpensWebsiteMailPagesAndMailsTheLog() {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        // Version code 42 is what appears in the build id and in the mail text.
        pm.getInternalMutablePackageInfo(app.packageName).apply { versionName = "2.1"; versionCode = 42 }
        // A fake home activity, so the page can name the launcher package.
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.launcher"; name = "Home" } })
        // Any AsyncTask the page starts runs inline, so it has finished when the click returns.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val activity = Robolectric.buildActivity(Host::class.java).setup().get()
        val about = activity.supportFragmentManager.findFragmentByTag("about") as About
        val host = shadowOf(activity)

        assertEquals("42/google/test", about.findPreference<androidx.preference.Preference>("build_id")!!.summary)
        assertEquals("org.launcher", about.findPreference<androidx.preference.Preference>("launcher_pkg")!!.summary)
        // no licence menu in this build
        assertNull(about.findPreference("oss_licenses"))

        fun click(key: String) = about.onPreferenceTreeClick(about.findPreference(key)!!)
        assertTrue(click("website"))
        // The site link carries the package name and "about" as query parameters.
        assertEquals(Uri.parse("http://localhost?utm_source=${app.packageName}&utm_campaign=about"),
            host.nextStartedActivity.data)
        assertTrue(click("email"))
        val mail = host.nextStartedActivity
        assertEquals(app.getString(R.string.dev_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        // The mail body holds the same build id after a tab-separated label.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("App version:\t\t42/google/test"))
        for (page in listOf("permissions", "copyrights")) {
            assertTrue(click(page))
            val help = host.nextStartedActivity
            assertEquals(ComponentName(app, HelpActivity::class.java), help.component)
            // Both help pages open HelpActivity with a file URL under android_asset named after
            // the preference key.
            assertEquals("file:///android_asset/$page.html", help.getStringExtra("url"))
        }

        // the log goes out only after the support password
        click("send_log")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val password = dialog.findViewById<EditText>(R.id.password)!!
        // A wrong password shows try_again and starts no activity.
        password.setText("wrong")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.try_again), ShadowToast.getTextOfLatestToast())
        assertNull(host.nextStartedActivity)
        // The correct password is the sendlog_password string. With it, a send intent carrying the
        // log is started.
        password.setText(app.getString(R.string.sendlog_password))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val logMail = host.nextStartedActivity
        assertEquals(Intent.ACTION_SEND, logMail.action)
        val log = logMail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The log is served through a content provider whose authority is the package name plus
        // ".logprovider". Reading it through the resolver finds the support header.
        assertEquals("${app.packageName}.logprovider", log.authority)
        assertTrue(app.contentResolver.openInputStream(log)!!.bufferedReader().readText().contains("SUPPORT INFORMATION"))
        // A flag in the app preferences records that the password has been entered.
        assertTrue(BaseApp.getPreferences(app).getBoolean("sendlog_password_entered", false))
    }
}
