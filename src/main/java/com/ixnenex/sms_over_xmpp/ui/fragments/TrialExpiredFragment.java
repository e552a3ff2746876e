/*
 * Shows the screen for an expired trial, with the app logo and two buttons that lead to upgrading
 * or leaving. onViewCreated looks up the views and registers this fragment as the click listener
 * for both buttons. updateUI loads the logo URL from the application object into mLogoView, so it
 * needs onViewCreated to have run first. onClick sends the upgrade button to the billing fragment
 * and records an analytics action, while the other button closes the hosting activity.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ImageHelper;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.FragmentBase;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.fragments.MDRSCommonsApiBillingFragment;
import com.ixnenex.sms_over_xmpp.R;

public class TrialExpiredFragment extends FragmentBase implements android.view.View.OnClickListener {

	private static final String TAG = TrialExpiredFragment.class.getSimpleName();
	private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
	/**
	 * Static, so every instance of this fragment shares one provider taken from the app delegate
	 * when the class loads.
	 */
	private static final AnalyticsProvider mAnalyticsProvider = AppDelegateBase.getInstance()
			.getAnalyticsProvider();
	private ImageView mLogoView;
	private TextView mTrialExpiredInfo;
	private Button mUpgradeButton;
	private Button mUpgradeLaterButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.trial_expired_fragment, container, false);
		return view;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// These fields stay null until this runs, and both updateUI and onClick read them.
		mLogoView = (ImageView) findViewById(R.id.ivLogo);
		mTrialExpiredInfo = (TextView) findViewById(R.id.tvTrialExpiredInfo);
		mUpgradeButton = (Button) findViewById(R.id.btnUpgrade);
		mUpgradeLaterButton = (Button) findViewById(R.id.btnCancel);

		mUpgradeButton.setOnClickListener(this);
		mUpgradeLaterButton.setOnClickListener(this);
	}
	
	@Override
	protected void updateUI()
	{
		super.updateUI();
		String logoUrl = AppDelegateBase.getInstance().getMdrsApplication().getLogo_url();
		ImageHelper.displayImage(logoUrl, mLogoView);
		
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the stored buttons, and clicks from any other view
		// are ignored.
		if (v == mUpgradeButton) {
			FragmentContainerActivity.startWithFragment(getActivity(),
					MDRSCommonsApiBillingFragment.class, true, null);
			// The action is recorded after the billing screen has been started.
			mAnalyticsProvider.recordAction("upgrade_clicked_from_trial_expired");

		} else if (v == mUpgradeLaterButton) {
			// Finishing the hosting activity closes the whole screen rather than only removing
			// this fragment.
			getActivity().finish();
		}
	}

}
