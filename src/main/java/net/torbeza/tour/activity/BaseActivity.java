/*
 * Base for the app's screens that logs when the app enters and leaves the foreground and limits
 * toasts, using flags kept on the shared Application object. onResume stores a start time in the
 * "UserInfo" preferences and logs action 400 only while the Application's foreground flag is
 * unset. onPause logs action 401 with the elapsed time whenever this activity's log flag is true.
 * Subclasses call setLogState(false) before finishing, so that pause is not counted as leaving the
 * app.
 */
package net.torbeza.tour.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.util.DisplayMetrics;
import android.widget.Toast;

import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.Utils;

public class BaseActivity extends Activity {
	public Application	application 	= null;
	public DisplayMetrics dm			= null;

	/**
	 * True means the next onPause counts as leaving the foreground; onResume sets it again every
	 * time.
	 */
	private boolean		logState		= true;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Zero animation ids turn off the window transition when this screen opens.
		overridePendingTransition(0, 0);

		this.application	= (Application)this.getApplicationContext();
		this.dm				= this.getResources().getDisplayMetrics();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The shared flag stays "1" across screens, so a resume that follows an in-app transition
		// logs nothing new.
		if ( !this.application.getForegroundLogState() ) {
			SharedPreferences prefs = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("foregroundTimestamp", String.valueOf(Utils.timestamp()));
			editor.apply();

			this.application.setForegroundLogState("1");
			this.application.action("400", "", true);

			this.application.setIsUserRegionLogged(false);

			if ( ( this.application.getMainActivity() != null ) && ( this.application.getMainActivity().getSelectedMenu() == 3 ) ) {
				if ( this.application.getRecommendActivity() != null )
					this.application.getRecommendActivity().setBackgroundState(true);
			}
		}

		/* Log the next pause as leaving the foreground unless a screen transition clears this flag */
		this.setLogState(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		overridePendingTransition(0, 0);

		if ( this.getLogState() ) {
			SharedPreferences prefs = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
			// A missing key gives "0" and a duration of 0; otherwise it is the difference of the
			// two Utils.timestamp values, e.g. stored 1000 and now 1600 give 600.
			long foregroundTimestamp = Long.parseLong(prefs.getString("foregroundTimestamp", "0"));
			long nowTimestamp = Utils.timestamp();
			long duration = foregroundTimestamp == 0 ? 0 : nowTimestamp - foregroundTimestamp;

			this.application.setForegroundLogState("0");
			this.application.action("401", String.valueOf(duration), true);

			if ( ( this.application.getMainActivity() != null ) && ( this.application.getMainActivity().getSelectedMenu() == 3 ) ) {
				if ( this.application.getRecommendActivity() != null )
					this.application.getRecommendActivity().setBackgroundState(true);
			}
		}
	}

	private boolean getLogState() {
		return this.logState;
	}

	public void setLogState(boolean logState) {
		this.logState = logState;
	}

	/**
	 * Only one toast shows at a time across all screens: the shared flag blocks later calls until
	 * toastEnd clears it 3500 ms later, through a Handler on the calling thread's looper.
	 */
	void toast(@StringRes int resId) {
		if ( !this.application.getIsToasting() ) {
			this.application.setIsToasting(true);
			Toast.makeText(this, Utils.getCurrentLocaleResources(this).getString(resId), Toast.LENGTH_LONG).show();
			new Handler().postDelayed(this::toastEnd, 3500L);
		}
	}

	void toastEnd() {
		this.application.setIsToasting(false);
	}
}
