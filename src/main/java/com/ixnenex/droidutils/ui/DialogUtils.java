/*
 * Static helpers that build AlertDialogs for errors, confirmations, information, text input and
 * single choice, plus one shared progress dialog. Most methods post the dialog work to the
 * activity's UI thread with runOnUiThread, so they can be called from background threads, and they
 * return at once when the activity is null. The progress dialog lives in a static field: showing
 * stores the newest one and dismissing closes whichever is stored, so show and dismiss calls are
 * expected to pair up.
 */
package com.ixnenex.droidutils.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.InputType;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.ixnenex.droidutils.KeyboardUtils;
import com.ixnenex.droidutils.StringUtils;

public final class DialogUtils {
    private DialogUtils() { }

    public static void showErrorOnUIThread(Activity activity, String errorMessage) {
        // Passes a null listener, so OK only closes the dialog.
        showErrorOnUIThread(activity, errorMessage, null);
    }

    public static void showErrorOnUIThread(final Activity activity,
                                           final String errorMessage,
                                           final DialogInterface.OnClickListener okListener) {
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The platform alert icon is tinted light red through DrawableUtils before it is
                // set on the dialog.
                Drawable drawable = ContextCompat.getDrawable(activity, android.R.drawable.ic_dialog_alert);
                drawable = DrawableUtils.setTint(drawable, ContextCompat.getColor(activity, android.R.color.holo_red_light));

                AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                adb.setTitle("Error");
                adb.setIcon(drawable);
                adb.setMessage(errorMessage);
                // Not cancelable, so back presses and outside taps do not close it; only the OK
                // button does.
                adb.setCancelable(false);
                adb.setNeutralButton("OK", okListener);

                adb.show();
            }
        });
    }

    public static void showConfirmationDialog(final Activity activity, final String message,
                                              final DialogInterface.OnClickListener positiveAction) {
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                adb.setTitle("Are you sure?");
                adb.setMessage(message);
                adb.setCancelable(false);
                adb.setPositiveButton("OK", positiveAction);
                // Cancel is the neutral button with no listener, so it only closes the dialog;
                // positiveAction runs only on OK.
                adb.setNeutralButton("Cancel", null);

                adb.show();
            }
        });
    }

    public static void showInfoMessageOnUIThread(Activity activity, final String message) {
        showInfoMessageOnUIThread(activity, message, null);
    }

    public static void showInfoMessageOnUIThread(final Activity activity,
                                                 final String message,
                                                 final DialogInterface.OnClickListener onOK) {
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Drawable alertIcon = ContextCompat.getDrawable(activity, android.R.drawable.ic_dialog_info);

                AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                adb.setIcon(alertIcon);
                adb.setMessage(message);
                // Unlike the error and confirmation dialogs, this one closes on back or an outside
                // tap, and then onOK is not called.
                adb.setCancelable(true);
                adb.setNeutralButton("OK", onOK);

                adb.show();
            }
        });
    }

    /**
     * Holds the most recent progress dialog from any activity; a second show replaces the
     * reference without closing the first.
     */
    private static ProgressDialog progressDialog;
    public static void showProgressDialogOnUIThread(Activity activity, String message) {
        if (activity == null) return;

        // When StringUtils.isBlank accepts the message (the one-argument overload passes null), a
        // default text is used.
        if (StringUtils.isBlank(message)) {
            message = "Please wait...";
        }

        // Anonymous classes can only capture effectively final locals, and message is reassigned
        // above.
        final String finalMessage = message;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The two false flags make the dialog determinate and non-cancelable, so it stays
                // until dismissProgressDialogOnUIThread closes it.
                progressDialog = ProgressDialog.show(activity, "", finalMessage, false, false);
            }
        });
    }

    public static void showProgressDialogOnUIThread(Activity activity) {
        showProgressDialogOnUIThread(activity, null);
    }

    public static void dismissProgressDialogOnUIThread(Activity activity) {
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no dialog was ever shown or the stored one is already closed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Receives the entered text when OK is pressed; it is not called on Cancel.
     */
    public interface InputDialogListener {
        void onInput(String text);
    }

    public static void displayInputDialog(final Activity activity,
                                          final String title,
                                          final InputDialogListener listener) {
        // Defaults to no initial text and plain text input.
        displayInputDialog(activity, title, null, InputType.TYPE_CLASS_TEXT, listener);
    }

    public static void displayInputDialog(final Activity activity,
                                          final String title,
                                          final String initialText,
                                          final InputDialogListener listener) {
        displayInputDialog(activity, title, initialText, InputType.TYPE_CLASS_TEXT, listener);
    }

    /**
     * Unlike the other helpers, this builds and shows the dialog directly, so it must be called on
     * the UI thread with a non-null activity.
     */
    public static void displayInputDialog(final Activity activity,
                                          String title,
                                          String initialText,
                                          int inputType,
                                          final InputDialogListener listener) {

        // MDRSEditText applies the app's configured text colour to the field.
        final MDRSEditText inputText = new MDRSEditText(activity);

        inputText.setPadding(16, 16, 16, 16);

        if (!StringUtils.isBlank(initialText)) {
            inputText.setText(initialText);
            // Places the cursor after the initial text, so text of length 5 puts it at index 5.
            inputText.setSelection(initialText.length());
        }

        inputText.setInputType(inputType);

        // The keyboard is shown before the dialog opens, and the Cancel handler hides it again.
        KeyboardUtils.show(activity);

        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setTitle(title);
        adb.setView(inputText);

        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String input = inputText.getText().toString();

                if (listener != null) {
                    // The text is passed exactly as typed and may be empty; with a null listener,
                    // OK only closes the dialog.
                    listener.onInput(input);
                }
            }
        });

        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                KeyboardUtils.hide(activity);
            }
        });

        adb.show();
    }

    public static void displayChoiceDialogOnUIThread(final Activity activity,
                                                     final String title,
                                                     final CharSequence[] items,
                                                     final int selectedItemIndex,
                                                     final DialogInterface.OnClickListener onClickListener) {
        // There is no early return here, so activity must be non-null; selectedItemIndex marks the
        // preselected item, and onClickListener receives the tapped index as which.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder adb = new AlertDialog.Builder(activity);

                adb.setTitle(title);

                adb.setSingleChoiceItems(items, selectedItemIndex, onClickListener);

                adb.show();
            }
        });
    }
}
