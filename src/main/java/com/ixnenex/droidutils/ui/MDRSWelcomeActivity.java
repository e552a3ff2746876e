/*
 * Builds an intro pager with one web-page slide for each welcome instruction URL in the
 * application settings. Before each URL is loaded, its "{lang}" placeholder is replaced with the
 * device language code. The screen is kept on while the intro is shown. The slide, next and done
 * callbacks do nothing.
 */
package com.ixnenex.droidutils.ui;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.ui.fragments.WebBrowserFragment;

import java.util.Locale;

public class MDRSWelcomeActivity extends AppIntro2 {

    @Override
    public void init(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MDRSApplication mdrsApplication = AppDelegateBase.getInstance().getMdrsApplication();
        // A null URL list leaves the intro with no slides.
        if(mdrsApplication.getWelcome_instructions_urls() != null) {
            for (String url : mdrsApplication.getWelcome_instructions_urls()) {
                // With an English default locale, a path segment "/{lang}/step1" becomes
                // "/en/step1". The language is read for each URL, so all slides use the same
                // locale.
                String language = Locale.getDefault().getLanguage();
                url = url.replace("{lang}", language);
                Bundle webbrowserBundle = new Bundle();
                webbrowserBundle.putString(WebBrowserFragment.EXTRA_URL, url);
                addSlide(Fragment.instantiate(this, WebBrowserFragment.class.getName(), webbrowserBundle));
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

    }
}
