package de.calrovan.android.classifieds.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.BadTokenException;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.MailboxThreadAction;
import de.calrovan.android.classifieds.ui.widget.LoadingDialog;

import java.util.LinkedList;
import java.util.List;

/**
 * Utilities for shared dialog boxes in the project.
 */
public final class DialogUtils {

    /**
     * Callback for the titled showInfoDialog; it fires on every way that dialog closes.
     */
    public static interface DismissListener {
        public void onDialogDismissed();
    }

    /**
     * One shared instance serves any number of dialogs, because it only dismisses the dialog it is
     * called for.
     */
    public static final DialogInterface.OnClickListener DISMISS_ON_CLICK = new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Shows an error dialog with a given message and an OK button.
     */
    public static void showErrorDialog(Context context, int textId) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setCancelable(true)
            .setMessage(textId)
            .setPositiveButton(R.string.dialog_errorDialog_okButton, DISMISS_ON_CLICK)
            .create();

        // show() throws BadTokenException when the context's window is gone, for example after the
        // activity has finished. The dialog is then not shown and nothing else happens.
        try {
            alertDialog.show();
        } catch (BadTokenException e) {}
    }

    /**
     * Shows an error dialog with a given formatted message and an OK button.
     * @param context
     * @param textId Resource id like {@link #showErrorDialog(Context, int)}
     * @param textArgs Format arguments like {@link Context#getString(int, Object...)}
     */
    public static void showErrorDialog(Context context, int textId, Object... textArgs) {
        // The message is formatted with the application context; only the dialog itself is bound
        // to the passed context.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setCancelable(true)
            .setMessage(Application.getContext().getString(textId, textArgs))
            .setPositiveButton(R.string.dialog_errorDialog_okButton, DISMISS_ON_CLICK)
            .create();

        // As above, a stale window token means the dialog is skipped rather than crashing the
        // caller.
        try {
            alertDialog.show();
        } catch (BadTokenException e) {}
    }

    /**
     * Shows an info dialog with a given message and an OK button.
     */
    public static void showInfoDialog(Context context, int textId) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setCancelable(true)
            .setMessage(textId)
            .setPositiveButton(R.string.dialog_infoDialog_okButton, DISMISS_ON_CLICK)
            .create();

        try {
            alertDialog.show();
        } catch (BadTokenException e) {}
    }

    /**
     * Shows an info dialog with a given formatted message and an OK button.
     * @param context
     * @param textId Resource id like {@link #showInfoDialog(Context, int)}
     * @param textArgs Format arguments like {@link Context#getString(int, Object...)}
     */
    public static void showInfoDialog(Context context, int textId, Object... textArgs) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setCancelable(true)
            .setMessage(Application.getContext().getString(textId, textArgs))
            .setPositiveButton(R.string.dialog_infoDialog_okButton, DISMISS_ON_CLICK)
            .create();

        try {
            alertDialog.show();
        } catch (BadTokenException e) {}
    }

    /**
     * Shows an info dialog with a given message and an OK button.
     */
    public static void showInfoDialog(Context context, CharSequence message) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setCancelable(true)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_infoDialog_okButton, DISMISS_ON_CLICK)
            .create();

        try {
            alertDialog.show();
        } catch (BadTokenException e) {}
    }

    /**
     * Shows a confirmation dialog with the message and two buttons "OK" and "Abbrechen"
     */
    public static void showConfirmationDialog(Context context, CharSequence message, OnClickListener confirmActionListener) {
        // Button labels are fixed strings here rather than resources. confirmActionListener runs
        // only on OK; the negative button only dismisses.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton("OK", confirmActionListener)
            .setNegativeButton("Abbrechen", DISMISS_ON_CLICK)
            .create();

        try {
            alertDialog.show();
        } catch (BadTokenException e) {}
    }

    /**
     * Shows an info dialog with a given title, message and an OK button.
     */
    public static void showInfoDialog(Context context, CharSequence title, CharSequence message, final DismissListener dismissListener) {
        // dismissListener must not be null. It is called whenever the dialog ends, whether by OK,
        // back or touching outside, because all of these end in a dismiss.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setCancelable(true)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_infoDialog_okButton, DISMISS_ON_CLICK)
            .create();

        alertDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        alertDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissListener.onDialogDismissed();
            }
        });

        try {
            alertDialog.show();
        } catch (BadTokenException e) {}
    }

    /**
     * Shows a dialog with a given text, a "Close" and a "Copy to Clipboard" button.
     * When the clipboard button is pressed, the text is copied to the clipboard,
     * toastText is shown as notification and the dialog is dismissed.
     * @param context
     * @param titleTextId
     * @param dialogText
     * @param toastTextId
     * @param clipboardText
     */
    public static void showCopyPasteDialog(final Context context, int titleTextId, CharSequence dialogText, final int toastTextId, final CharSequence clipboardText) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setCancelable(true)
            .setTitle(titleTextId)
            .setMessage(dialogText)
            .setPositiveButton(R.string.dialog_copyDialog_copyButton, new DialogInterface.OnClickListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // CLIPBOARD_SERVICE returns an android.content.ClipboardManager, which extends
                    // this older text-only class, so the cast holds on every API level.
                    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(clipboardText);
                    Toast.makeText(context, toastTextId, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.dialog_copyDialog_closeButton, DISMISS_ON_CLICK)
            .create();

        alertDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        try {
            alertDialog.show();
        } catch (BadTokenException e) {}
    }

    /**
     * Creates a new LoadingDialog for a MailboxActivity.
     * @param activity
     * @param action
     * @param ignoreSuccessStateCount
     * @return a configured LoadingDialog
     */
    public static final LoadingDialog getMailboxActivityLoadingDialog(
            Activity activity,
            MailboxThreadAction action,
            Integer ignoreSuccessStateCount) {
        // action must not be null; only its active form label is used.
        return getMailboxActivityLoadingDialog(
                activity,
                action.getActiveFormLabel(),
                ignoreSuccessStateCount);
    }

    /**
     * Creates a new LoadingDialog for a MailboxActivity.
     * @param activity
     * @param label
     * @param ignoreSuccessStateCount
     * @return a configured LoadingDialog
     */
    public static final LoadingDialog getMailboxActivityLoadingDialog(
            Activity activity,
            String label,
            Integer ignoreSuccessStateCount) {
        // The label is passed as the format argument of the loading text resource.
        LoadingDialog loadingDialog = new LoadingDialog(
                activity,
                activity.getString(R.string.mailboxActivity_action_loading, label));
        if (ignoreSuccessStateCount != null) {
            loadingDialog.setIgnoreSuccessStateCount(ignoreSuccessStateCount);
        }
        return loadingDialog;
    }

    /**
     * Builds a select dialog whose entries show an icon next to their text.
     */
    public static final class SelectDialogBuilder extends Builder {

        /**
         * Items keep the order of the addItem calls. Each create() builds a fresh adapter from
         * this list.
         */
        private final List<Item> items = new LinkedList<Item>();

        private final Context context;

        private DialogInterface.OnClickListener listener;

        public SelectDialogBuilder(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * The themed constructor of the super class needs Honeycomb or later, hence the
         * annotation.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public SelectDialogBuilder(Context context, int theme) {
            super(context, theme);
            this.context = context;
        }

        public SelectDialogBuilder addItem(int textId, int iconId) {
            return addItem(textId, iconId, null);
        }

        public SelectDialogBuilder addItem(int textId, int iconId, Runnable action) {
            return addItem(context.getString(textId), iconId, action);
        }

        public SelectDialogBuilder addItem(String text, int iconId, Runnable action) {
            items.add(new Item(context, text, iconId, action));
            return this;
        }

        /**
         * A listener set here replaces the adapter's own click handling, so the items' Runnables
         * are then never run.
         */
        public SelectDialogBuilder setListener(OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        @SuppressWarnings("deprecation")
        @Override
        public AlertDialog create() {
            SelectDialogAdapter adapter = new SelectDialogAdapter(context, items);
            // Calls the super implementation directly, because this class's own setAdapter always
            // throws.
            super.setAdapter(adapter, (listener != null ? listener : adapter));
            return super.create();
        }

        /** Throws an {@link UnsupportedOperationException}. */
        @Override
        public Builder setAdapter(ListAdapter adapter, OnClickListener listener) {
            // Entries must come through addItem so that each one carries its icon and optional
            // action; a foreign adapter would bypass both.
            throw new UnsupportedOperationException("setAdapter does not make sense in a SelectDialogBuilder, use addItem() instead");
        }

        /** Throws an {@link UnsupportedOperationException}. */
        @Override
        public Builder setItems(CharSequence[] items, OnClickListener listener) {
            throw new UnsupportedOperationException("setItems does not make sense in a SelectDialogBuilder, use addItem() instead");
        }

        /** Throws an {@link UnsupportedOperationException}. */
        @Override
        public Builder setItems(int itemsId, OnClickListener listener) {
            throw new UnsupportedOperationException("setItems does not make sense in a SelectDialogBuilder, use addItem() instead");
        }

        /**
         * Lets callers avoid showing a dialog with no entries.
         */
        public boolean hasAnyItem() {
            return !items.isEmpty();
        }
    }

    /**
     * A simple entry in a select dialog.
     */
    private static final class Item {
        public final String text;
        public final int iconId;
        public final Runnable action;

        public Item(Context context,
                String text,
                int iconId,
                Runnable action) {
            this.text = text;
            this.iconId = iconId;
            this.action = action;
        }

        /**
         * ArrayAdapter fills text1 from toString(), so this is the text the list shows.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    private static class SelectDialogAdapter extends ArrayAdapter<Item> implements DialogInterface.OnClickListener {

        public SelectDialogAdapter(Context context, List<Item> items) {
            // The platform select-dialog row; its text1 TextView receives both the text and the
            // icon.
            super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item = getItem(position);

            // Rows are recycled through convertView, so the icon and padding are set again on
            // every call, not only for new rows.
            View v = super.getView(position, convertView, parent);
            TextView tv = (TextView) v.findViewById(android.R.id.text1);
            // The icon goes on the left and the zeros leave the other sides empty; an iconId of 0
            // shows no icon.
            tv.setCompoundDrawablesWithIntrinsicBounds(item.iconId, 0, 0, 0);

            // Padding of 5dp between text and icon
            int dp5 = (int) ((5 * getContext().getResources().getDisplayMetrics().density) + 0.5f);
            // Rounded to the nearest pixel: at density 1.5, 5 * 1.5 + 0.5 = 8 px.
            tv.setCompoundDrawablePadding(dp5);

            return v;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the list position. An item without an action does nothing here.
            Item item = getItem(which);
            if (item.action != null) {
                item.action.run();
            }
        }
    }
}
