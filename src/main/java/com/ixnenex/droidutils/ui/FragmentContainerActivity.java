/*
 * Hosts one fragment chosen at launch by class name from intent extras, and lets that fragment
 * swap in others. The static startWithFragment overloads write the class name, its argument bundle
 * and two flags into the intent; onCreate reads them back, instantiates the fragment and adds it
 * to the container tagged with its class name. replaceWithFragment swaps fragments with slide
 * animations and names back stack entries after the class, which it later compares to decide
 * whether to pop instead. The up button shows while the back stack is non-empty or the launch flag
 * requests it, and it pops the stack or finishes.
 */
package com.ixnenex.droidutils.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.logging.Logger;

public class FragmentContainerActivity extends ActivityBase implements FragmentManager.OnBackStackChangedListener {
    private static final String TAG = FragmentContainerActivity.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    /**
     * Intent extra keys: getStartWithFragmentBundle and startWithFragment write them, and onCreate
     * and replaceWithFragment read them.
     */
    private static final String EXTRA_FRAGMENT_CLASS = "fragment_container_fragment_class";
    private static final String EXTRA_FRAGMENT_EXTRAS = "fragment_container_fragment_extras";
    private static final String EXTRA_HOME_AS_UP_ENABLED = "fragment_container_home_as_up_enabled";
    private static final String EXTRA_HIDDEN_TITLE = "fragment_container_hidden_title";
    private FragmentManager mFragmentManager;
    /**
     * Launch-time flag that keeps the up button visible even with an empty back stack.
     */
    private boolean mHomeAsUpEnabled;

    public FragmentContainerActivity() {
        // Fetched once at construction and used by every later method.
        this.mFragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getBoolExtra(EXTRA_HIDDEN_TITLE)) {
            // requestWindowFeature has to come before setContentView below, which is why this
            // check runs first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }

        setContentView(R.layout.fragment_container_activity);

        mHomeAsUpEnabled = getBoolExtra(EXTRA_HOME_AS_UP_ENABLED);

        mFragmentManager.addOnBackStackChangedListener(this);
        // Called once by hand to set the up button for the initial state, because the listener
        // fires only on later changes.
        onBackStackChanged();

        if (savedInstanceState != null) {
            // If savedInstanceState isn't null, the system will automatically attach any fragments previously added to this activity
            // if we try to re-add them here we get duplicate fragments, so we should ignore the savedInstanceState.
            return;
        }

        Intent i = getIntent();
        if (i == null) {
            logger.e(new Exception("getIntent is null"));
            // Without an intent or a class name there is nothing to show, so the activity logs and
            // closes itself.
            finish();
            return;
        }

        String fragmentClazz = i.getStringExtra(EXTRA_FRAGMENT_CLASS);
        Bundle fragmentExtras = i.getBundleExtra(EXTRA_FRAGMENT_EXTRAS);

        if (StringUtils.isBlank(fragmentClazz)) {
            logger.e(new Exception("fragmentClazz null"));
            finish();
            return;
        }

        // fragmentExtras, which may be null, becomes the fragment's arguments.
        Fragment fragment = Fragment.instantiate(this, fragmentClazz, fragmentExtras);
        if (fragment == null) {
            logger.e(new Exception("No fragment found for " + fragmentClazz));
            finish();
            return;
        }

        // The fully qualified class name serves as the tag, matching the names used for back stack
        // entries.
        String tag = fragment.getClass().getName();
        FragmentTransaction trans = mFragmentManager.beginTransaction();
        trans.add(R.id.fragment_container, fragment, tag);
        trans.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up pops one entry while any are stacked; with an empty stack it finishes the
            // activity.
            if (mFragmentManager.getBackStackEntryCount() > 0) {
                mFragmentManager.popBackStack();
            } else {
                finish();
            }

            // Returning true marks the home press as handled.
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fills a Bundle with the class-name, home-as-up and extras keys that onCreate reads; the
     * hidden-title key is not set.
     */
    public static Bundle getStartWithFragmentBundle(Class fragmentClazz, boolean enableHomeAsUp, Bundle extras) {
        Bundle args = new Bundle();

        args.putString(EXTRA_FRAGMENT_CLASS, fragmentClazz.getName());
        args.putBoolean(EXTRA_HOME_AS_UP_ENABLED, enableHomeAsUp);
        args.putBundle(EXTRA_FRAGMENT_EXTRAS, extras);

        return args;
    }

    public static void startWithFragment(final Context context, final Class fragmentClazz,
                                         boolean enableHomeAsUp, @Nullable Bundle fragmentExtras) {
        // -1 leaves the intent's flags unchanged.
        startWithFragment(context, fragmentClazz, enableHomeAsUp, fragmentExtras, -1);
    }

    public static void startWithFragment(final Context context, final Class fragmentClazz,
                                         boolean enableHomeAsUp, @Nullable Bundle fragmentExtras,
                                         int intentFlags) {
        // The hidden title defaults to false.
        startWithFragment(context, fragmentClazz, enableHomeAsUp, false, fragmentExtras, intentFlags);
    }

    public static void startWithFragment(final Context context, final Class fragmentClazz,
                                         boolean enableHomeAsUp, boolean enableHiddenTitle,
                                         @Nullable Bundle fragmentExtras,
                                         int intentFlags) {
        Intent i = new Intent(context, FragmentContainerActivity.class);
        i.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClazz.getName());
        i.putExtra(EXTRA_FRAGMENT_EXTRAS, fragmentExtras);
        i.putExtra(EXTRA_HOME_AS_UP_ENABLED, enableHomeAsUp);
        i.putExtra(EXTRA_HIDDEN_TITLE, enableHiddenTitle);

        // Any value above -1, including 0, replaces the intent's flags through setFlags; -1 leaves
        // them unset.
        if(intentFlags > -1) {
            i.setFlags(intentFlags);
        }

        context.startActivity(i);
    }

