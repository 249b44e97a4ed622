/*
 * Builds the "About" screen as a preferences list: it links to the changelog, website, privacy
 * policy, email, bundled help pages and open-source licenses, and it shows build and device
 * details. onCreate loads the shared preferences and package name. onCreatePreferences inflates
 * the preference XML and removes entries that have nothing to show or are not wanted for the
 * current language or device. onStart rebuilds the support-information text and the system-info
 * summaries each time the screen starts, and the email and send-log actions attach that text.
 * Sending a log goes through an external app on old SDKs; on newer ones it sits behind a one-time
 * password dialog whose success is remembered in the preferences. The static helpers also show the
 * about dialog and the changelog dialog for any Activity or Context.
 */
package name.raltelio.common.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.util.Log;
import android.util.TimeUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import name.raltelio.common.BaseApp;
import name.raltelio.common.SupportLogTask;
import name.raltelio.common.dialog.TitledDialogBuilder;

import support.widget.toast.safe.SafeToast;

public abstract class BaseAboutFragment extends PreferenceFragmentCompat {
    private static String TAG = "BaseAboutFragment";

    /**
     * Shared logging switch; the logging checkbox writes to the same object, so turning it on or
     * off changes debug logging everywhere that reads BaseApp.logState.
     */
    private static final BaseApp.LogState config = BaseApp.logState;
    /**
     * Set once per process: SDKs below Jelly Bean hand log sending to an external app, and when
     * combined with the channel check in onStart, the debug section is removed.
     */
    private static final boolean isLegacy = BaseApp.sdkVersion < Build.VERSION_CODES.JELLY_BEAN;

    protected SharedPreferences prefs;

    /**
     * Resolved only when the OSS-licenses resource flag is true and the activity class loads; it
     * stays null otherwise, and onPreferenceTreeClick checks for null before using it.
     */
    private Class ossActivity;
    protected String packageName;
    protected String channelName;
    protected String versionLabel;
    /**
     * Rebuilt in every onStart, so the email and send-log actions always attach the current device
     * details rather than those from when the fragment was created.
     */
    protected StringBuilder supportInfo;
    protected PackageInfo packageInfo;

    /**
     * Keys of system-info preferences to hide; subclasses fill it before onCreatePreferences,
     * which removes those entries, and onStart skips both their summary and their line in the
     * support text.
     */
    protected List<String> hiddenKeys;
    /**
     * Both logging preferences are looked up only in onStart and stay null on ARC devices, so the
     * identity checks in onPreferenceTreeClick then never match and onResume skips the summary.
     */
    protected CheckBoxPreference loggingPref;
    protected Preference sendLogPref;

    {
        hiddenKeys = new ArrayList<>();
        versionLabel = null;
    }

    /**
     * Prefers the items supplied by the app object; a ClassNotFoundException from it falls back to
     * the string-array resource, which may be empty.
     */
    private static String[] getChangelogItems(Context c) {
        try {
            return BaseApp.getInstance(c).getChangelogItems();
        } catch (ClassNotFoundException ignored) {
        }
        return c.getResources().getStringArray(ArrayResIds.changelog_items);
    }

    private void sendSupportLog() {
        // Passes two values to the task: the support text followed by two blank lines, and the
        // package name. It relies on onStart having built supportInfo.
        new SupportLogTask(getActivity()).execute(new CharSequence[]{supportInfo.toString() + "\n\n", packageName});
    }

