/*
 * Builds a slide walkthrough in which each slide is a web browser fragment loading one URL
 * template from the launching intent, or from the saved state bundle if the intent has none.
 * Before loading, the {lang}, {username} and {domain} placeholders in each template are filled
 * from the default locale, the stored user name and the application domain. When Done is pressed,
 * the Doze whitelist request screen opens if the app is not yet whitelisted; otherwise the
 * activity closes.
 */
package com.ixnenex.sms_over_xmpp.ui;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.SystemUtils;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.fragments.DozeModeWhitelistRequestFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.WebBrowserFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Activity that will show the setup instructions.
 */
public class SetupInstructionsActivity extends AppIntro2 {

	
	/**
	 * Intent and saved-state key for the ArrayList of URL templates; each entry becomes one slide,
	 * in list order.
	 */
	public final static String EXTRA_URLS = "urls";
	
	public final static String EXTRA_RETURN_TO_PREVIOUS_SCREEN_ON_DONE = "return_prev_activity_on_done";

	@Override
	public void init(Bundle savedInstanceState) {

		getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		MDRSApplication mdrsApplication = AppDelegateBase.getInstance()
				.getMdrsApplication();
		ArrayList<String> urls = null;
		if (getIntent() != null) {
			urls = getIntent().getStringArrayListExtra(EXTRA_URLS);
		}

		if (urls == null && savedInstanceState != null) {
			urls = savedInstanceState.getStringArrayList(EXTRA_URLS);
		}

		// With no list from either source there is nothing to show, so the activity closes and the
		// return stops slide building.
		if (urls == null) {
			finish();
			return;
		}

		for (String url : urls) {

			url = url.replace("{lang}", Locale.getDefault().getLanguage());
			url = url
					.replace(
							"{username}",
							MDRSAuthPreferences.Instance.getUserName() + "@"
									+ mdrsApplication.getDomain());
			url = url.replace("{domain}", mdrsApplication.getDomain());

			Bundle bundle = new Bundle();
			bundle.putString(WebBrowserFragment.EXTRA_URL, url);

			addSlide(Fragment.instantiate(this,
					WebBrowserFragment.class.getName(), bundle));

		}

	}

	@Override
	public void onSlideChanged() {
	}

	@Override
	public void onNextPressed() {
	}

	@Override
	public void onDonePressed() {
		
		if (!SystemUtils.isWhitelistedFromDoze()) {
			FragmentContainerActivity.startWithFragment(this,
					DozeModeWhitelistRequestFragment.class, false, null);
		} else {
			finish();
		}

	}

}
