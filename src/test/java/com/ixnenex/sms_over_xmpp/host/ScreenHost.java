package com.ixnenex.sms_over_xmpp.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Opens the app's screens as FragmentContainerActivity opens them, taps their buttons and lists,
 * reads their dialogs, and waits for what the app's threads do meanwhile.
 */
public final class ScreenHost {

    private ScreenHost() {
    }

    /** Opens the screen with the intent FragmentContainerActivity.startWithFragment makes for it. */
    public static FragmentContainerActivity open(Class<? extends Fragment> fragment, Bundle args) {
        return openUnderController(fragment, args).get();
    }

    public static FragmentContainerActivity open(Intent intent) {
        return openUnderController(intent).get();
    }

    /** Opens the screen as open does, under a controller so that it can be left and resumed. */
    public static ActivityController<FragmentContainerActivity> openUnderController(Class<? extends Fragment> fragment, Bundle args) {
        return openUnderController(new Intent(RuntimeEnvironment.getApplication(), FragmentContainerActivity.class)
                .putExtras(FragmentContainerActivity.getStartWithFragmentBundle(fragment, true, args)));
    }

    private static ActivityController<FragmentContainerActivity> openUnderController(Intent intent) {
        ActivityController<FragmentContainerActivity> controller = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup();
        Host.idleMainLooper();
        return controller;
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

    /** Taps the row with this tag of a SimpleListFragmentBase screen. */
    public static void tap(FragmentContainerActivity activity, String tag) {
        int position = tags(activity).indexOf(tag);
        shadowOf(list(activity)).performItemClick(position);
        Host.idleMainLooper();
    }

    /** Taps a button of the screen, as a person would. */
    public static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Host.idleMainLooper();
    }

    /**
     * Makes the screen's view anew while its fragment stays, as coming back to it from a stacked
     * screen does; returns once the list with this id has had its contents set again.
     */
    public static void remakeView(FragmentContainerActivity screen, int listId) {
        boolean[] changed = { false };
        ((ListView) screen.findViewById(listId)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        screen.replaceWithFragment(Fragment.class.getName(), null, true);
        Host.idleMainLooper();
        screen.getSupportFragmentManager().popBackStack();
        await(() -> changed[0], "the list's contents set again");
    }

    /**
     * Starts work of the screen that calls the server from a thread of the given class, and
     * leaves the screen while that call waits for the answer; returns once the thread has ended.
     */
    public static void leaveDuringServerCall(ActivityController<?> screen, Runnable start, Class<?> worker) {
        synchronized (Host.server()) { // the server answers once the screen is gone
            start.run();
            await(() -> threadIn(worker.getName(), "okhttp3."), "a server call of " + worker.getSimpleName());
            screen.pause().stop().destroy();
        }
        await(() -> !threadIn(worker.getName()), "the end of the work of " + worker.getSimpleName());
    }

    /** Whether some thread now runs code of each named class (prefixes of its stack's frames). */
    private static boolean threadIn(String... classNames) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            Set<String> missing = new HashSet<>(Arrays.asList(classNames));
            for (StackTraceElement frame : stack) {
                missing.removeIf(frame.getClassName()::startsWith);
            }
            if (missing.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Taps a row of the screen's list (by position), as a person would. */
    public static void tapRow(FragmentContainerActivity screen, int listId, int position) {
        ListView list = (ListView) screen.findViewById(listId);
        View row = list.getAdapter().getView(position, null, list);
        row.performClick();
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

    /**
     * Delivers the main looper's work until the condition gives a value other than null or false
     * (the app's own threads run meanwhile); returns that value.
     */
    public static <T> T await(Supplier<T> condition, String what) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        T value;
        Host.idleMainLooper();
        while ((value = condition.get()) == null || Boolean.FALSE.equals(value)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("waited in vain for " + what);
            }
            Host.sleep(10);
            Host.idleMainLooper();
        }
        return value;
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

    /** The message of the latest dialog once it shows (not a progress dialog); the dialog is then closed, as OK does. */
    public static String awaitDialogMessage() {
        Dialog dialog = await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest.isShowing() && !(latest instanceof ProgressDialog)
                    && latest.findViewById(android.R.id.message) != null ? latest : null;
        }, "a dialog with a message");
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    /** The next activity the app started from this one, as its intent. */
    public static Intent awaitStartedActivity(Activity activity) {
        return await(() -> shadowOf(activity).getNextStartedActivity(), "an activity started by " + activity);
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
