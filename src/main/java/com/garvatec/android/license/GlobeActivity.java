/*
 * Runs the app's main screen: a single main fragment slot that switches among globe, map,
 * clock/compass and camera views, a resizable clock list that shares the screen with it, and
 * drawer or bottom navigation. onCreate picks layoutMode from the views the inflated layout
 * contains and records a pendingMode, which onStart turns into a fragment through
 * showMainFragment. Every menu, drawer and bottom-navigation selection funnels into
 * onActionSelected. The clock list height is shared state: computeListHeights derives its limits
 * from the root size, and drags, layout passes and mode changes all go through splitTheScreen,
 * which snaps, animates and stores the height. onStart registers the time-change and EventBus
 * listeners, and onStop unregisters them and refreshes any widgets or wallpapers flagged during
 * the session.
 */
package com.garvatec.android.license;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.garvatec.android.CachedOwnership;
import com.garvatec.android.ChannelCache;
import com.garvatec.android.ClockHelper;
import com.garvatec.android.DateTimeDialog;
import com.garvatec.android.MainSettingsActivity;
import com.garvatec.android.OwnershipReceiver;
import com.garvatec.android.R;
import com.garvatec.android.TerraFileOps;
import com.garvatec.android.WallpaperHelper;
import com.garvatec.android.alarm.AlarmScheduler;
import com.garvatec.android.alarm.ui.AlarmActivity;
import com.garvatec.android.ar.ARFragment;
import com.garvatec.android.clock.DataFragment;
import com.garvatec.android.globe.GlobeFragment;
import com.garvatec.android.map.MapFragment;
import com.garvatec.android.map.MapListener;
import com.garvatec.android.poly.ClockEntry;
import com.garvatec.android.poly.ClockListFragment;
import com.garvatec.android.poly.EditClockDialog;
import com.garvatec.android.poly.LocalSettingsFragment;
import com.garvatec.android.poly.LocalZone;
import com.garvatec.android.poly.LocationMgmtActivity;
import com.garvatec.android.poly.TimeChangeBus;
import com.garvatec.android.poly.UserDatabase;
import com.garvatec.android.widget.ClockWidgetProvider;
import com.garvatec.android.widget.ResizableGlobeWidget;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import name.raltelio.common.AnimatorEndListener;
import name.raltelio.common.BaseApp;
import name.raltelio.common.BaseChannel;
import name.raltelio.common.FileOperations;
import name.raltelio.common.PermissionRequestor;
import name.raltelio.common.PermissionResult;
import name.raltelio.common.ResourcePrefs;
import name.raltelio.common.billing.GoogleChannel;
import name.raltelio.common.dialog.OrientationHelper;
import name.raltelio.common.dialog.TitledDialogBuilder;
import name.raltelio.common.spacetime.TimeChangeReceiver;
import name.raltelio.common.ui.BaseAboutFragment;
import name.raltelio.common.ui.ResizeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GlobeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        BottomNavigationView.OnNavigationItemSelectedListener, View.OnSystemUiVisibilityChangeListener,
        MapListener, FragmentManager.OnBackStackChangedListener, View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener, TimeChangeReceiver.TimeChangeListener {

  /**
   * Filled from the device's scaled touch slop in onCreate and kept static so other classes can
   * read it; it holds the value from the most recently created instance.
   */
  public static int touchSlop;
  private static final BaseApp.LogState debugConfig = BaseApp.logState;
  public static final String globeFragmentTag = GlobeFragment.class.getName(),
          mapFragmentTag = MapFragment.class.getName();
  private static final String clockFragmentTag = DataFragment.class.getName(),
          arFragmentTag = ARFragment.class.getName();
  private static final int cameraPermissionRequestCode =
          PermissionRequestor.requestCodeFor(Manifest.permission.CAMERA);
  /**
   * Bit field read through two masks: getPaneMode reads bit 0 and getLayoutType reads bits 1 to 3.
   * onCreate assigns 4 or 5 when a bottom navigation view exists (5 when there is no slider) and 2
   * or 9 when it does not (9 when there is no slider). Because it is static, it keeps the value
   * from the last onCreate.
   */
  public static int layoutMode = 4;

  /**
   * Static, so the changelog dialog is offered at most once per process, even when the activity is
   * recreated.
   */
  private static boolean
          changelogShown = false;
  /**
   * Set while the activity is in use and consumed in onStop, which refreshes the matching widget
   * or wallpaper and then clears the flag.
   */
  public boolean
          needsGlobeWidgetUpdate = false,
          needsMapWidgetUpdate = false,
          needsWidgetUpdate = false;

  private View clockListView, rootView;
  private RecyclerView clockList;
  private ViewGroup.LayoutParams clockListParams;
  private ResourcePrefs preferences;
  private Menu navMenu, activeMenu;
  private MenuItem arItem, alarmsItem, upsellItem, locationItem, dateTimeItem, aboutItem;
  private View legacyContent;
  private FirebaseAnalytics analytics;
  private DrawerLayout drawerLayout;
  private FragmentManager fragmentManager;
  private TimeChangeBus timeChangeBus;
  private BottomNavigationView bottomNav;
  private Fragment currentFragment;
  private NavigationView navigationView;
  private ChannelCache ownershipChecker;
  private Resources resources;
  private ClockListFragment clockListFragment;
  private GlobeFragment globeFragment;
  private MapFragment mapFragment;
  private DataFragment clockFragment;
  private ARFragment arFragment;
  private ImageButton homeButton;
  private View slider;
  private Object heightAnimTarget;
  private Toolbar toolbar;
  private ProgressBar progressBar;
  private Intent marketIntent;
  /**
   * dragStartY is the touch Y at ACTION_DOWN. minListHeight and maxClockListHeight bound drag
   * heights and are filled by computeListHeights. clockPressCount counts repeated clock/compass
   * presses, capped at 4, which back presses unwind. pendingMode is the main fragment index (0
   * globe, 1 map, 2 clock, 3 camera) to show at the next onStart, or -1 for none.
   */
  private int dragStartY, minListHeight, maxClockListHeight,
          clockPressCount = 0, pendingMode = -1;
  /**
   * Height limit for a list that shares the screen with the main fragment; in splitTheScreen, a
   * final height above it caps the main fragment's lifecycle at STARTED.
   */
  public int maxSplitHeight;
  private boolean
          cameraWarningHidden = false;
  /**
   * True while hideSystemUI's immersive mode is active; a back press then restores the system bars
   * instead of navigating.
   */
  public boolean
          systemUiHidden = false;
  private BaseChannel.ChannelListener eventChannel;
  private GoogleChannel adHelper = GoogleChannel.create();

  public GlobeActivity() {
    super();
    eventChannel = adHelper.new ChannelListener(this);
    heightAnimTarget = new Object() {
      @Keep
      public void setHeight(int height) {
        // Writes straight into clockListParams and relayouts legacyContent, so it must not run
        // before onCreate assigns those fields.
        clockListParams.height = height;
        legacyContent.requestLayout();
      }
    };
  }

  /**
   * Drops bit 0 of layoutMode: 9 gives 8, 5 and 4 both give 4, and 2 gives 2.
   */
  public static int getLayoutType() {
    return layoutMode & 0xe;
  }

  /**
   * Keeps only bit 0: layoutMode 5 and 9 give 1, while 4 and 2 give 0.
   */
  public static int getPaneMode() {
    return layoutMode & 1;
  }

  @SuppressLint("MissingPermission")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "onCreate");
    ownershipChecker = ChannelCache.getInstance(this);
    resources = getResources();
    preferences = new ResourcePrefs(this);
    // OR-ing keeps a true value already set earlier in this instance, so a stored false cannot
    // undo it.
    cameraWarningHidden |= preferences.getBooleanOrResource("hide_camera_warning",
            R.bool.hide_camera_warning);
    timeChangeBus = new TimeChangeBus(this, 65535);
    // A clock id in the launching intent takes precedence and is persisted as selected_id;
    // otherwise the saved id is used. When both are -1, no selection is pushed to ClockHelper.
    int id = getIntent().getIntExtra("clock_luid", -1);
    if (id > -1)
      preferences.putAny("selected_id", id);
    else
      id = preferences.getInt("selected_id", -1);
    if (id > -1)
      ClockHelper.setSelectedId(this, id);
    fragmentManager = getSupportFragmentManager();
    fragmentManager.addOnBackStackChangedListener(this);
    // Reset here because the saved-state restore and resolveMode below decide both values.
    pendingMode = -1;
    currentFragment = null;
    setContentView(R.layout.main_activity);
    rootView = findViewById(R.id.layout_root);
    // onGlobalLayout removes this listener on its first call, so heights are computed once, from
    // real view sizes, after the first layout.
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    legacyContent = findViewById(R.id.legacy_content);
    progressBar = findViewById(R.id.progress_bar);
    clockListFragment = (ClockListFragment) fragmentManager.findFragmentById(R.id.clock_list);
    clockListView = findViewById(R.id.clock_list);
    clockListParams = clockListView.getLayoutParams();
    clockList = (RecyclerView) clockListView.findViewById(android.R.id.list);
    // Only some layouts contain a slider; when one exists, drag events on its hit target go to
    // onTouch and the list snaps to its current entry.
    if (null != (slider = findViewById(R.id.slider))) {
      findViewById(R.id.slider_hit_target).setOnTouchListener(this);
      ClockListFragment listFragment =
              (ClockListFragment) fragmentManager.findFragmentById(R.id.clock_list);
      if (null != listFragment)
        listFragment.snapToCurrent();
    }
    drawerLayout = findViewById(R.id.drawer_layout);
    (navigationView = findViewById(R.id.navigation_view)).setNavigationItemSelectedListener(this);
    navMenu = navigationView.getMenu();
    // With bottom navigation, that menu becomes activeMenu and the drawer's main_nav group is
    // removed, so the same entries do not appear in both places.
    if (null != (bottomNav = findViewById(R.id.bottom_nav))) {
      activeMenu = bottomNav.getMenu();
      bottomNav.setOnNavigationItemSelectedListener(this);
      navigationView.getMenu().removeGroup(R.id.main_nav);
      layoutMode = null == slider ? 5 : 4;
    } else {
      // Without bottom navigation, the drawer menu is the active menu and its header is hidden.
      activeMenu = navigationView.getMenu();
      navigationView.getHeaderView(0).setVisibility(View.GONE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        navigationView.setElevation(0f);
      }
      layoutMode = null == slider ? 9 : 2;
    }
    // Only layoutMode 9 installs the toolbar as the action bar. Every other layout leaves toolbar
    // null and opens the drawer from a home button instead.
    if (layoutMode == 9) {
      toolbar = findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
    } else {
      homeButton = findViewById(android.R.id.home);
      homeButton.setOnClickListener(view -> onActionSelected(android.R.id.home));
    }

    // The camera item comes from whichever menu is active; the remaining items always come from
    // the drawer menu.
    arItem = activeMenu.findItem(R.id.menu_ar);
    alarmsItem = navMenu.findItem(R.id.menu_alarms);
    locationItem = navMenu.findItem(R.id.menu_location);
    dateTimeItem = navMenu.findItem(R.id.menu_date_time);
    aboutItem = navMenu.findItem(R.id.menu_about);
    upsellItem = navMenu.findItem(R.id.menu_upsell);
    // analytics is created only when BaseApp.isDebug is true; otherwise it stays null, and every
    // analytics call in this class is guarded by a null check.
    if (BaseApp.isDebug)
      try {
        analytics = FirebaseAnalytics.getInstance(this);
      } catch (Exception e) {
        Log.e("GlobeActivity", "unable to init FirebaseAnalytics", e);
        analytics = null;
      }

    getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

    ViewConfiguration vc = ViewConfiguration.get(this);
    touchSlop = vc.getScaledTouchSlop();

    // Restores the fragment recorded under mainFrag by onSaveInstanceState. If the tagged fragment
    // survived, it becomes current; if not, its index goes to pendingMode so onStart creates it. A
    // missing key (-1) matches no case.
    if (null != savedInstanceState) { // restore fragments
      globeFragment = (GlobeFragment) fragmentManager.findFragmentByTag(globeFragmentTag);
      mapFragment = (MapFragment) fragmentManager.findFragmentByTag(mapFragmentTag);
      clockFragment = (DataFragment) fragmentManager.findFragmentByTag(clockFragmentTag);
      arFragment = (ARFragment) fragmentManager.findFragmentByTag(arFragmentTag);
      switch (savedInstanceState.getInt("mainFrag", -1)) {
        case 0: // globe
          if (null == globeFragment)
            pendingMode = 0;
          else
            currentFragment = globeFragment;
          break;
        case 1: // map
          if (null == mapFragment)
            pendingMode = 1;
          else
            currentFragment = mapFragment;
          break;
        case 2: // clock
          if (null == clockFragment)
            pendingMode = 2;
          else
            currentFragment = clockFragment;
          break;
        case 3: // AR
          if (null == arFragment)
            pendingMode = 3;
          else
            currentFragment = arFragment;
      }
    }
    // On a fresh start, or when no fragment could be restored, resolveMode chooses the mode from
    // the intent action or from preferences.
    if (null == currentFragment) {  // initialize main fragment
      pendingMode = resolveMode(getIntent().getAction());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "onCreateOptionsMenu: " + menu.size());
    // Only the toolbar layout gets an options menu; other layouts add nothing here.
    if (null != toolbar)
      getMenuInflater().inflate(R.menu.menu_add_location, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (null != toolbar) {
      // When a local zone is saved, only the direct "add other" item shows; otherwise the submenu
      // appears instead.
      boolean hasZone = null != LocalZone.load(this);
      menu.findItem(R.id.menu_add_other).setVisible(hasZone);
      menu.findItem(R.id.menu_add_submenu).setVisible(!hasZone);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Updates drawer item visibility, upgrade tags and titles from the ownership checks and the
   * clock database. The two titles that need a database query are computed on a background thread
   * and applied on the UI thread.
   */
  private void refreshMenuItems() {
    // Falls back to whatever fragment currently sits in the main container.
    if (null == currentFragment)
      currentFragment = fragmentManager.findFragmentById(R.id.main_fragment);

    if (!ARFragment.isArSupported(this))
      arItem.setVisible(false);
    aboutItem.setTitle(getString(R.string.pref_about_title, getString(R.string.app_title)));
    // The alarms item carries an upgrade tag only when check -9 fails and no alarms exist, so
    // existing alarms stay plainly reachable.
    if (ownershipChecker.isAllowed(-9)) {
      alarmsItem.setActionView(null);
    } else if (AlarmScheduler.queryAlarms(this).getCount() == 0)
      alarmsItem.setActionView(R.layout.upgrade_tag);
    else
      alarmsItem.setActionView(null);
    if (ownershipChecker.isAllowed(-4))
      upsellItem.setVisible(false);
    else
      upsellItem.setActionView(R.layout.upgrade_tag);
    // Layout type 8 (layoutMode 9) skips the title update.
    if (getLayoutType() != 8) {
      new Thread(() -> {
        final CharSequence dateTimeTitle, locationTitle;
        try (Cursor cursor = UserDatabase.Companion.getInstance(this).queryAllZones()) {
          // With exactly one zone, the date/time title comes from ClockHelper, and the location
          // title is the zone's short name if that zone is a user place. Any other count gets the
          // generic strings. The cursor is closed by try-with-resources before the titles are
          // posted.
          if (cursor.getCount() == 1) {
            dateTimeTitle = ClockHelper.getDateTimeTitle(this);
            cursor.moveToFirst();
            ClockEntry clockEntry = UserDatabase.Companion.fromCursor(this, cursor, null);
            if (clockEntry != null && clockEntry.isUserPlace()) {
              CharSequence userPlace = clockEntry.getShortName(this, System.currentTimeMillis());
              locationTitle = userPlace;
            } else
              locationTitle = getString(R.string.menu_location);
          } else {
            dateTimeTitle = getString(R.string.date_time_title);
            locationTitle = getString(R.string.menu_location);
          }
        }
        runOnUiThread(() -> {
          dateTimeItem.setTitle(dateTimeTitle);
          locationItem.setTitle(locationTitle);
        });
      }).start();
    }
  }

  /**
   * Goes straight to the camera fragment if the warning was dismissed before or in debug builds.
   * Otherwise the dialog's OK hides the warning for this instance and persists it when the
   * checkbox is ticked. Cancelling calls selectMode(0), which hits the default branch and
   * re-checks the globe item.
   */
  private void showCameraDisclaimer() {
    if (cameraWarningHidden || BaseApp.isDebug) {
      showArFragment();
    } else {
      View dialogView = LayoutInflater.from(this).inflate(R.layout.checkbox_dialog, null);
      ((TextView) dialogView.findViewById(R.id.text)).setText(R.string.camera_view_disclaimer);
      AlertDialog.Builder alertBuilder = new TitledDialogBuilder(this);
      alertBuilder.setView(dialogView);
      alertBuilder.setPositiveButton(R.string.ok_got_it, (dialog, id) -> {
        cameraWarningHidden = true;
        showArFragment();
        if (((CheckBox) dialogView.findViewById(R.id.checkbox)).isChecked())
          preferences.putAny("hide_camera_warning", true);
        dialog.dismiss();
      });
      alertBuilder.setOnCancelListener((dialog) -> selectMode(0));
      alertBuilder.create().show();
    }
  }

  /**
   * Offers the changelog only after an upgrade that crosses the last changelog version. Example:
   * previous 10, current 12, changelog 11 shows the dialog; a previous value of 0 never does.
   * Returns true only when a dialog is actually shown.
   */
  private boolean maybeShowChangelog() {  // Evaluate current version, show
    //                                       changelog if previous version < version w/ last change
    int sv;
    if ((sv = BaseApp.previousVersion) > 0
            && sv < BaseApp.currentVersion
            && sv < resources.getInteger(R.integer.changelog_versionCode) && !changelogShown) {
      changelogShown = true;
      AlertDialog.Builder changelogBuilder = BaseAboutFragment.buildChangelogDialog(this);
      if (null != changelogBuilder) {
        changelogBuilder.create().show();
        return true;
      }
    }
    return false;
  }

  /**
   * In layoutMode 9, only the nav container and the toolbar are toggled. Other layouts toggle each
   * space-taking component separately.
   */
  private void setChromeVisibility(int visibility) {

    if (layoutMode == 9) {  // hide/show both the nav drawer and the
      //     customized toolbar
      rootView.findViewById(R.id.nav_container).setVisibility(visibility);
      final ViewGroup toolbar = this.toolbar;
      if(null != toolbar)
        toolbar.setVisibility(visibility);
    } else {        // hide/show only the individual components that take up screen space
      clockListView.setVisibility(visibility);
      View slider = this.slider;
      if (null != slider)
        slider.setVisibility(visibility);
      if (null != homeButton)
        homeButton.setVisibility(visibility);
      // When check -4 passes, the ad container is hidden whatever visibility was requested.
      if (ownershipChecker.isAllowed(-4)) {
        hideAdContainer();
      } else {
        View adBlock = findViewById(R.id.ad_container);
        if (adBlock != null)
          adBlock.setVisibility(visibility);
      }
      // The bottom navigation is toggled when present; otherwise the navigation view is.
      FrameLayout view = bottomNav;
      if (null != view)
        view.setVisibility(visibility);
      else if (null != (view = navigationView))
        view.setVisibility(visibility);
      // Below API N the layout relies on margins. Showing again restores them through
      // syncListHeight, and hiding zeroes the content's start margin so it fills the width.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        if (visibility == View.VISIBLE) {
          syncListHeight();
        } else {
          RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) legacyContent.getLayoutParams();
          params.setMarginStart(0);
          legacyContent.setLayoutParams(params);
        }
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private Fragment showMainFragment(int fragmentID) {
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "setMainFragment() called with: fragmentID = ["
              + fragmentID + "]");
    Fragment newFragment;
    switch (fragmentID) {
      case 1:
        newFragment = mapFragment;
        break;
      case 2:
        newFragment = clockFragment;
        break;
      case 3:
        newFragment = arFragment;
        break;
      default:
        newFragment = globeFragment;
    }
    if (null == newFragment) {
      switch (fragmentID) {
        case 1:
          mapFragment = new MapFragment();
          newFragment = mapFragment;
          break;
        case 2:
          clockFragment = new DataFragment();
          newFragment = clockFragment;
          break;
        case 3:
          arFragment = new ARFragment();
          newFragment = arFragment;
          break;
        default:
          globeFragment = new GlobeFragment();
          newFragment = globeFragment;
      }
    }
    Fragment oldFragment = fragmentManager.findFragmentById(R.id.main_fragment);
    // Reselecting the fragment already shown commits nothing; commitAllowingStateLoss lets
    // switches run even after state has been saved.
    if (newFragment != oldFragment) {
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      if (null == oldFragment)
        transaction.add(R.id.main_fragment, newFragment, newFragment.getClass().getName());
      else {
        transaction.replace(R.id.main_fragment, newFragment, newFragment.getClass().getName());
        transaction.addToBackStack(null);
      }
      transaction.commitAllowingStateLoss();
    }
    // Re-syncs the list height, since the new fragment may change the available space.
    syncListHeight();
    return newFragment;
  }

  /**
   * Asks whether one more zone than exists is allowed; with 2 zones it calls isAllowed(3). On
   * refusal it opens the purchase screen with the current count and returns false, so the add
   * action stops.
   */
  private boolean ensureOwnership() {   // before add non-local location
    UserDatabase db = UserDatabase.Companion.getInstance(this);
    if (ownershipChecker.isAllowed(db.countZones() + 1))
      return true;
    OwnershipReceiver.openPurchaseScreen(this, db.countZones());
    return false;
  }

  private void showArFragment() {
    showMainFragment(3);
  }

  /**
   * Posts a ResizeEvent with the root width and a height of 0, so subscribers can lay out without
   * the ad area.
   */
  private void hideAdContainer() {
    findViewById(R.id.ad_container).setVisibility(View.GONE);
    EventBus.getDefault().post(new ResizeEvent(rootView.getWidth(), 0));
  }

  private void hideCrossPromote() {
    NavigationView view = navigationView;
    view.findViewById(R.id.cross_promote).setVisibility(View.GONE);
    view.getMenu().findItem(R.id.menu_spacer_1).setVisible(false);
    view.getMenu().findItem(R.id.menu_spacer_2).setVisible(false);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public boolean onActionSelected(int id) {
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "doAction, actionID = " + id);
    Fragment currentFragment = fragmentManager.findFragmentById(R.id.main_fragment);
    switch (id) {
      case android.R.id.home:
        if (null != drawerLayout)
          drawerLayout.openDrawer(GravityCompat.START);
        return false;
      case R.id.menu_add_other:     // choose other location
      case R.id.submenu_add_other:
        if (ensureOwnership()) {
          Intent intent = new Intent(this, EditClockDialog.class);
          startActivity(intent, ActivityOptions
                  .makeScaleUpAnimation(toolbar, toolbar.getWidth(), toolbar.getHeight() / 2,
                          0, 0).toBundle());
          overridePendingTransition(R.anim.settings_enter, R.anim.settings_exit);
        }
        return false;
      case R.id.submenu_add_local:        // add local location
        if (ensureOwnership())
          LocalSettingsFragment.showLocationDialog(this, true);
        return false;
      case R.id.menu_alarms:
        // The purchase screen opens only when check -9 fails and there are no alarms; otherwise
        // the alarm screen opens with a scale-up animation from the drawer.
        if (!ownershipChecker.isAllowed(-9)
                && AlarmScheduler.queryAlarms(this).getCount() <= 0)
          OwnershipReceiver.openPurchaseScreen(this, -9);
        else {
          Intent intent = new Intent(this, AlarmActivity.class);
          FrameLayout navView = navigationView;
          startActivity(intent,
                  ActivityOptions.makeScaleUpAnimation(navView, navView.getWidth() / 2,
                          (int) (.2D * navigationView.getHeight()),
                          0, 0).toBundle());
          overridePendingTransition(R.anim.settings_enter, R.anim.settings_exit);
        }
        return true;
      case R.id.menu_map:
        showMainFragment(1);
        return true;
      case R.id.menu_globe:
        showMainFragment(0);
        return true;
      case R.id.menu_ar:
        // With camera permission, the disclaimer leads to the camera fragment. Otherwise
        // permission is requested with a rationale, and onRequestPermissionsResult continues the
        // flow.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED)
          showCameraDisclaimer();
        else
          PermissionRequestor.requestWithRationale(this,
                  getString(R.string.ar_rationale_camera),
                  Manifest.permission.CAMERA);
        if (null != analytics)
          analytics.setCurrentScreen(this, "Camera", null);
        return true;
      case R.id.menu_clock:
      case R.id.menu_compass:
        // If the clock fragment is already showing, the mode flips and clockPressCount rises, up
        // to 4, so back presses can unwind it. Otherwise the clock fragment is shown. onRefresh
        // then hides the progress bar.
        setClockOrCompass(id == R.id.menu_compass);
        if (currentFragment instanceof DataFragment) {
          clockPressCount = Math.min(clockPressCount + 1, 4);
          syncListHeight();
        } else
          showMainFragment(2);
        onRefresh();
        return true;
      case R.id.menu_date_time: {
        // Passes the selected zone and, when the clock is not running in real time, the time
        // currently shown.
        Intent intent = new Intent(this, DateTimeDialog.class)
                .putExtra("zone", ClockHelper.getSelectedId());
        if (!ClockHelper.isRealTime())
          intent.putExtra("name.raltelio.common.date_time_value", ClockHelper.getNowMillis());
        startActivity(intent);
        return true;
      }
      case R.id.menu_location:
        Intent intent = new Intent(this, LocationMgmtActivity.class);
        FrameLayout navView = navigationView;
        startActivity(intent,
                ActivityOptions.makeScaleUpAnimation(navView, navView.getWidth() / 2,
                        (int) (.7D * navigationView.getHeight()),
                        0, 0).toBundle());
        overridePendingTransition(R.anim.settings_enter, R.anim.settings_exit);
        return true;
      case R.id.menu_upsell:
        OwnershipReceiver.openPurchaseScreen(this, -4);
        return true;
      case R.id.menu_settings: {
        intent = new Intent(this, MainSettingsActivity.class);
        FrameLayout navigationView = this.navigationView;
        startActivity(intent,
                ActivityOptions.makeScaleUpAnimation(navigationView, navigationView.getWidth() / 2,
                        (int) (.7D * navigationView.getHeight()),
                        0, 0).toBundle());
        overridePendingTransition(R.anim.settings_enter, 0);
        return true;
      }
      case R.id.cross_promote:
        // marketIntent is set only in onStart, when the cross-promote entry is offered. The launch
        // flag depends on the API level, and a failure to start it shows a toast.
        if (null != marketIntent) {
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
          else
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
          try {
            startActivity(marketIntent);
          } catch (Exception e) {
            Toast.makeText(this, R.string.no_market, Toast.LENGTH_SHORT).show();
          }
        }
        return true;
      case R.id.menu_about:
        BaseAboutFragment.showAbout(this);
        if (null != analytics)
          analytics.setCurrentScreen(this, "About", null);
        return true;
    }
    return false;
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem menuItem) {
    // Closes the drawer before acting, so actions that open new screens do not leave it open
    // behind them.
    if (null != drawerLayout)
      drawerLayout.closeDrawer(GravityCompat.START);
    return onActionSelected(menuItem.getItemId());
  }

  /**
   * If the clock fragment is visible, its mode is switched at once and the menu selection follows.
   * Otherwise only the compass_mode preference changes, to be used the next time the clock
   * fragment appears.
   */
  private void setClockOrCompass(boolean isCompassMode) {
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "setClockOrCompass() called with: useCompass = ["
              + isCompassMode + "]");
    Fragment currentFragment = fragmentManager.findFragmentById(R.id.main_fragment);
    if (currentFragment == clockFragment) { // request to update current fragment
      clockFragment.setCompassMode(isCompassMode);
      selectMode(isCompassMode ? R.string.compass : R.string.clock);
    } else
      preferences.putAny("compass_mode", isCompassMode);
    // if not, change pref to use when user shows that fragment
  }

  @Override
  public void onTimeChanged(String action, Bundle intent) {
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "onTimeChanged " + action);
    switch (action) {
      case "app.terratime.action.CLOCK_CHANGED":
      case "app.terratime.action.CLOCK_DELETED":
        refreshMenuItems();
        if (layoutMode == 9) {
          invalidateOptionsMenu();
        } else if (layoutMode == 5 &&
                UserDatabase.Companion.getInstance(this).countZones() <= 2) {
          splitTheScreen(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        }
        break;
      case Intent.ACTION_TIME_CHANGED:
      case Intent.ACTION_TIME_TICK:
        if (UserDatabase.Companion.getInstance(this).countZones() == 1)
          refreshMenuItems();
    }
  }

  /**
   * A non-empty action switches the main fragment immediately. A clock id is applied to
   * ClockHelper but, unlike in onCreate, not written to preferences.
   */
  @Override protected void onNewIntent(Intent intent) {
    String action = intent.getAction();
    if (!TextUtils.isEmpty(action)) {
      if (debugConfig.enabled)
        Log.d("GlobeActivity", "onNewIntent, action = " + action);
      showMainFragment(resolveMode(action));
    }
    int id = intent.getIntExtra("clock_luid", -1);
    if (id > -1) {
      if (debugConfig.enabled)
        Log.d("GlobeActivity", "onNewIntent, selectID = " + id);
      ClockHelper.setSelectedId(this, id);
    }
    super.onNewIntent(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "onOptionsItemSelected: " + item.getTitle());
    if (onActionSelected(item.getItemId()))
      return true;
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPointerCaptureChanged(boolean hasCapture) {

  }

  @Override
  public void onRefresh() {
    if (!isFinishing())
      runOnUiThread(() -> progressBar.setVisibility(View.GONE));
  }

  /**
   * Leaves a list shorter than min(maxClockListHeight, maxSplitHeight) alone, so small hand-set
   * heights survive. Otherwise the target is the root height in layoutMode 5, half the root when
   * the list is taller than maxSplitHeight, or the current height. Example: root 1600,
   * maxSplitHeight 800, list 1000 gives a target of 800, animated over 400 ms.
   */
  public void syncListHeight() {
    if (clockListView.getHeight() < Math.min(maxClockListHeight, maxSplitHeight)) {
      return;
    }
    // force an update to keep clock_list in sync, but don't overwrite hand adjustments
    int listHeight = layoutMode == 5 ? rootView.getHeight() :
            clockListView.getHeight() > maxSplitHeight ? rootView.getHeight() / 2 : clockListView.getHeight();
    splitTheScreen(listHeight, 400);
  }

  /**
   * Maps a title string to the checked menu item, currentFragment and the analytics screen name;
   * any unrecognised id falls to globe. The screen name is reported in the finally block, and
   * refreshMenuItems then updates the menu items for the new selection.
   */
  public void selectMode(@StringRes int titleID) {
    String name = null;
    try {
      switch (titleID) {
        case R.string.ar_long_name:
        case R.string.ar_short_name:
          name = "Camera";
          activeMenu.findItem(R.id.menu_ar).setChecked(true);
          currentFragment = arFragment;
          break;
        case R.string.compass:
          name = "Compass";
          activeMenu.findItem(R.id.menu_compass).setChecked(true);
          currentFragment = clockFragment;
          break;
        case R.string.map:
          name = "Map";
          activeMenu.findItem(R.id.menu_map).setChecked(true);
          currentFragment = mapFragment;
          break;
        case R.string.clock:
          name = "Clock";
          activeMenu.findItem(R.id.menu_clock).setChecked(true);
          currentFragment = clockFragment;
          break;
        default:
          name = "Globe";
          activeMenu.findItem(R.id.menu_globe).setChecked(true);
          currentFragment = globeFragment;
          break;
      }
    } finally {
      if (null != analytics)
        analytics.setCurrentScreen(this, name, null);
    }
    refreshMenuItems();
  }

  @Override
  public void onZoom(float zoom, int mode) {  // update progress
    if (isFinishing())
      return;
    runOnUiThread(() -> {
      String fragClass = fragmentManager.findFragmentById(R.id.main_fragment).getClass().getName();
      if (fragClass.equals(clockFragmentTag))
        onRefresh();
      else if (zoom > 1.0f)
        progressBar.setVisibility(View.GONE);
      else {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress((int) (zoom * resources.getInteger(R.integer.progress_bar_max)));
      }
    });
  }

  /**
   * Skips until the root view has been laid out. In pane mode 0, maxSplitHeight is half the root,
   * further capped at three action-bar heights when there is no bottom navigation. The list is
   * estimated at one action-bar height per zone, with at least two.
   */
  public void computeListHeights() {
    if (rootView.getHeight() <= 0)
      return;
    minListHeight = resources.getDimensionPixelSize(R.dimen.action_bar_default_height_material);
    if (getPaneMode() == 0) {
      int bnavHeight = 0, listHeight;
      if (null == bottomNav) {
        maxSplitHeight = Math.min(rootView.getHeight() / 2, 3 *
                resources.getDimensionPixelSize(R.dimen.action_bar_default_height_material));
      } else {
        bnavHeight = bottomNav.getHeight();
        maxSplitHeight = rootView.getHeight() / 2;
      }
      listHeight = minListHeight * Math.max(2, UserDatabase
              .Companion.getInstance(this).countZones());
      // Example: action bar 56, root 1600 with bottom navigation, 5 zones gives 280, which is
      // under 800, so maxClockListHeight becomes 280. A larger estimate lets the list grow to the
      // root height minus the navigation, slider and margin. Pane mode 0 only occurs in the slider
      // layouts (4 and 2), so the slider exists here.
      if (listHeight < maxSplitHeight)
        maxClockListHeight = listHeight;
      else {
        maxClockListHeight = rootView.getHeight() - bnavHeight - (findViewById(R.id.slider).getHeight() +
                resources.getDimensionPixelSize(R.dimen.bottom_nav_margin_top));
      }
    } else {
      // In pane mode 1, the list may take the whole root height, and the split limit is half of
      // it.
      maxSplitHeight = (maxClockListHeight = rootView.getHeight()) / 2;
    }
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "computeListHeights: maxClockListHeight = "
              + maxClockListHeight + ", maxSplitHeight = " + maxSplitHeight);
  }

  /**
   * Handled in priority order: close an open drawer, restore hidden system bars, unwind a
   * clock/compass press, and only then the default back behaviour, which pops the fragment back
   * stack. The list height is re-synced afterwards.
   */
  @Override
  public void onBackPressed() {
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "onBackPressed");
    if (null != drawerLayout && drawerLayout.isDrawerOpen(findViewById(R.id.navigation_view)))
      drawerLayout.closeDrawer(GravityCompat.START);
    else if (systemUiHidden) {
      showSystemUI();
    } else {
      Fragment currentFragment = fragmentManager.findFragmentById(R.id.main_fragment);
      if (currentFragment == clockFragment && clockPressCount > 0) {
        setClockOrCompass(!clockFragment.isCompassMode());
        clockPressCount--;
      } else
        super.onBackPressed();
      syncListHeight();
    }
  }

  @Override
  public void onDestroy() {
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "onDestroy");
    // Drops the root background and releases adHelper before the activity is torn down.
    findViewById(R.id.layout_root).setBackgroundResource(0);
    GoogleChannel adHelper = this.adHelper;
    if (null != adHelper)
      adHelper.release();
    super.onDestroy();
    System.gc();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // The first permission and its result are posted on EventBus, so other subscribers receive
    // permission outcomes too. For the camera request, a grant continues to the disclaimer. A
    // denial re-checks the menu item of the fragment actually showing, because the camera item was
    // checked when tapped.
    if (permissions.length == 0 || grantResults.length == 0)
      return;
    EventBus.getDefault().post(new PermissionResult(permissions[0], grantResults[0]));
    if (requestCode == cameraPermissionRequestCode) {
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
        showCameraDisclaimer();
      else {
        Fragment fragment = fragmentManager.findFragmentById(R.id.main_fragment);
        if (fragment == clockFragment)
          setClockOrCompass(clockFragment.isCompassMode());
        else {
          // R.string.globe is not a case in selectMode, so it reaches the default globe branch
          // there.
          selectMode(fragment == globeFragment ? R.string.globe : R.string.map);
        }
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Forwards resume to the clock list fragment explicitly.
    clockListFragment.onResume();
  }

  /**
   * Tries two companion package names in order and launches the first one that resolves. It passes
   * the displayed time when not in real time, and the coordinates only when the selected
   * location's provider is "manual".
   */
  public void onMoonClick(View v) {
    // try app-specific intents
    PackageManager pm = getPackageManager();
    Intent intent = null;
    try {
      intent = pm.getLaunchIntentForPackage("com.daylightmap.moon.pro.android");
    } catch (Exception ignored) {
    }
    if (null == intent) {
      try {
        intent = pm.getLaunchIntentForPackage("com.daylightmap.moon.android");
      } catch (Exception ignored) {
      }
    }
    if (null != intent) {
      if (!ClockHelper.isRealTime())
        intent.putExtra("name.raltelio.common.date_time_value", ClockHelper.getNowMillis());
      Location selectedLocation = ClockHelper.getSelectedLocation(this);
      if (selectedLocation != null && "manual".equals(selectedLocation.getProvider())) {
        intent.putExtra("latitude", selectedLocation.getLatitude())
                .putExtra("longitude", selectedLocation.getLongitude());
      }
      startActivity(intent);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle inBundle) {
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "onSaveInstanceState");
    // Stores the index that onCreate reads back to restore the main fragment; a fragment of any
    // other class stores nothing. An IllegalStateException from super is swallowed.
    String fragClass = fragmentManager.findFragmentById(R.id.main_fragment).getClass().getName();
    if (fragClass.equals(globeFragmentTag)) {
      inBundle.putInt("mainFrag", 0);
    } else if (fragClass.equals(mapFragmentTag)) {
      inBundle.putInt("mainFrag", 1);
    } else if (fragClass.equals(clockFragmentTag)) {
      inBundle.putInt("mainFrag", 2);
    } else if (fragClass.equals(arFragmentTag)) {
      inBundle.putInt("mainFrag", 3);
    }
    try {
      super.onSaveInstanceState(inBundle);
    } catch (IllegalStateException ignored) {
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "onStart: newMode = " + pendingMode);
    // Heights must be computed before the fragment switch, because showMainFragment calls
    // syncListHeight.
    computeListHeights();
    Fragment currentFragment;
    if (pendingMode != -1) {
      // A pending mode from onCreate or a restore is shown now and cleared. Otherwise the existing
      // fragment keeps its slot and the current list height is re-applied through splitTheScreen.
      currentFragment = showMainFragment(pendingMode);
      pendingMode = -1;
    } else {
      currentFragment = fragmentManager.findFragmentById(R.id.main_fragment);
      if (clockListView.getHeight() > 0)
        splitTheScreen(clockListView.getHeight(), 0);
    }
    lockOrientation(currentFragment);
    maybeShowChangelog();
    systemUiHidden = false;
    // The purchase flow is launched only when the running package name matches this one.
    if (getPackageName().equals("com.garvatec.android.license"))
      adHelper.launchPurchaseFlow(this, eventChannel, ClockHelper.initKey);
    // Ownership is refreshed before the ad and cross-promote decisions below read it.
    ownershipChecker.refresh(GlobeActivity.this);
    if (ownershipChecker.isAllowed(-4))
      hideAdContainer();
    if (ownershipChecker.isAllowed(-4)) {
      hideCrossPromote();
    } else {
      try {
        getPackageManager().getPackageInfo("com.daylightmap.moon.pro.android", 0);
        hideCrossPromote();
      } catch (PackageManager.NameNotFoundException e) {
        marketIntent = GoogleChannel.create().buildMarketIntent("com.daylightmap.moon.pro.android");
        if (resources.getBoolean(R.bool.is_tall) && null != marketIntent)
          navigationView.findViewById(R.id.cross_promote)
                  .setOnClickListener(view -> onActionSelected(R.id.cross_promote));
        else
          hideCrossPromote();
      }
    }
    timeChangeBus.register(this);
    EventBus bus = EventBus.getDefault();
    // The isRegistered check prevents a second registration of the same subscriber.
    if (!bus.isRegistered(this))
      bus.register(this);
  }

  @Override
  protected void onStop() {
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "onStop");
    // Undoes the registrations from onStart, so no events arrive while stopped.
    EventBus.getDefault().unregister(this);
    timeChangeBus.unregister(this);
    onRefresh();
    // Each flag set during the session triggers its widget or wallpaper refresh once and is then
    // cleared.
    if (needsGlobeWidgetUpdate) {
      ResizableGlobeWidget.Companion.getIntervalMinutes(this);
      if (GlobeLiveWallpaper.isCurrentWallpaper(this))
        WallpaperHelper.INSTANCE.refreshWallpaper(this);
      needsGlobeWidgetUpdate = false;
    }
    if (needsMapWidgetUpdate) {
      if (MapLiveWallpaper.isActiveWallpaper(this))
        WallpaperHelper.INSTANCE.refreshWallpaper(this);
      needsMapWidgetUpdate = false;
    }
    if (needsWidgetUpdate) {
      ClockWidgetProvider.Companion.refreshAll(this);
      needsWidgetUpdate = false;
    }

    if (null != drawerLayout)
      drawerLayout.closeDrawer(GravityCompat.START);
    try {
      super.onStop();
    } catch (IllegalStateException ignored) {
    }
  }

  @Override
  public void onSystemUiVisibilityChange(int visibility) {
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "onSystemUiVisibilityChange() called with: visibility = ["
              + visibility + "]");
    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
      setChromeVisibility(View.VISIBLE);
      getWindow().getDecorView().setSystemUiVisibility(0);
      computeListHeights();
      systemUiHidden = false;
    } else if (!systemUiHidden)
      setChromeVisibility(View.VISIBLE);
  }

  /**
   * Resizes the clock list by dragging the slider. ACTION_DOWN records the Y position and the
   * current height. Each move adds the offset from that Y, measured in the hit target's own
   * coordinates, and clamps the result: with min 56, max 800, height 300 and an offset of +40, the
   * height becomes 340. Releasing or cancelling snaps through splitTheScreen over 200 ms. Every
   * event is consumed.
   */
  @Override public boolean onTouch(View view, MotionEvent motionEvent) {
    int event = Math.round(motionEvent.getY());
    switch (motionEvent.getAction()) {
      case MotionEvent.ACTION_DOWN:
        dragStartY = event;
        clockListParams.height = clockListView.getHeight();
        break;
      case MotionEvent.ACTION_MOVE:
        clockListParams.height = Math.min(maxClockListHeight,
                Math.max(minListHeight, clockListParams.height + event - dragStartY));
        legacyContent.requestLayout();
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        splitTheScreen(clockListParams.height, 200);
        break;
    }
    return true;
  }

  public void hideSystemUI() {
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "hideSystemUI");
    // Set the IMMERSIVE flag.
    // Set the content to appear under the system bars so that the content
    // doesn't resize when the system bars hide and show.
    getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    );
    // The flag is set before the chrome is hidden, so the visibility callback that follows does
    // not show the chrome again.
    systemUiHidden = true;
    setChromeVisibility(View.GONE);
  }

  public void showSystemUI() {
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "showSystemUI");
    setChromeVisibility(View.VISIBLE);
    systemUiHidden = false;
    getWindow().getDecorView().setSystemUiVisibility(0);
  }

  /**
   * Returns the target untouched until computeListHeights has produced a positive maximum.
   */
  public int splitTheScreen(int targetHeight, long delay) {
    if (maxClockListHeight <= 0)
      return targetHeight;
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "splitTheScreen() called with: "
              + "targetHeight = [" + targetHeight + "], duration = [" + delay + "]");
    int minimumHeight = resources.getDimensionPixelSize(R.dimen.action_bar_default_height_material);
    // In layoutMode 5 the list sits beside the content rather than above it. With one zone or
    // none, it floats over the content at two rows tall; otherwise it runs full height at the
    // start, with the content and navigation to its end. Below API N this is done with margins,
    // otherwise with RelativeLayout rules. The method returns without animating or persisting.
    if (layoutMode == 5) {
      RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) legacyContent.getLayoutParams(),
              navParams = (RelativeLayout.LayoutParams) bottomNav.getLayoutParams();
      if (UserDatabase.Companion.getInstance(this).countZones() <= 1) {
        clockListView.bringToFront();
        clockListView.setBackgroundColor(Color.TRANSPARENT);
        clockListParams.height = 2 * minimumHeight;
        if (null != homeButton)
          homeButton.bringToFront();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
          contentParams.setMarginStart(0);
          if (ownershipChecker.isAllowed(-4))
            navParams.setMarginStart(0);
          else
            navParams.setMarginStart(clockListView.getWidth());
        } else {
          contentParams.removeRule(RelativeLayout.END_OF);
          if (!ownershipChecker.isAllowed(-4))
            navParams.addRule(RelativeLayout.END_OF, R.id.ad_container);
          ((RelativeLayout.LayoutParams) clockListParams).removeRule(RelativeLayout.ABOVE);
        }
      } else {
        clockListView.setBackgroundColor(ResourcesCompat.getColor(resources,
                R.color.theme_primary_dark, getTheme()));
        clockListParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
          contentParams.setMarginStart(clockListView.getWidth());
          navParams.setMarginStart(clockListView.getWidth());
          if (ownershipChecker.isAllowed(-4))
            ((RelativeLayout.LayoutParams) clockListParams).bottomMargin = 0;
          else
            ((RelativeLayout.LayoutParams) clockListParams).bottomMargin =
                    resources.getDimensionPixelOffset(R.dimen.action_bar_default_height_material);
        } else {
          contentParams.addRule(RelativeLayout.END_OF, R.id.clock_list);
          navParams.addRule(RelativeLayout.END_OF, R.id.clock_list);
          if (!ownershipChecker.isAllowed(-4))
            ((RelativeLayout.LayoutParams) clockListParams).addRule(RelativeLayout.ABOVE, R.id.ad_container);
        }
      }
      legacyContent.setLayoutParams(contentParams);
      bottomNav.setLayoutParams(navParams);
      return minimumHeight;
    }
    // The split height is a whole number of rows: min(item count, round(maxSplitHeight / row))
    // rows. Targets above the midpoint between the maximum and the split go to the maximum,
    // targets at or below the split round to whole rows within the limits, and targets in between
    // become the split. Example: row 56, maxSplitHeight 800 gives 14 rows; 5 items give 280; with
    // a maximum of 1500, 1000 becomes 1500, 500 becomes 280, and 200 becomes 224. A WRAP_CONTENT
    // target of -2 rounds to 0 rows and ends at minListHeight.
    int maxSplitHeight = Math.min(clockListFragment.getItemCount(),
            Math.round((float) this.maxSplitHeight / minimumHeight)) * minimumHeight,
            finalHeight = targetHeight > (maxClockListHeight + maxSplitHeight) / 2 ?
                    maxClockListHeight : targetHeight <= maxSplitHeight ?
                    Math.max(minListHeight, Math.min(maxClockListHeight,
                            Math.round((float) targetHeight / minimumHeight) * minimumHeight))
                    : maxSplitHeight;
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "splitTheScreen started with " + targetHeight
              + ", finished with " + finalHeight);
    int initialHeight = clockListParams.height;
    // Animates from the current params height through heightAnimTarget; when it ends, the list
    // snaps its scroll position.
    if (finalHeight != initialHeight) {
      ObjectAnimator animator = ObjectAnimator.ofInt(heightAnimTarget, "height",
              initialHeight, finalHeight);
      animator.setDuration(delay);
      animator.addListener(new AnimatorEndListener() {
        @Override
        public void onAnimationEnd(Animator animator) {
          clockListFragment.scheduleSnap();
        }
      });
      animator.start();
    }
    if (null != currentFragment) {
      // A list taller than the split leaves the main fragment started but not resumed; otherwise
      // the fragment may resume.
      if (finalHeight > this.maxSplitHeight) {
        FragmentTransaction t = fragmentManager.beginTransaction();
        t.setMaxLifecycle(currentFragment, Lifecycle.State.STARTED);
        t.commitAllowingStateLoss();
      } else {
        FragmentTransaction t = fragmentManager.beginTransaction();
        t.setMaxLifecycle(currentFragment, Lifecycle.State.RESUMED);
        t.commitAllowingStateLoss();
      }
    }
    // Persisted so that onGlobalLayout restores this height on the next launch.
    preferences.putAny("clock_list_height", finalHeight);
    return finalHeight;
  }

  public int resolveMode(String action) {
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "resolveMode, action = " + action);
    // Explicit mode actions win; any other action falls back to the default_activity preference,
    // which defaults to "last_used".
    String currentMode = "com.garvatec.android.license.action.GLOBE_MODE".equals(action) ? "globe" :
            "com.garvatec.android.license.action.CLOCK_MODE".equals(action) ? "clock" :
                    "com.garvatec.android.license.action.COMPASS_MODE".equals(action) ? "compass" :
                            "com.garvatec.android.license.action.MAP_MODE".equals(action) ? "map" :
                                    preferences.getString("default_activity", "last_used");
    switch (currentMode) {
      case "globe":
        return 0;
      case "map":
        return 1;
      case "clock":
        // Clock and compass share index 2, so this preference is what tells the clock fragment
        // which face to show.
        preferences.putAny("compass_mode", false);
        return 2;
      case "compass":
        preferences.putAny("compass_mode", true);
        return 2;
      default:
        // Any other value, including "last_used", reads last_activity, with 0 (globe) when unset.
        return preferences.getInt("last_activity", 0);
    }
  }

  @Override
  public void onBackStackChanged() {
    // Back stack pops change the visible fragment without going through showMainFragment, so the
    // orientation rule is reapplied here.
    lockOrientation(fragmentManager.findFragmentById(R.id.main_fragment));
  }

  @SuppressLint("SourceLockedOrientationActivity")
  public void lockOrientation(Fragment fragment) {
    if (BaseApp.isArcDevice)
      return;
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "lockOrientation");
    if (fragment instanceof ARFragment || (fragment instanceof DataFragment && ((DataFragment) fragment).isCompassMode()) ||
            ((fragment instanceof GlobeFragment)
                    && preferences.getBooleanOrResource("globe_accel", R.bool.pref_globe_accel_default))) {
      OrientationHelper helper = OrientationHelper.from(this);
      // A wider-than-tall screen counts as landscape, and rotation 0 or 90 pins plain landscape,
      // any other the reverse. In portrait, rotation 0 or 270 pins plain portrait, any other the
      // reverse.
      if (helper.getWidth() > helper.getHeight()) {
        if (helper.getRotation() <= Surface.ROTATION_90)
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
      } else {
        if (helper.getRotation() == Surface.ROTATION_0 || helper.getRotation() == Surface.ROTATION_270)
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
      }
    } else
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(CachedOwnership.OwnershipEvent event) {
    if (isFinishing())
      return;
    invalidateOptionsMenu();
    refreshMenuItems();
    if (event.allows(-4)) {
      if (debugConfig.enabled)
        Log.d("GlobeActivity", "onEvent() called with: event = [" + event + "]");
      hideAdContainer();
      hideCrossPromote();
      // When check -5 also passes and work_offline_always is false, the cached map and globe files
      // are cleared, the visible view reloads, and its widget refresh is flagged for onStop.
      if (event.allows(-5) && !preferences.getBoolean("work_offline_always", true)) {
        FileOperations fileOps = new TerraFileOps(this);
        fileOps.clearByName("map", "");
        fileOps.clearByName("globe", "");
        String className = fragmentManager.findFragmentById(R.id.main_fragment).getClass().getName();
        if (className.equals(mapFragmentTag)) {
          mapFragment.releaseMap();
          mapFragment.loadMap();
          needsMapWidgetUpdate = true;
        } else if (className.equals(globeFragmentTag)) {
          globeFragment.clearTimeState();
          globeFragment.refreshUi(false);
          needsGlobeWidgetUpdate = true;
        }
      }
    }
  }

  @Override
  public void onGlobalLayout() {
    if (debugConfig.enabled)
      Log.d("GlobeActivity", "onGlobalLayout, " + rootView.getWidth() + " x " + rootView.getHeight());
    // Removes itself first, so this runs only after the first layout.
    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    computeListHeights();
    // Layout type 8 opens at the split height; other layouts reuse the height saved by
    // splitTheScreen, or WRAP_CONTENT, which snaps to minListHeight.
    splitTheScreen(getLayoutType() == 8 ?
            maxSplitHeight : preferences.getInt("clock_list_height", ViewGroup.LayoutParams.WRAP_CONTENT), 0);
  }
}