    protected void sendLog() {
        final Activity activity = getActivity();
        // Old SDKs start an external log-sending activity by explicit class name; if it isn't
        // installed, a dialog offers to open its store page, and a toast is shown if no store app
        // can handle that link.
        if (isLegacy) {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName("org.l6n.sendlog", "org.l6n.sendlog.SendLog");
                intent.setPackage("org.l6n.sendlog");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Send Log isn't available on the device, invite it to the party
                AlertDialog.Builder builder = new TitledDialogBuilder(activity);
                builder.setMessage(UiStringIds.use_sendlog);
                builder.setPositiveButton(UiStringIds.install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.parse("market://details?id=org.l6n.sendlog"));
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException ex) {
                            SafeToast.makeText(activity.getApplicationContext(),
                                    UiStringIds.no_market, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.setNegativeButton(UiStringIds.close, null);
                builder.show();
            }
        } else {
            // Non-debuggable builds ask for a password once; after a correct entry the flag is
            // stored and later calls send the log right away.
            if (!BaseApp.debuggable && !prefs.getBoolean("sendlog_password_entered", false)) {
                final View view = LayoutInflater.from(activity).inflate(R.layout.password_dialog, null);
                AlertDialog.Builder builder = new TitledDialogBuilder(activity);
                builder.setView(view);
                builder.setPositiveButton(UiStringIds.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText et = (EditText) view.findViewById(R.id.password);
                        // Spaces are stripped before comparing, so an entry typed with spaces in
                        // it still matches the resource string.
                        String s = et.getText().toString().replace(" ", "");
                        if (s.equals(getString(UiStringIds.sendlog_password))) {
                            sendSupportLog();
                            dialog.dismiss();
                            // Stores the flag that both skips this dialog in future and switches
                            // the send-log summary in onResume.
                            prefs.edit().putBoolean("sendlog_password_entered", true).apply();
                        } else {
                            Toast t = SafeToast.makeText(activity, UiStringIds.try_again, Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.BOTTOM, 0, 30);
                            t.show();
                        }
                        et.requestFocus();
                    }

                });
                builder.setNegativeButton(UiStringIds.cancel, null);
                builder.show();
            } else
                sendSupportLog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (config.enabled) Log.d(TAG, "Fragment.onCreate");

        // The preference manager is set to the app-wide preferences mode so the preferences on
        // this screen use the same mode as BaseApp.
        PreferenceManager pm = getPreferenceManager();
        pm.setSharedPreferencesMode(BaseApp.prefsMode);

        packageName = getActivity().getPackageName();
        prefs = BaseApp.getPreferences(getActivity().getApplicationContext());

