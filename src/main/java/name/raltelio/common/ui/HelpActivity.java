/*
 * Shows an HTML page in a full-screen WebView without a title bar, with a dark background. It
 * loads the page from the "url" extra, or the bundled help page if none is given, and takes an
 * optional title string resource from the "title" extra. About 10 ms after each resume, a handler
 * message appends the app's version name in parentheses to the title, once per activity instance.
 */
package name.raltelio.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;

public class HelpActivity extends Activity {
    private static final BaseApp.LogState config = BaseApp.logState;

    /**
     * Set after the first attempt to append the version, so later resumes don't append it again.
     */
    boolean titleSet = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.help);

        WebView wv = (WebView) findViewById(R.id.help_content);
        WebSettings settings = wv.getSettings();
        settings.setBuiltInZoomControls(false);
        wv.setBackgroundColor(Color.rgb(24, 24, 24));

        String url = null;
        // An ID of 0 means no title extra was given, and the default title is kept.
        int title = 0;
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("url");
            title = intent.getIntExtra("title", 0);
        }

        if (title != 0) setTitle(title);

        wv.loadUrl(url == null ? "file:///android_asset/help.html" : url);
    }

    @Override
    public void onResume() {
        super.onResume();

        // append the version name to the title shortly after resuming
        (new VersionHandler(this)).sendEmptyMessageDelayed(0, 10);
    }

    @Override
    protected void onStart() {
        if (config.enabled)
            Log.d("HelpActivity", "onStart");
        super.onStart();
    }

    /**
     * Runs the version lookup for the activity passed to onMessage; the title is marked as set
     * even if the lookup fails.
     */
    private static class VersionHandler extends Utility.WeakHandler<HelpActivity> {
        VersionHandler(HelpActivity object) {
            super(object);
        }

        @Override
        protected void onMessage(HelpActivity object, Message msg) {
            if (!object.titleSet) {
                PackageManager pm = object.getPackageManager();
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(
                            object.getPackageName(), 0);
                    String title = object.getTitle() + " ("
                            + packageInfo.versionName + ")";
                    object.setTitle(title);
                } catch (PackageManager.NameNotFoundException e) {
                }
                object.titleSet = true;
            }
        }
    }
}
