/*
 * Shared base for the camera screens that gives each fragment click logging, a one-second
 * double-tap guard, one reusable toast, a fatal error dialog and a brightness boost that can be
 * undone. raiseBrightness stores the system brightness so that restoreBrightness can later return
 * the window to it, so the two work as a pair. Click entries go to the shared AppConfig.logBuffer,
 * and currentPhase is static, so every fragment reads and writes the same phase.
 */
package app.camera;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import config.ActionType;
import config.AppConfig;
import config.Phase;
import idcard.rear.HostActivity;
import res.IdRes;
import res.LayoutIds;

public class BaseFragment extends Fragment {
    /**
     * System brightness saved by raiseBrightness on the 0 to 255 settings scale; it stays 0 if the
     * setting could not be read.
     */
    public               int    savedBrightness;
    public               Toast  toast;
    public static        int    currentPhase     = Phase.INIT.getValue();
    /**
     * elapsedRealtime of the last click that isDoubleClick accepted; it is 0 until the first one.
     */
    public long previousClick = 0;

    public BaseFragment() {
        this.savedBrightness = 0;
        this.previousClick = 0L;
    }

    public void logClick(View view) {
        if (getActivity() == null) {
            return;
        }
        // Each entry is screen_time_action_name plus a newline, where name is the resource entry
        // name of the view's id; getResourceEntryName throws Resources.NotFoundException for a
        // view whose id is not a resource.
        String entry =
                AppConfig.currentScreen + "_" + System.currentTimeMillis() + "_" + ActionType.ON_CLICK.getValue() + "_" + getActivity().getResources().getResourceEntryName(view.getId()) + "\n";
        AppConfig.logBuffer.append(entry);
    }


    public void raiseBrightness() {
        if (getActivity() != null) {
            int brightness = 0;
            try {
                if (getActivity() != null) {
                    brightness = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                }
            }catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            this.savedBrightness = brightness;
            WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
            // A fixed 0.8 overrides brightness for this window only; the system setting itself is
            // left unchanged.
            attributes.screenBrightness = 0.8F;
            getActivity().getWindow().setAttributes(attributes);
        }
    }

    public void showFatalError(String text) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogView = getLayoutInflater().inflate(LayoutIds.dialog_error, null);
            builder.setView(dialogView);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            dialog.show();
            TextView messageView = dialogView.findViewById(IdRes.dialog_message);
            Button closeButton = dialogView.findViewById(IdRes.dialog_button);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                messageView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
            } else {
                messageView.setText(Html.fromHtml(text));
            }

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    dialog.dismiss();
                    // Closing ends the whole process, not just this screen, and an outside tap
                    // cannot dismiss the dialog, so this button is the only way out of it.
                    System.exit(0);
                }
            });
        }
    }


    public boolean isDoubleClick() {
        try {
            long now = SystemClock.elapsedRealtime();
            long elapsed = now - this.previousClick;
            // Example: an accepted click at 5000 ms and a next one at 5600 give 600, so the second
            // is rejected; previousClick does not move, so a tap at 6100 gives 1100 and is
            // accepted.
            if (elapsed < 1000L) {
                Log.d("IDG_BaseActivity", "double click");
                return true;
            }

            this.previousClick = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public HostActivity getHostActivity() {
        return this.getActivity() instanceof HostActivity ? (HostActivity) this.getActivity() : null;
    }

    public void showToast(String message) {
        // Cancelling the previous toast lets a new message replace it at once instead of queueing
        // behind it.
        if (this.toast != null) {
            this.toast.cancel();
            this.toast = null;
        }
        this.toast = Toast.makeText(this.getActivity(), message, Toast.LENGTH_SHORT);
        this.toast.show();
    }

    public void restoreBrightness() {
        if (getActivity() != null) {
            WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
            // Maps the saved value back to the window's 0 to 1 range; a saved 128 gives about
            // 0.502.
            attributes.screenBrightness = (float) this.savedBrightness / 255.0F;
            getActivity().getWindow().setAttributes(attributes);
        }
    }

}
