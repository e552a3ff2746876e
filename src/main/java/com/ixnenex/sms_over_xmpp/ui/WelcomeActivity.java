/*
 * Builds welcome slides from the application's welcome instruction URLs. Each URL is shown in a
 * web browser fragment after {lang} is replaced with the device language code. Pressing Done opens
 * the registration screen and closes this activity.
 */
package com.ixnenex.sms_over_xmpp.ui;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.ui.fragments.RegistrationFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.WebBrowserFragment;

import java.util.Locale;

/**
 * Activity that will show the welcome instructions.
 */
public class WelcomeActivity extends AppIntro2 {

	@Override
	public void init(Bundle savedInstanceState) {
		
		// Keeps the display awake while the slides are showing.
		getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		MDRSApplication mdrsApplication = AppDelegateBase.getInstance()
				.getMdrsApplication();

		// A null URL list produces no slides at all.
		if (mdrsApplication.getWelcome_instructions_urls() != null) {
			for (String url : mdrsApplication.getWelcome_instructions_urls()) {

				// Only {lang} is substituted here; for example, on a French device "/{lang}/intro"
				// becomes "/fr/intro".
				url = url.replace("{lang}", Locale.getDefault().getLanguage());

				Bundle bundle = new Bundle();
				bundle.putString(WebBrowserFragment.EXTRA_URL,
						url);

				addSlide(Fragment.instantiate(this,
						WebBrowserFragment.class.getName(), bundle));

			}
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

		FragmentContainerActivity.startWithFragment(this,
				RegistrationFragment.class);

		// Finishing means Back from registration does not return to the welcome slides.
		finish();
	}

}
