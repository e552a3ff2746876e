package com.ixnenex.sms_over_xmpp.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.model.SimpleListItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Opens the app's screens as FragmentContainerActivity opens them, taps their lists and reads their dialogs. */
public final class ScreenHost {

    private ScreenHost() {
    }

    public static FragmentContainerActivity open(Class<? extends Fragment> fragment, Bundle args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentContainerActivity.class)
                .putExtras(FragmentContainerActivity.getStartWithFragmentBundle(fragment, true, args));
        return open(intent);
    }

    public static FragmentContainerActivity open(Intent intent) {
        FragmentContainerActivity activity = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        Host.idleMainLooper();
        return activity;
    }

    private static ListView list(FragmentContainerActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** The tags of a SimpleListFragmentBase screen's rows, in order. */
    public static List<String> tags(FragmentContainerActivity activity) {
        List<String> tags = new ArrayList<>();
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            tags.add(((SimpleListItem) list.getAdapter().getItem(i)).getTag());
        }
        return tags;
    }

    public static void tap(FragmentContainerActivity activity, String tag) {
        int position = tags(activity).indexOf(tag);
        shadowOf(list(activity)).performItemClick(position);
        Host.idleMainLooper();
    }

    /** Taps the row and returns the intent it started. */
    public static Intent tapForIntent(FragmentContainerActivity activity, String tag) {
        tap(activity, tag);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The fragment class that an intent for FragmentContainerActivity names. */
    public static String fragmentOf(Intent intent) {
        assertEquals(FragmentContainerActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("fragment_container_fragment_class");
    }

    public static void assertOpensLink(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** Waits, delivering the main looper's work, until the app's background threads make the condition true. */
    public static void await(BooleanSupplier condition, String what) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("waited in vain for " + what);
            }
            Host.sleep(20);
            Host.idleMainLooper();
        }
    }

    /** Waits until a showing dialog's message contains the text. */
    public static void awaitDialog(String text) {
        await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView message = dialog.findViewById(android.R.id.message);
                if (dialog.isShowing() && message != null && message.getText().toString().contains(text)) {
                    return true;
                }
            }
            return false;
        }, "a dialog showing \"" + text + "\"");
    }

    public static Intent awaitStartedActivity(Activity activity) {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, "an activity started by " + activity);
        return started[0];
    }

    /** Types the text into the latest dialog's input field and taps OK. */
    public static void answerInputDialog(String text) {
        androidx.appcompat.app.AlertDialog input = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(input.getWindow().getDecorView(), EditText.class).setText(text);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The first view of this type in the tree. */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
