package com.bravazo.shutterfolio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.operations.SmugMug;

/**
 * Build switches, shared values and the small dialog helpers the screens and tasks use.
 */
public final class Constants
{
	// Application id and key that sign each request. No real key exists in this build.
	public static final String SMUGMUG_APPID = "shutterfolio-app";
	public static final String SMUGMUG_APIKEY = "shutterfolio-key";

	public static final boolean AMAZON = false;
	public static final boolean AMAZON_DEVICE = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	public static final boolean AMAZON_DEVICE_FIREOS5 = AMAZON_DEVICE && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
	public static final boolean AMAZON_FIRE_PHONE = AMAZON_DEVICE && Build.MODEL != null && Build.MODEL.startsWith("SD");
	public static final boolean AMAZON_TV = AMAZON_DEVICE && Build.MODEL != null && Build.MODEL.startsWith("AFT");

	public static boolean DEBUG = false;
	public static boolean DEBUG_EMAIL = false;
	public static final boolean DEBUG_HTTP = false;
	public static final boolean DEBUG_NEWACCOUNT = false;
	public static final boolean FORCE_DEBUG = false;

	public static final int DURATION_ERROR = Toast.LENGTH_LONG;
	// A stored login session is reused for an hour.
	public static final long EXPIRE_SESSION = 60L * 60 * 1000;
	// Bytes always left free on the storage.
	public static final long RESERVE_FREE_SPACE = 50L * 1024 * 1024;

	public static final int RESULT_CREATED = Activity.RESULT_FIRST_USER + 1;
	public static final int RESULT_NEWACCOUNT = Activity.RESULT_FIRST_USER + 2;
	public static final int RESULT_REFRESH = Activity.RESULT_FIRST_USER + 3;

	private static final long DAY = 24L * 60 * 60 * 1000;

	private Constants() {
	}

	/**
	 * Download interval in ms for the choices daily, every 2 days, every 3 days and weekly.
	 */
	public static long getFrequency(int choice) {
		switch (choice) {
		case 1: return 2 * DAY;
		case 2: return 3 * DAY;
		case 3: return 7 * DAY;
		default: return DAY;
		}
	}

	/**
	 * A short message; also used for success and information texts.
	 */
	public static void showError(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}

	public static void showOKDialog(Context context, int title, int message) {
		showOKDialog(context, title, message, null);
	}

	public static void showOKDialog(Context context, int title, int message, final DialogInterface.OnClickListener listener) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context).title(title).content(message).positiveText(R.string.dialog_ok);
		if (listener != null) {
			builder.onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
		}
		builder.show();
	}

	/**
	 * Returns true when the error was dealt with here, so the caller shows no dialog: a stored
	 * password that no longer works opens the login screen for that account.
	 */
	public static boolean checkException(UserException e, Activity activity, SmugMug smugMug, boolean finish) {
		if (e.getResourceText() == R.string.error_login && smugMug != null) {
			Intent intent = new Intent(activity, LoginActivity.class);
			intent.putExtra("account", smugMug.getAccount());
			activity.startActivity(intent);
			if (finish)
				activity.finish();
			return true;
		}
		return false;
	}

	/**
	 * Sends the debug log by e-mail.
	 */
	public static void sendEmail(Context context, String body) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ShutterFolio log");
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		Intent chooser = Intent.createChooser(emailIntent, "Send mail...");
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
