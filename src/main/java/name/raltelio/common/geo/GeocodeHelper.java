/*
 * Turns a free-text place query into an Address by running a background task that tries the
 * platform Geocoder and then three JSON web searches in turn, stopping at the first that yields
 * results. The task first hands the query to every listener, shows a progress dialog if the lookup
 * runs past half a second, and on completion either passes a single match straight to the
 * listeners or shows an error, no-match or pick-one dialog whose outcome is passed on. Dialogs are
 * built by the task and hosted either in a DialogFragment, which reaches the task through a static
 * field, or as Activity managed dialogs. Listeners that throw are dropped from the shared listener
 * set.
 */
package name.raltelio.common.geo;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BitmapFetcher;
import name.raltelio.common.Utility;
import name.raltelio.common.dialog.TitledDialogBuilder;
import name.raltelio.common.spacetime.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeHelper {
	
	private static final BaseApp.LogState debugFlags = BaseApp.logState;
	
	/**
	 * Starts the lookup at once and returns the running task so the caller can cancel it; with an
	 * empty listener array doInBackground skips every search and returns null.
	 */
	public static GeocodeTask geocode(final Activity activity, final String addr_query,
			final LocationUtils.ReverseGeocodeCallback[] listeners) {
		GeocodeTask lookup = new GeocodeTask(activity, listeners);
		lookup.execute(addr_query);
		return lookup;
	}

	/**
	 * Shows each Address as its formatted one-line text instead of its toString form; the row
	 * layout must be a bare TextView, because the row view is cast to one.
	 */
	public static class AddressAdapter extends ArrayAdapter<Address> {
		public AddressAdapter(Context context, int textViewResourceId,
				List<Address> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView tv = (TextView) view;
			tv.setText(LocationUtils.formatAddress(getItem(position), false));
			return view;
		}
	}

	public static class GeocodeDialogFragment extends DialogFragment {
		/**
		 * Shared by every instance: each newInstance call replaces it, so every open fragment,
		 * including ones created earlier, talks to the most recently passed task.
		 */
		static GeocodeTask geocodeTask = null;
		public static GeocodeDialogFragment newInstance(GeocodeTask geocodeTask, int n) {
			GeocodeDialogFragment frag = new GeocodeDialogFragment();
			GeocodeDialogFragment.geocodeTask = geocodeTask;
			Bundle args = new Bundle();
			args.putInt("id", n);
			frag.setArguments(args);
			return frag;
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// DialogFragment took the dialog's cancel listener, so the builder's one is run here.
			if (geocodeTask.cancelListener != null)
				geocodeTask.cancelListener.onCancel(dialog);
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The dialog id comes from the arguments and the dialog itself from the task, so
			// createDialog decides the content; it returns null when the needed builder has not
			// been set.
			int id = getArguments().getInt("id");
			Dialog dialog = geocodeTask.createDialog(id);
			return dialog;
		}
		
	}

	// Define the AsyncTask's work and any updates
	public static class GeocodeTask
	extends
	Utility.BackgroundTask<String, String, List<Address>> {

		/**
		 * Caps both the count requested from each source and the number of JSON entries parsed
		 * from each reply.
		 */
		private static int maxResults = 10; // for geocoding

		public Activity activity;

		/**
		 * A set, so a listener passed twice is called once; any listener that throws during
		 * progress or result delivery is removed and not called again.
		 */
		public Set<LocationUtils.ReverseGeocodeCallback> listeners;

		/**
		 * Built in onPostExecute and read later by createDialog, so a dialog shown for this task
		 * reflects the latest outcome.
		 */
		private AlertDialog.Builder dialogBuilder = null;
		/**
		 * Kept apart from the builder so GeocodeDialogFragment.onCancel can run it when the
		 * fragment owns the dialog.
		 */
		private DialogInterface.OnCancelListener cancelListener = null;

		private AddressAdapter resultAdapter;

		public GeocodeTask(
				final Activity activity,
				final LocationUtils.ReverseGeocodeCallback[] listeners) {
			super(activity);
			if (debugFlags.enabled) Log.d("Geocode", "GeocodeTask constructor");

			this.activity = activity;
			this.listeners = new HashSet<LocationUtils.ReverseGeocodeCallback>();
			this.listeners.addAll(Arrays.asList(listeners));
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// pass the query to listeners, remove listeners that have gone away
			for (Iterator<LocationUtils.ReverseGeocodeCallback> it = listeners
					.iterator(); it.hasNext();) {
				LocationUtils.ReverseGeocodeCallback listener = it.next();
				try {
					listener.onNameFound(progress[0]);
				} catch (Exception e) {
					e.printStackTrace();
					it.remove();
				}
			}
		}
		
		/**
		 * Dialog ids used by showDialog, hideDialog and createDialog; they also build the fragment
		 * tags, so the same id must be used to show and to hide.
		 */
		private final static int dialog_geocode_progress = 1909575706;
		private final static int dialog_geocode_error = 1909575707;
		private final static int dialog_geocode_none = 1909575708;
		private final static int dialog_geocode_multiple = 1909575709;
		
		/**
		 * Handler(Callback) binds to the looper of the thread that constructs the task; the
		 * delayed message from doInBackground is handled there, and onPostExecute removes it so a
		 * fast lookup never shows progress.
		 */
		private Handler handler = new android.os.Handler(new Handler.Callback() {
			// when the delayed message arrives, show the progress dialog
			@Override
			public boolean handleMessage(Message msg) {
				showDialog(dialog_geocode_progress);
				return false;
			}

		});
		
		/**
		 * Nothing is shown for a finishing activity; otherwise the dialog goes into a fragment
		 * tagged by id, or through the Activity managed dialog calls.
		 */
		public void showDialog(final int dialogId) {
			if (activity.isFinishing())
				return;
			if (activity instanceof FragmentActivity) {
				GeocodeDialogFragment fragment = GeocodeDialogFragment.newInstance(this, dialogId);
				fragment.show(((FragmentActivity) activity).getSupportFragmentManager(), "geocode_dialog_"+dialogId);
			} else {
				// Drops any cached managed dialog so it is built again from the current builder
				// rather than reused from an earlier outcome.
				activity.removeDialog(dialogId);
				activity.showDialog(dialogId);
			}
		}

	/**
	 * Hides only the progress dialog; an IllegalArgumentException from hiding is swallowed and
	 * printed only with debug logging on.
	 */
	public static void dismissDialog(Activity activity) {
		try {
			hideDialog(activity, dialog_geocode_progress);
		} catch (IllegalArgumentException e) {
			if (debugFlags.enabled)
				e.printStackTrace();
		}
	}
	
	private static void hideDialog(Activity activity, int dialogId) {
		if (activity instanceof FragmentActivity) {
			FragmentActivity fragmentActivity = (FragmentActivity) activity;
			// Finds the fragment by the same tag scheme showDialog used.
			Fragment frag = fragmentActivity.getSupportFragmentManager().findFragmentByTag("geocode_dialog_"+dialogId);
			if (frag != null) {
				((DialogFragment)frag).dismiss();
			}
		} else {
			activity.removeDialog(dialogId);
		}

	}


		// run the geocoder and the json searches in sequence until one
		// gives results, parse and record all results
		@Override
		protected List<Address> doInBackground(String... params) {
			// No query, an empty query or no listeners returns null before any lookup or progress
			// update.
			if (params.length == 0 || TextUtils.isEmpty(params[0]) || listeners.isEmpty())
				return null;
			if (debugFlags.enabled) Log.d("Geocode", "GeocodeTask.doInBackground, names = "+params[0]);
			// update the ui while fetching works in background
			publishProgress(params[0]);
			// show the progress dialog if the lookup takes more than 500ms
			handler.sendEmptyMessageDelayed(0, 500);

			JSONObject json = null;
			JSONArray jsonarray = null;
			JSONObject jsonobj = null;

			List<Address> results = null;
			String fetch = "";
			Locale locale = Locale.getDefault();

			// Each later stage runs only while results is null or empty; a stage that gets JSON
			// replaces results with a new list, even an empty one, so a final null means no stage
			// produced a list, while an empty list means sources answered with nothing usable.
			if (Geocoder.isPresent()) {
				Geocoder coder = new Geocoder(activity);
				try {
					results = coder.getFromLocationName(params[0], maxResults);
					// Cancellation during any stage returns null at once, skipping the remaining
					// sources.
					if (isCancelled())
						return null;
				} catch (Exception e) {
					if (debugFlags.enabled)
						Log.i("Geocode", "Android geocoder failed: ", e);
					results = null;
				}
			}
			if (results == null || results.isEmpty()) {
				try {
					// The geonames search is limited to feature class P and medium detail; the
					// query is URL-encoded as UTF-8.
					fetch = LocationUtils.geoServer(activity, "http://api.geonames.org") + "/searchJSON?username=YOUR_GEONAMES_USERNAME&q="
							+ URLEncoder.encode(params[0], "utf-8")
							+ "&maxResults="
							+ maxResults
							+ "&featureClass=P&style=MEDIUM";
					json = BitmapFetcher.fetchJson(fetch);
				} catch (Exception e) {
					Log.e("Geocode", "Error fetching geocode data: " + fetch);
					e.printStackTrace();
					json = null;
				}
				if (isCancelled())
					return null;
				if (json != null) {
					jsonobj = json;
					try {
						results = new ArrayList<Address>();
						Set<String> known = new HashSet<String>();
						int max = 0;
						try {
							// A reply without a geonames array counts as zero entries, leaving
							// results an empty list.
							jsonarray = json.getJSONArray("geonames");
							max = jsonarray.length();
						} catch (JSONException e) {
							max = 0;
						}
						max = Math.min(maxResults, max);
						for (int j = 0; j < max; ++j) {
							jsonobj = jsonarray.getJSONObject(j);
							Address address = new Address(locale);
							// Fields are read in order, so a JSONException after the name is read
							// keeps a partial address, e.g. a missing countryName still leaves
							// latitude, longitude, locality and country code; a failure before the
							// name skips the entry.
							try {
								address.setLatitude(jsonobj.getDouble("lat"));
								address.setLongitude(jsonobj.getDouble("lng"));
								address.setLocality(jsonobj.getString("name"));
								address.setCountryCode(jsonobj
										.getString("countryCode"));
								address.setCountryName(jsonobj
										.getString("countryName"));
								// use adminName1 when adminCode1 is missing
								// or contains digits, else adminCode1
								if (jsonobj.has("adminName1")
										&& (!jsonobj.has("adminCode1") || jsonobj
												.getString("adminCode1")
												.matches(".*[0-9].*")))
									address.setAdminArea(jsonobj
											.getString("adminName1"));
								else
									address.setAdminArea(jsonobj
											.getString("adminCode1"));
							} catch (JSONException e) {
								if (TextUtils.isEmpty(address.getLocality()))
									continue;
							}
							String addr = LocationUtils.formatAddress(address, false);
							// Deduplicates by formatted text, keeping the first of any entries
							// that would display identically.
							if (known.add(addr))
								results.add(address);
						}
					} catch (Exception e) {
						// Other failures keep the entries parsed so far; jsonobj holds the object
						// being parsed when it failed, or the whole reply.
						Log.e("Geocode", "Error parsing [" + jsonobj
								+ "] for geocode from " + fetch);
						e.printStackTrace();
					}
				}
			}
			if (results == null || results.isEmpty()) {
				try {
					// adding &incl=ciso2 requests 2-letter ISO country code
					fetch = LocationUtils.geoServer(activity, "http://dev.virtualearth.net") + "/REST/v1/Locations?query="
							+ java.net.URLEncoder.encode(params[0], "utf-8")
							+ "&incl=ciso2&maxResults="
							+ maxResults
							+ "&key=YOUR_BING_MAPS_KEY";
					json = BitmapFetcher.fetchJson(fetch);
				} catch (Exception e) {
					// The logged URL is cut at &key so the key value stays out of the log.
					Log.e("Geocode", "Error fetching geocode data: " + fetch.replaceFirst("&key=.*", ""));
					e.printStackTrace();
					json = null;
				}
				if (isCancelled())
					return null;
				if (json != null) {
					jsonobj = json;
					try {
						// Only the first resource set is read; if resourceSets is missing, the
						// outer catch leaves results as it was before this stage.
						jsonobj = json.getJSONArray("resourceSets")
								.getJSONObject(0);
						results = new ArrayList<Address>();
						Set<String> known = new HashSet<String>();
						int max = 0;
						try {
							jsonarray = jsonobj.getJSONArray("resources");
							max = Math.min(maxResults, jsonarray.length());
						} catch (JSONException e) {
							// no resources, nothing to parse
						}
						for (int j = 0; j < max; ++j) {
							jsonobj = jsonarray.getJSONObject(j);
							Address address = new Address(locale);
							try {
								JSONArray coords = jsonobj
										.getJSONObject("point").getJSONArray(
												"coordinates");
								// Coordinates arrive as a two-element array, latitude first, then
								// longitude.
								address.setLatitude(coords.getDouble(0));
								address.setLongitude(coords.getDouble(1));
								JSONObject addressJson = jsonobj.getJSONObject("address");
								address.setLocality(addressJson
										.getString("locality"));
								address.setCountryCode(addressJson
										.getString("countryRegionIso2"));
								address.setCountryName(addressJson
										.getString("countryRegion"));
								address.setAdminArea(addressJson
										.getString("adminDistrict"));
								// adminDistrict2 is read last, so an entry lacking only it still
								// keeps every other field.
								address.setSubAdminArea(addressJson
										.getString("adminDistrict2"));
							} catch (JSONException e) {
								if (TextUtils.isEmpty(address.getLocality()))
									continue;
							}
							String addr = LocationUtils.formatAddress(address, false);
							if (known.add(addr))
								results.add(address);
						}
					} catch (Exception e) {
						Log.e("Geocode", "Error parsing [" + jsonobj
								+ "] for geocode from " + fetch.replaceFirst("&key=.*", ""));
						e.printStackTrace();
					}
				}
			}
			if (results == null || results.isEmpty()) {
				try {
					// The app server stage also sends the default locale's string, e.g. en_US, and
					// asks for at most maxResults rows.
					fetch = LocationUtils.geoServer(activity, "http://geo.example") + "/app_server/geoname.php?q="
							+ java.net.URLEncoder.encode(params[0], "utf-8")
							+ "&locale="
							+ locale.toString()
							+ "&maxRows="
							+ maxResults;
					json = BitmapFetcher.fetchJson(fetch);
				} catch (Exception e) {
					Log.e("Geocode", "Error fetching geocode data: " + fetch);
					e.printStackTrace();
					json = null;
				}
				if (isCancelled())
					return null;
				if (json != null) {
					jsonobj = json;
					try {
						results = new ArrayList<Address>();
						Set<String> known = new HashSet<String>();
						int max = 0;
						try {
							jsonarray = json.getJSONArray("results");
							max = Math.min(maxResults, jsonarray.length());
						} catch (JSONException e) {
							// no results, nothing to parse
						}
						for (int j = 0; j < max; ++j) {
							jsonobj = jsonarray.getJSONObject(j);
							Address address = new Address(locale);
							try {
								address.setLatitude(jsonobj
										.getDouble("latitude"));
								address.setLongitude(jsonobj
										.getDouble("longitude"));
								address.setLocality(jsonobj
										.getString("locality"));
								address.setCountryCode(jsonobj
										.getString("countryCode"));
								address.setCountryName(jsonobj
										.getString("countryName"));
								address.setAdminArea(jsonobj
										.getString("adminArea"));
							} catch (JSONException e) {
								if (TextUtils.isEmpty(address.getLocality()))
									continue;
							}
							String addr = LocationUtils.formatAddress(address, false);
							if (known.add(addr))
								results.add(address);
						}
					} catch (Exception e) {
						Log.e("Geocode", "Error parsing [" + jsonobj
								+ "] for geocode from " + fetch);
						e.printStackTrace();
					}
				}
			}

			return results;
		}

		// When done, show the outcome and tell the listeners
		@Override
		public void onPostExecute(List<Address> results) {
			if (debugFlags.enabled) Log.d("Geocode", "GeocodeTask.onPostExecute, results = "+ (results == null ? "null" : results.size()));
			synchronized (this) {
				// Outcomes: null after cancel tells listeners null silently; null otherwise shows
				// the error dialog; empty shows the no-match dialog; one result goes straight to
				// listeners; more than one shows a pick-one list.
				if (results == null) {
					if (isCancelled()) {
						if (debugFlags.enabled) Log.i("Geocode", "GeocodeTask cancelled");
						broadcastResult(null);
					}
					else {
						dialogBuilder = new TitledDialogBuilder(
								activity);
						dialogBuilder.setMessage(R.string.cant_geocode);
						dialogBuilder.setNegativeButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// OK cancels rather than dismisses, so the cancel listener
										// below runs and listeners learn the outcome.
										dialog.cancel();
									}
								});
						dialogBuilder
								.setOnCancelListener(cancelListener = new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(
											DialogInterface dialog) {
										broadcastResult(null);
									}
								});
						showDialog(dialog_geocode_error);
					}
				} else if (results.isEmpty()) {
					dialogBuilder = new TitledDialogBuilder(
							activity);
					dialogBuilder.setMessage(R.string.geocode_fail);
					dialogBuilder.setNegativeButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					dialogBuilder
							.setOnCancelListener(cancelListener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// No match is reported as an empty Address, distinct from the
									// null sent on failure or cancel.
									broadcastResult(new Address(Locale
											.getDefault()));
								}
							});
					showDialog(dialog_geocode_none);
				}
				else if (results.size() == 1)
					broadcastResult(results.get(0));
				else {
					resultAdapter = new AddressAdapter(activity,
							R.layout.simple_dropdown_item_1line,
							results);
					dialogBuilder = new TitledDialogBuilder(
							activity);
					dialogBuilder
							.setTitle(R.string.geocode_multiple);
					dialogBuilder.setNegativeButton(R.string.cancel,
							null);
					dialogBuilder
							.setOnCancelListener(cancelListener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									broadcastResult(new Address(Locale
											.getDefault()));
								}
							});
					// No click listener is passed here; createDialog attaches one to the list view
					// so a pick reports that Address.
					dialogBuilder.setAdapter(resultAdapter,
							null);
					showDialog(dialog_geocode_multiple);
				}
				// Stops a pending progress message, then closes any progress dialog already shown;
				// both run after the outcome has been shown or broadcast.
				handler.removeMessages(0);
				dismissDialog(activity);
			}
		}

		/**
		 * Builds the dialog for an id; unknown ids, and outcome ids asked for before a builder
		 * exists, give null.
		 */
		public Dialog createDialog(final int id) {
			if (debugFlags.enabled) Log.d("Geocode", "GeocodeTask.buildDialog: "+id);
			Dialog dialog = null;
			switch (id) {
			case dialog_geocode_progress: {
				ProgressDialog progress = new ProgressDialog(
						activity);
				progress.setMessage(activity
						.getString(R.string.geocoding));
				progress.setIndeterminate(true);
				// Back may cancel the progress dialog, but a touch outside does not.
				progress.setCancelable(true);
				progress.setCanceledOnTouchOutside(false);
				progress.setButton(
						DialogInterface.BUTTON_NEGATIVE,
						activity.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								// The Cancel button cancels the task with interruption, closes the
								// dialog and tells listeners null; broadcastResult(null) then
								// calls cancel again.
								cancel(true);
								di.cancel();
								broadcastResult(null);
							}
						});
				dialog = progress;
				break;
			}
			case dialog_geocode_error:
			case dialog_geocode_none: {
				if (dialogBuilder == null)
					return null;
				dialog = dialogBuilder.create();
				break;
			}
			case dialog_geocode_multiple: {
				if (dialogBuilder == null)
					return null;
				AlertDialog alert = dialogBuilder.create();
				dialog = alert;
				// The list view is checked before attaching the click listener, which reports the
				// picked Address and then closes the list.
				ListView resultList = alert.getListView();
				if (resultList != null)
					if (resultAdapter != null)
						resultList.setOnItemClickListener(new ListView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> listView,
									View view, int position, long itemId) {
								broadcastResult(resultAdapter.getItem(position));
								alert.dismiss();
							}
						});
				break;
			}
			}
			
			return dialog;
		}

		public void broadcastResult(Address result) {
			if (debugFlags.enabled) Log.d("Geocode", "GeocodeTask.broadcastResult: "+(result == null? "null" : result));
			// hand the result to listeners, remove listeners that have gone away
			for (Iterator<LocationUtils.ReverseGeocodeCallback> it = listeners
					.iterator(); it.hasNext();) {
				LocationUtils.ReverseGeocodeCallback listener = it.next();
				try {
					// Listeners receive the application context rather than the activity, together
					// with the result, which may be null or an empty Address.
					listener.onAddressFound(activity.getApplicationContext(),
							result);
				} catch (Exception e) {
					e.printStackTrace();
					it.remove();
				}
			}

			// Closes the pick-one dialog whatever the result; a null result also cancels the task.
			hideDialog(activity, dialog_geocode_multiple);
			if (result == null)
				cancel(true);
		}

	}

}
