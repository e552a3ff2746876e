/*
 * Shows a web page in a WebView with JavaScript enabled, taking the URL from the EXTRA_URL
 * fragment argument and hiding a progress bar once a page finishes loading.
 */
package com.ixnenex.droidutils.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.FragmentBase;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * A fragment that shows the contents of a web page in a WebView.
 */
public class WebBrowserFragment extends FragmentBase {

    /**
     * Argument key under which callers store the URL that onCreateView loads.
     */
    public static final String EXTRA_URL = "web_browser_fragment_url";

    
    private WebView mWebview;
    private SmoothProgressBar mProgressBar;


    // ************************************************************************
    // ************************************************************************
    // Static Constants
    // ************************************************************************
    // ************************************************************************

    private static final String TAG = "WebBrowserFragment";
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    
    // ************************************************************************
    // ************************************************************************
    // FragmentBase
    // ************************************************************************
    // ************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mdrs_web_browser_fragment, container, false);
        mWebview = (WebView) view.findViewById(R.id.webView);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mProgressBar = (SmoothProgressBar) view.findViewById(R.id.progressBar);
        // The progress bar is hidden on the first finished page and nothing shows it again, so
        // later navigation inside the WebView runs without it.
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
            }
        });

        String url = getArgument(EXTRA_URL);
        // A blank or missing URL is only logged; the view is still returned, with nothing loaded
        // and the progress bar left visible.
        if (StringUtils.isBlank(url)) {
            logger.e(new Exception("url is null"));
        }
        else {
            mWebview.loadUrl(url);
        }

        return view;
    }

}
