package name.raltelio.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;

/**
 * Mails the support log: params are the support text and the package name. The app's log
 * (logcat) is written to the cache's log folder and attached, through the FileProvider of
 * res/xml/log_provider, to a mail to the developer address.
 */
public class SupportLogTask extends AsyncTask<CharSequence, Void, Intent> {
	private final Context context;

	public SupportLogTask(Context context) {
		this.context = context;
	}

	@Override
	protected Intent doInBackground(CharSequence... params) {
		String body = params[0].toString();
		String packageName = params[1].toString();
		try {
			File dir = new File(context.getCacheDir(), context.getString(StringIds.log_subdir));
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new IOException("can't create " + dir);
			File logFile = new File(dir, "support_log.txt");
			try (Writer out = new FileWriter(logFile)) {
				out.write(body);
				writeLog(out);
			}
			Uri uri = FileProvider.getUriForFile(context, packageName + ".logprovider", logFile);
			Intent intent = Email.createIntent(context, context.getString(StringIds.dev_email_address),
					context.getString(StringIds.app_name_en) + " log", body);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			return intent;
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Copies this app's log; where it can't be read, says why in its place. */
	private static void writeLog(Writer out) throws IOException {
		try {
			Process process = new ProcessBuilder("logcat", "-d", "-v", "threadtime")
					.redirectErrorStream(true).start();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null)
					out.write(line + "\n");
			}
		} catch (IOException e) {
			out.write("log unavailable: " + e.getMessage() + "\n");
		}
	}

	@Override
	protected void onPostExecute(Intent intent) {
		try {
			if (intent == null)
				throw new ActivityNotFoundException();
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, StringIds.cant_send_log, Toast.LENGTH_LONG).show();
		}
	}

	/** A mail to one address, for the user's mail app. */
	public static class Email {
		public static Intent createIntent(Context context, String address, String subject, String body) {
			Intent intent = new Intent(Intent.ACTION_SEND)
					.setType("message/rfc822")
					.putExtra(Intent.EXTRA_EMAIL, new String[]{address})
					.putExtra(Intent.EXTRA_SUBJECT, subject)
					.putExtra(Intent.EXTRA_TEXT, body);
			// Started from outside an activity, the mail app needs a task of its own.
			if (!(context instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return intent;
		}
	}
}