    public static void startWithFragment(final Context context, final Class fragmentClazz) {
        // Shortest form: no up button, no fragment arguments and no intent flags.
        startWithFragment(context, fragmentClazz, false, null);
    }

    public void replaceWithFragment(String fragmentClazz, Bundle fragmentExtras, boolean addToBackStack) {
        int backStackCount = mFragmentManager.getBackStackEntryCount();

        // When not stacking, this compares fragmentClazz case-insensitively with the class of the
        // fragment that popping the back stack shows again, and pops on a match instead of creating
        // a new instance. Entries are named after the class they added, so that is the entry below
        // the top one, or the intent's first fragment when only one entry is stacked.
        if (backStackCount > 0 && !addToBackStack) {
            String beforeFrag = backStackCount > 1 ? mFragmentManager.getBackStackEntryAt(backStackCount - 2).getName()
                    : getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS);
            if (!StringUtils.isBlank(beforeFrag) && beforeFrag.equalsIgnoreCase(fragmentClazz)) {
                logger.d("Returning to previous fragment.");
                mFragmentManager.popBackStack();
                return;
            }
        }

        // Reached when stacking, when the back stack is empty or when the class does not match;
        // the new fragment gets fragmentExtras as its arguments.
        Fragment fragment = Fragment.instantiate(this, fragmentClazz, fragmentExtras);
        if (fragment == null) {
            logger.e(new Exception("No fragment found for " + fragmentClazz));
            return;
        }

        String tag = fragment.getClass().getName();

        FragmentTransaction trans = mFragmentManager.beginTransaction();
        // Enter, exit, pop-enter and pop-exit animations: the new fragment slides in from the
        // right, and popping reverses the motion from the left.
        trans.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                R.anim.slide_in_from_left, R.anim.slide_out_to_right);

        trans.replace(R.id.fragment_container, fragment, tag);

        if (addToBackStack) {
            // The entry name equals the tag, which is what the check above reads back through
            // getName.
            trans.addToBackStack(tag);
        }

        // commit schedules the transaction instead of running it immediately.
        trans.commit();
    }

    public void replaceWithFragmentOnUIThread(final String fragmentClazz, final Bundle fragmentExtras, final boolean addToBackStack) {
        // Lets background code switch fragments, because the replacement runs later on the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                replaceWithFragment(fragmentClazz, fragmentExtras, addToBackStack);
            }
        });
    }

    @Override
    public void onBackStackChanged() {
        int backStackEntryCount = mFragmentManager.getBackStackEntryCount();
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Up is shown when there is an entry to pop or the launch flag requests it, and is
            // hidden otherwise.
            if (backStackEntryCount > 0 || mHomeAsUpEnabled) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Fragment fragment = mFragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            // Forwards the result to whichever fragment currently occupies the container, found by
            // its id.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