        if (BaseApp.debuggable && this.getClass().getSimpleName().equals("BaseAboutFragment")) {
            throw new AssertionError("Instantiating BaseAboutFragment directly. " +
                    "Did you forget to create an about_fragment.xml?");
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Each entry is inflated first and then pruned below; each removal depends on its key
        // being present in the XML.
        setPreferencesFromResource(R.xml.about, rootKey);

        final Activity activity = getActivity();
        Resources resources = getResources();

        // These buttons belong to the host activity's layout, not this fragment, so they may be
        // absent. When present, the positive one closes the activity and the negative one is
        // hidden.
        final View positiveButton = activity.findViewById(R.id.positive_button);
        if (positiveButton != null) {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
            final TextView positiveLabel = (TextView) activity.findViewById(R.id.positive_label);
            positiveLabel.setText(UiStringIds.close);
        }

        final View negativeButton = activity.findViewById(R.id.negative_button);
        if (negativeButton != null) {
            negativeButton.setVisibility(View.GONE);
        }

        // English is needed for the changelog web link and for the bundled HTML pages, so a
        // non-English locale removes those entries.
        boolean isEnglish = isEnglish();
        Preference changelogPreference = findPreference("changelog");
        changelogPreference.setTitle(getChangelogHeader(activity));
        // With no changelog items, the entry becomes a plain web link if the locale is English and
        // a URL is set; otherwise it is removed. With items, a click opens the bulleted dialog
        // instead.
        if (getChangelogItems(activity).length == 0) {
            String changelogUrl = getString(UiStringIds.changelog_url);
            if (!isEnglish || TextUtils.isEmpty(changelogUrl))
                getPreferenceScreen().removePreference(changelogPreference);
            else
                changelogPreference.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(changelogUrl)));
        } else
            changelogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    buildChangelogDialog(activity).create().show();
                    return false;
                }
            });

        // The asset is opened only to prove it exists. A missing file, a device flag or a
        // non-English locale all end in the same catch, which removes the permissions entry.
        try {
            if (BaseApp.isNook || BaseApp.isBlackBerry || !isEnglish) throw new Exception();
            InputStream is = resources.getAssets().open("permissions.html");
            is.close();
        } catch (Exception x) {
            getPreferenceScreen().removePreference(findPreference("permissions"));
        }

        try {
            if (!isEnglish) throw new Exception();
            InputStream is = resources.getAssets().open("copyrights.html");
            is.close();
        } catch (Exception x) {
            getPreferenceScreen().removePreference(findPreference("copyrights"));
        }

        // Lower-cased here because onStart compares it with a lower-case literal.
        channelName = getString(UiStringIds.channel_name).toLowerCase();

        PackageManager packageManager = activity.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            // Worked example: versionCode 42, channel name "beta" and getChannel() returning "x"
            // give "42/beta/x", plus " DEBUG" in debuggable builds. If the package lookup fails,
            // versionLabel stays null and the support text shows "null".
            versionLabel = String.valueOf(packageInfo.versionCode) +
                    "/" + channelName +
                    "/" + getChannel();
            if (BaseApp.debuggable) {
                versionLabel += " DEBUG";
            }
            findPreference("build_id").setSummary(versionLabel);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // hide Facebook link pref if no URL specified
        PreferenceCategory contact = (PreferenceCategory) findPreference("contact");
        if (TextUtils.isEmpty(getString(UiStringIds.facebook_url))) {
            Preference facebook = findPreference("facebook");
            if (facebook != null) contact.removePreference(facebook);
        }

        PreferenceCategory systemInfo = (PreferenceCategory) findPreference("system_info");
        // hide the system info entries listed in hiddenKeys
        for (String key : hiddenKeys) {
            // Any failure while removing a hidden key is ignored, so a key that isn't in the
            // layout does no harm.
            try {
                systemInfo.removePreference(findPreference(key));
            } catch (Exception ignored) {
            }
        }

        // hide link to license info if not using play-services OSS licensing
        try {
            // A false resource flag throws the same exception as a missing class, so both cases
            // remove the licenses entry and leave ossActivity null.
            Boolean shouldShowOss = resources.getBoolean(BoolResIds.should_show_oss_licenses);
            if (!shouldShowOss) throw new ClassNotFoundException();
            ossActivity = Class.forName("com.google.android.gms.oss.licenses.OssLicensesMenuActivity");
        } catch (ClassNotFoundException x) {
            getPreferenceScreen().removePreference(findPreference("oss_licenses"));
        }
    }

    /**
     * Maps a click to an intent by preference key; it returns true only when an intent was built
     * and a start was tried, and false for the logging, send-log and unmatched clicks.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if (config.enabled) Log.d(TAG, "Fragment.onPreferenceTreeClick");

        FragmentActivity activity = getActivity();
        Intent intent = null;

        if ("website".equals(preference.getKey())) {
            final String appWebAddress = getString(UiStringIds.app_web_address);
            // An address ending in ".app" gets the https prefix and any other gets http; campaign
            // query parameters carrying the package name are then appended.
            final String prefix = appWebAddress.endsWith(".app") ? "https://" : "http://";
            intent = new Intent(Intent.ACTION_VIEW)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setData(Uri.parse(prefix + appWebAddress + "?utm_source=" + getActivity().getPackageName() + "&utm_campaign=about"));
        } else if ("privacy_policy".equals(preference.getKey())) {
            intent = new Intent(Intent.ACTION_VIEW)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setData(Uri.parse("http://developer.example/privacy_policy.html"));
        } else if ("email".equals(preference.getKey())) {
            // The support text is the email body, so this also depends on onStart having run.
            intent = SupportLogTask.Email.createIntent(activity, getString(UiStringIds.dev_email_address),
                    getString(UiStringIds.app_name_en) + " query", supportInfo.toString() + "\n\n");
        } else if ("permissions".equals(preference.getKey())) {
            intent = new Intent(activity, name.raltelio.common.ui.HelpActivity.class).putExtra("url", "file:///android_asset/permissions.html");
        } else if ("copyrights".equals(preference.getKey())) {
            intent = new Intent(activity, name.raltelio.common.ui.HelpActivity.class).putExtra("url", "file:///android_asset/copyrights.html");
        } else if ("oss_licenses".equals(preference.getKey()) && ossActivity != null) {
            intent = new Intent(activity, ossActivity);
        } else if (preference == loggingPref)
            BaseApp.logState.enabled = loggingPref.isChecked();
        else if (preference == sendLogPref)
            sendLog();

        // When no activity can handle the intent, a toast names the preference title instead of
        // crashing.
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                SafeToast.makeText(activity, getString(UiStringIds.action_na, preference.getTitle()), Toast.LENGTH_LONG).show();
            }
            return true;
        }

        return false;
    }

    /**
     * Supplies the last segment of the version label shown in the build ID entry.
     */
    protected abstract String getChannel();

    @Override
    public void onResume() {
        super.onResume();

        // The summary shows whether the send-log password has been entered yet; this runs after
        // onStart has looked up sendLogPref.
        if (sendLogPref != null) {
            boolean requested = prefs.getBoolean("sendlog_password_entered", false);
            sendLogPref.setSummary(requested ? UiStringIds.pref_send_log_summary : UiStringIds.pref_send_log_request);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (config.enabled) Log.d(TAG, "Fragment.onStart");

        // Each enabled system-info item below does two things: it appends a tab-aligned line to
        // the support text and sets the same value as the matching preference summary, if that
        // preference exists.
        supportInfo = new StringBuilder("\n\n")
                .append("________________________\n")
                .append("SUPPORT INFORMATION\n")
                .append("App version:\t\t").append(versionLabel).append('\n');

        if (!hiddenKeys.contains("os_version")) {
            String osVersion = Build.VERSION.RELEASE + " (SDK " + BaseApp.sdkVersion + ")";
            supportInfo.append("OS version:\t\t").append(osVersion).append('\n');
            Preference osVersionPref = findPreference("os_version");
            if (osVersionPref != null) osVersionPref.setSummary(osVersion);
        }
        if (!hiddenKeys.contains("device_name")) {
            supportInfo.append("Device:\t\t\t\t").append(Build.MODEL).append('\n');
            Preference devicePref = findPreference("device_name");
            if (devicePref != null) devicePref.setSummary(Build.MODEL);
        }

        String launcherPackage = getLauncherPackage(getActivity());
        if (!hiddenKeys.contains("launcher_pkg")) {
            supportInfo.append("Launcher:\t\t\t").append(launcherPackage).append('\n');
            Preference launcherPref = findPreference("launcher_pkg");
            if (launcherPref != null) launcherPref.setSummary(launcherPackage);
        }

        if (!hiddenKeys.contains("heap")) {
            // Integer division truncates: a max heap of 268435456 bytes gives "256MB".
            String heap = Runtime.getRuntime().maxMemory() / 1048576L + "MB";
            supportInfo.append("VM heap:\t\t\t").append(heap).append('\n');
            Preference heapPref = findPreference("heap");
            if (heapPref != null) heapPref.setSummary(heap);
        }

        if (!hiddenKeys.contains("system_tz_version")) {
            String tzDb = TimeUtils.getTimeZoneDatabaseVersion();
            supportInfo.append("tz version:\t\t").append(tzDb).append('\n');
            Preference tzDbPref = findPreference("system_tz_version");
            if (tzDbPref != null) tzDbPref.setSummary(tzDb);
        }

        if (!hiddenKeys.contains("system_tz")) {
            String timeZoneId = TimeZone.getDefault().getID();
            supportInfo.append("OS zone:\t\t\t").append(timeZoneId).append('\n');
            Preference tzPref = findPreference("system_tz");
            if (tzPref != null) tzPref.setSummary(timeZoneId);
        }

        if (!hiddenKeys.contains("cpu")) {
            supportInfo.append("CPU:\t\t\t\t").append(Build.CPU_ABI).append('\n');
            Preference cpuPref = findPreference("cpu");
            if (cpuPref != null) cpuPref.setSummary(Build.CPU_ABI);
        }

        if (!hiddenKeys.contains("package_name")) {
            Preference pkgPref = findPreference("package_name");
            if (pkgPref != null) pkgPref.setSummary(getActivity().getPackageName());
        }

        // On ARC devices the logging entries are never looked up, which leaves both fields null.
        if (BaseApp.isArcDevice)
            return;

        loggingPref = (CheckBoxPreference) findPreference("enable_logging");
        sendLogPref = findPreference("send_log");

        // On old SDKs with a channel other than the one named here, the whole debug section is
        // removed; otherwise the checkbox is synced with the current logging switch.
        if (isLegacy && !channelName.equals("google")) {
            Preference moduleInfoPref = findPreference("debug");
            if (moduleInfoPref != null) getPreferenceScreen().removePreference(moduleInfoPref);
        } else {
            if (loggingPref != null) loggingPref.setChecked(config.enabled);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Colours the root view of the preferences list with the dialog background resource.
        int newColor = getResources().getColor(ColorResIds.preference_dialog_background);
        view.setBackgroundColor(newColor);
    }

    /**
     * Before Android N only the single default locale is checked; from N on, any locale in the
     * user's list whose language is "en" counts.
     */
    private static boolean isEnglish() {
        if (BaseApp.sdkVersion < Build.VERSION_CODES.N)
            return Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage());
        LocaleList ll = LocaleList.getDefault();
        for (int i = 0; i < ll.size(); i++)
            if ("en".equals(ll.get(i).getLanguage()))
                return true;
        return false;
    }

    public static void showAbout(Activity activity) {
        showAbout(activity, null);
    }

    /**
     * The title is the about title followed by the version name, or just the about title if the
     * lookup fails. The dialog inflates the about_fragment layout, and the body is shown as the
     * subtitle.
     */
    public static void showAbout(Activity activity, CharSequence body) {
        PackageManager pm = activity.getPackageManager();
        String title;
        try {
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            title = String.format("%s %s",
                    activity.getString(UiStringIds.about_title),
                    pi.versionName);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            title = activity.getString(UiStringIds.about_title);
        }
        TitledDialogBuilder builder = new TitledDialogBuilder(activity);
        builder.setTitleAndSubtitle(title, body);
        builder.setView(R.layout.about_fragment);
        builder.setCancelable(true);
        builder.setPositiveButton(UiStringIds.close, null);
        builder.show();
    }

    /**
     * Resolves the HOME intent to find the package of the default launcher activity.
     */
    public static String getLauncherPackage(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        PackageManager manager = context.getPackageManager();
        ComponentName component = intent.resolveActivity(manager);
        return component.getPackageName();
    }

    /**
     * Returns null when there are no changelog items, so callers must check for null before
     * calling create().
     */
    public static AlertDialog.Builder buildChangelogDialog(final Context context) {
        String[] changelogItems = getChangelogItems(context);
        if (changelogItems.length > 0) {
            SpannableStringBuilder changelog = new SpannableStringBuilder();
            int gapWidth = context.getResources().getDimensionPixelOffset(R.dimen.basic_list_bullet_padding);
            // Each span covers one item plus its newline: items "a" and "bb" give spans 0–2 and
            // 2–5, so each line gets its own bullet.
            int start = 0;
            for (String item : changelogItems) {
                changelog.append(item).append('\n');
                int end = changelog.length();
                changelog.setSpan(new BulletSpan(gapWidth), start, end, 0);
                start = end;
            }
            TitledDialogBuilder builder = new TitledDialogBuilder(context);
            builder.setTitleText(getChangelogHeader(context));
            builder.setMessage(changelog);
            builder.setNegativeButton(UiStringIds.close, null);
            final String changelogUrl = context.getString(UiStringIds.changelog_url);
            // The "more" button that opens the web changelog appears only for English locales and
            // a non-empty URL.
            if (isEnglish() && !TextUtils.isEmpty(changelogUrl)) {
                builder.setNeutralButton(context.getString(UiStringIds.more),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                context.startActivity(
                                        new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(changelogUrl)));
                            }
                        });
            }
            return builder;
        }
        return null;
    }

    @SuppressLint("StringFormatInvalid")
    public static String getChangelogHeader(Context context) {
        // A non-empty resource version is used as is; otherwise the installed version name is cut
        // at its first space, so "2.3.1 beta" becomes "2.3.1". If the lookup fails, the version
        // stays empty.
        String version = context.getString(UiStringIds.changelog_versionName);
        if (version.isEmpty()) {
            try {
                version = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName.split(" ")[0];
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getString(UiStringIds.changelog_header, version);
    }

}
