package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import res.IdRes;
import res.LayoutIds;
import res.StringRes;

/**
 * The SDK's dialogs. They close only through their buttons.
 */
public class DialogUtils {

    /** The confirm button calls onConfirm, the cancel button onCancel; both close the dialog. */
    public interface DialogCallback {
        void onConfirm();

        void onCancel();
    }

    /**
     * Call this on the UI thread. Back presses and outside taps don't close the dialog; only its
     * buttons do. callback may be null.
     */
    public static void showConfirmDialog(Activity activity, String title, String message, final DialogCallback callback) {
        View view = LayoutInflater.from(activity).inflate(LayoutIds.dialog_confirm, null);
        TextView titleView = view.findViewById(IdRes.dialog_title);
        TextView messageView = view.findViewById(IdRes.dialog_message);
        Button confirmButton = view.findViewById(IdRes.dialog_confirm);
        Button cancelButton = view.findViewById(IdRes.dialog_cancel);
        titleView.setText(title);
        messageView.setText(message);
        confirmButton.setText(StringRes.dialogConfirm);
        cancelButton.setText(StringRes.dialogCancel);

        // The dialog is built before the listeners are set, because each listener has to dismiss
        // it.
        final AlertDialog dialog = create(activity, view);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // Dismissing before the callback lets the callback open another dialog or finish
                // the activity.
                dialog.dismiss();
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        dialog.show();
    }

    /** Asks whether to leave the flow: confirm leaves, cancel stays. */
    public static void showExitDialog(Activity activity, DialogCallback callback) {
        // The texts come from string resources, so they follow the activity's current locale.
        showConfirmDialog(activity, activity.getString(StringRes.exitDialogTitle),
                activity.getString(StringRes.exitDialogMessage), callback);
    }

    /** Tells that the card check failed. Callers may be off the UI thread. */
    public static void showCardError(final Activity activity) {
        // Views and dialogs may only be touched on the UI thread, so the work is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog on a finishing activity can fail to attach its window, so none is shown
                // then.
                if (activity.isFinishing()) {
                    return;
                }
                View view = LayoutInflater.from(activity).inflate(LayoutIds.dialog_error, null);
                TextView messageView = view.findViewById(IdRes.dialog_message);
                Button closeButton = view.findViewById(IdRes.dialog_button);
                messageView.setText(StringRes.cardErrorMessage);
                final AlertDialog dialog = create(activity, view);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * The dialog can't be cancelled, so back and outside taps leave it open; every layout shown
     * with it needs a button that dismisses it.
     */
    private static AlertDialog create(Activity activity, View view) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        // A transparent window leaves only the inflated layout visible.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }
}
