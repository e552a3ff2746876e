/*
 * Shows one web page in a WebView with JavaScript enabled, and takes the address from the fragment
 * argument stored under EXTRA_URL. A WebViewClient hides the progress bar when a page finishes
 * loading. If the argument is blank, an error is logged and nothing loads, so this code never
 * hides the bar.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.FragmentBase;
import com.ixnenex.sms_over_xmpp.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class WebBrowserFragment extends FragmentBase {

	private static final String TAG = WebBrowserFragment.class.getSimpleName();
	private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

	/**
	 * Callers put the page address under this argument key before showing the fragment.
	 */
	public static final String EXTRA_URL = "web_browser_fragment_url";

	private WebView mWebview;
	private SmoothProgressBar mProgressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_browser_fragment, container, false);

		mWebview = (WebView) view.findViewById(R.id.webView);
		mWebview.getSettings().setJavaScriptEnabled(true);

		mProgressBar = (SmoothProgressBar) view.findViewById(R.id.progressBar);
		// The client is attached before loadUrl so that it sees the first page finish, and it
		// keeps followed links inside this WebView.
		mWebview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// This runs for every finished page, but nothing shows the bar again, so later
				// navigations load without it.
				mProgressBar.setVisibility(View.GONE);
			}
		});

		String url = getArgument(EXTRA_URL);
		// Both null and blank values end up here and are logged instead of being loaded.
		if (StringUtils.isBlank(url))
			logger.e(new Exception("url is null"));
		else
			mWebview.loadUrl(url);

		return view;
	}

}
