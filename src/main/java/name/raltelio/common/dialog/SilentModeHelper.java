package name.raltelio.common.dialog;

import android.content.Context;
import android.media.AudioManager;

/** What the ringer does in silent mode. */
public class SilentModeHelper {
	private final AudioManager audioManager;

	private SilentModeHelper(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static SilentModeHelper get(Context context) {
		return new SilentModeHelper(context);
	}

	/** @return true when the ringer vibrates in its current mode and settings */
	@SuppressWarnings("deprecation")
	public boolean shouldVibrate() {
		return audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
	}
}
