/*
 * Shows a welcome screen with swipeable intro pages and a Google sign-in button. onCreate builds a
 * GoogleSignInClient that asks for an ID token and email. A click launches the sign-in intent, and
 * onActivityResult passes the returned task to handleGoogleSignInResult. That method stores the
 * account in mGoogleSignInAccount and starts loginRunnable on a new thread. The runnable sends the
 * ID token to UserProvider.handleGoogleLogin, then opens AccountFragment and finishes the
 * activity, or on failure clears the stored auth preferences and reports the error.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.BundleBuilder;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.FragmentBase;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.UserProvider;

import me.relex.circleindicator.CircleIndicator;

public class WelcomeSliderFragment extends FragmentBase implements android.view.View.OnClickListener {

	private static final String TAG = WelcomeSliderFragment.class.getSimpleName();
	private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

	/**
	 * The request code links startActivityForResult in onClick to the check in onActivityResult.
	 */
	private static final int RC_GOOGLE_SIGN_IN = 1061;

	ViewPager mViewPager;
	CircleIndicator mViewPagerIndicator;
	PagerAdapter mPagerAdapter;
	SignInButton googleSignInButton;
	GoogleSignInClient googleSignInClient;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The ID token requested here is the value that loginRunnable later passes to
		// handleGoogleLogin.
		GoogleSignInOptions.Builder b = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
		b.requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com");
		b.requestEmail();
		GoogleSignInOptions gso = b.build();

		// The client is built in onCreate, so it already exists before any click can use it.
		googleSignInClient = GoogleSignIn.getClient(getContainerActivity(), gso);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.welcome_slider_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mViewPager = findViewById(R.id.view_pager);
		mViewPagerIndicator = findViewById(R.id.view_pager_indicator);
		googleSignInButton = findViewById(R.id.sign_in_button);
		// The child fragment manager makes the intro pages belong to this fragment rather than to
		// the activity.
		mPagerAdapter = new PagerAdapter(getChildFragmentManager(), getActivity());

		mViewPager.setAdapter(mPagerAdapter);
		mViewPagerIndicator.setViewPager(mViewPager);

		googleSignInButton.setOnClickListener(this);		
	}
	
	@Override
	protected void updateUI(){
		super.updateUI();
		googleSignInButton.setSize(SignInButton.SIZE_WIDE);
	}

	@Override
	public void onClick(View v) {
		if(v == googleSignInButton){
			// Any previous Google session is signed out before the sign-in intent is launched, so
			// it is not reused.
			googleSignInClient.signOut();
			
			GoogleSignIn.getLastSignedInAccount(getActivity());
			Intent signInIntent = googleSignInClient.getSignInIntent();
			startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
		}
	}
	
	/**
	 * Written on the UI thread just before the login thread is started, so Thread.start makes the
	 * value visible to the worker.
	 */
	GoogleSignInAccount mGoogleSignInAccount;
	/**
	 * Runs on its own thread, started from handleGoogleSignInResult. UI work goes through the
	 * OnUIThread helpers or runOnUiThread.
	 */
	private Runnable loginRunnable = new Runnable() {
		
		@Override
		public void run() {
			// The progress dialog is shown from the worker thread, and the finally block dismisses
			// it on every path.
			DialogUtils.showProgressDialogOnUIThread(getActivity(), "Logging in. Please wait, this may take a while...");
			try
			{
				// This call blocks the worker thread, and any exception it throws skips the
				// navigation and goes to the catch below.
				UserProvider.handleGoogleLogin(getActivity(), "desksms", mGoogleSignInAccount.getIdToken());
				
				// The fragment may have been detached while the login ran; the user stays signed
				// in, and the navigation is skipped.
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							FragmentContainerActivity.startWithFragment(activity, AccountFragment.class, false, null);
							activity.finish();
						}
					});
				}
	
			}
			catch (Exception e) {
				logger.e(e);
				MDRSAuthPreferences.Instance.clear();
				handleErrorOnUIThread(e);
			}		
			catch(OutOfMemoryError oom){
				logger.e(oom);
				MDRSAuthPreferences.Instance.clear();
				handleErrorOnUIThread(new Exception(oom.getMessage()));
			}
			finally{
				DialogUtils.dismissProgressDialogOnUIThread(getActivity());
			}
		}
	};
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for other request codes are left to the superclass call above.
		if (requestCode == RC_GOOGLE_SIGN_IN) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleGoogleSignInResult(task);
		}
	}
	
	private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask){
		try {
			// A task that has not completed is ignored, with no error shown.
			if(completedTask.isComplete()){
				if(completedTask.isSuccessful()){
					// getResult rethrows a failure as ApiException, which the outer catch logs and
					// reports.
					mGoogleSignInAccount = completedTask.getResult(ApiException.class);
					// Each successful sign-in starts a new thread that runs the same shared
					// runnable.
					new Thread(loginRunnable).start();
				}
				else
				{
					Exception e = completedTask.getException();
					if(e != null){
						// A null exception, a blank message or a message equal to "13: " is
						// dropped without logging or showing an error.
						if(!StringUtils.isBlank(e.getMessage()))
							if(!e.getMessage().contentEquals("13: "))
							{
								logger.e(e);
								super.handleErrorOnUIThread(e);
							}
					}
				}
			}
			
		} catch (Exception e) {
			logger.e(e);
			super.handleErrorOnUIThread(e);
		}
	}
	
	/**
	 * Builds three IntroFragment pages once in the constructor, and getItem returns those same
	 * instances. For example, getCount gives 3, so the pager asks only for positions 0 to 2.
	 */
	public static class PagerAdapter extends FragmentPagerAdapter {

		private Fragment[] mFragments;
		private Context mContext;

		public PagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			mContext = context;
			Bundle b = new Bundle();
			b.putString(IntroFragment.EXTRA_TITLE, "test1");
			b.putString(IntroFragment.EXTRA_SUB_TITLE, "test2");
			mFragments = new Fragment[] {
					Fragment.instantiate(mContext, IntroFragment.class.getName(),
							new BundleBuilder().putString(IntroFragment.EXTRA_TITLE, "DeskSMS").
								putString(IntroFragment.EXTRA_SUB_TITLE, "DeskSMS syncs Android SMS text messages to your computer").
								putInt(IntroFragment.EXTRA_IMAGE_DRAWABLE_ID, R.drawable.applogo_no_borders).
								putInt(IntroFragment.EXTRA_IMAGE_PADDING, 150).
								build()),
					Fragment.instantiate(mContext, IntroFragment.class.getName(),
							new BundleBuilder().putString(IntroFragment.EXTRA_TITLE, "DeskSMS macOS app").putString(IntroFragment.EXTRA_SUB_TITLE,
									"Send & Receive Android text messages on your Mac").putInt(IntroFragment.EXTRA_IMAGE_DRAWABLE_ID, R.drawable.mac_screenshot).build()),
					Fragment.instantiate(mContext, IntroFragment.class.getName(),
							new BundleBuilder().putString(IntroFragment.EXTRA_TITLE, "DeskSMS Windows app").putString(IntroFragment.EXTRA_SUB_TITLE,
									"Send & Receive Android text messages on your PC").putInt(IntroFragment.EXTRA_IMAGE_DRAWABLE_ID, R.drawable.windows_screenshot).build()) };

		}

		@Override
		public Fragment getItem(int pos) {
			// A position outside 0 to 2 would throw ArrayIndexOutOfBoundsException, but the pager
			// stays within getCount.
			return mFragments[pos];
		}

		@Override
		public int getCount() {
			return mFragments.length;
		}

	}
}
