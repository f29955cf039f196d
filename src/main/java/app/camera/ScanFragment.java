/*
 * Runs the QR scanning screen. A ZXing scanner view delivers decoded codes to handleResult, which
 * checks their field layout and shows a success or failure dialog. scanEnabled lets only one code
 * through until the dialog's button is pressed, and the camera starts in onResume and stops in
 * onPause. onCreateView tints the Lottie overlay, sizes the scan rectangle after layout and places
 * guide lines by device type, and dismissing a success is reported through ScanResultCallback.
 */
package app.camera;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.google.zxing.Result;
import com.telviren.idg.sdk.view.MyZXingScannerView;

import config.AppConfig;
import config.FaceEventName;
import config.LayoutVariant;
import config.ScreenId;
import res.LayoutIds;
import res.BoolRes;
import res.DrawableRes;
import res.IdRes;
import res.IntegerRes;
import res.StringRes;
import res.StyleRes;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import utils.AppUtils;

public class ScanFragment extends BaseFragment implements ZXingScannerView.ResultHandler
{
    public static final int defaultValue = 0;
    /**
     * True while a new code may be handled; cleared on the first result and set again only by the
     * result dialog's button.
     */
    public boolean scanEnabled = true;

    public LottieAnimationView animationView;
    public ImageView firstModeIcon, secondModeIcon;
    public AlertDialog resultDialog;
    public LinearLayout bottomLayout;
    /**
     * Text of the most recent decode, recorded even while scanEnabled is false.
     */
    public String lastScanResult = "";

    public MyZXingScannerView scannerView;
    public TextView titleText, subtitleText;
    /**
     * Told when a success dialog is dismissed; cleared in onDestroyView.
     */
    public ScanResultCallback resultCallback;

    @Override
    public void handleResult(Result result)
    {
        lastScanResult = result.getText();

        if (scanEnabled)
        {
            // Cleared before any dialog appears, so results that arrive while a dialog is open
            // only resume the preview.
            scanEnabled = false;
            boolean isValidCode = true;

            String scanResult = lastScanResult;
            if (AppUtils.isEmpty(scanResult))
            {
                isValidCode = false;
            }
            else
            {
                // A valid code splits on '|' into exactly seven fields, with a first field of 12
                // characters and a last of 8, both accepted by AppUtils.isNumeric. Example:
                // 123456789012|a|b|c|d|e|12345678 passes. split drops trailing empty strings, so a
                // code whose last field is empty yields fewer than seven parts and fails.
                String[] arrScanResult = scanResult.split("\\|");
                if (arrScanResult == null || arrScanResult.length != 7
                        || AppUtils.isEmpty(arrScanResult[0]) || arrScanResult[0].length() != 12 || !AppUtils.isNumeric(arrScanResult[0])
                        || AppUtils.isEmpty(arrScanResult[6]) || arrScanResult[6].length() != 8 || !AppUtils.isNumeric(arrScanResult[6]))
                {
                    isValidCode = false;
                }
            }

            if (!isValidCode)
            {
                showResultDialog(true);
                // The preview resumes at once, but scanEnabled stays false until the failure
                // dialog is dismissed.
                scannerView.resumeCameraPreview(this);
                return;
            }

            // Only a valid code is published to AppConfig.qrCodeResult. The success dialog shows
            // that value.
            AppConfig.qrCodeResult = lastScanResult;
            // The scan animation is stopped behind the success dialog, and the preview is not
            // resumed on this path.
            if (animationView != null)
            {
                animationView.cancelAnimation();
                animationView.clearAnimation();
            }
            showResultDialog(false);
        }
        else
        {
            // The scanner view pauses after each result, so it is resumed even when the result is
            // ignored.
            scannerView.resumeCameraPreview(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(LayoutIds.qrLayout, container, false);
        // Records the active screen and event in the global AppConfig as soon as the view is
        // built.
        AppConfig.currentScreen = ScreenId.QR_SCREEN.getValue();
        AppConfig.currentEvent = FaceEventName.Scan_QR.getCode();

        firstModeIcon = view.findViewById(IdRes.firstModeIcon);
        secondModeIcon = view.findViewById(IdRes.secondModeIcon);
        scannerView = view.findViewById(IdRes.qrScannerView);
        titleText = view.findViewById(IdRes.scanTitle);
        subtitleText = view.findViewById(IdRes.scanSubIcon);
        bottomLayout = view.findViewById(IdRes.bottomLayout);

         animationView = view.findViewById(IdRes.animationView);
         // set the animation's color filter
         animationView.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new ScanColorFilterProvider(this));
         final View rectView = view.findViewById(IdRes.scanRectContainer);
         // Posted so that it runs after layout, when the container's hit rectangle holds real
         // bounds.
         rectView.post(new ScannerRectUpdater(this, rectView));

        // Each call lifts a view above its siblings, and later calls end higher, so within a
        // shared parent animationView is drawn on top.
        firstModeIcon.bringToFront();
        secondModeIcon.bringToFront();
        titleText.bringToFront();
        subtitleText.bringToFront();
        bottomLayout.bringToFront();
        animationView.bringToFront();

        String strScanTitle = getString(StringRes.qrTitleText);
        // FROM_HTML_MODE_COMPACT needs API 24; older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            titleText.setText(Html.fromHtml(strScanTitle, Html.FROM_HTML_MODE_COMPACT));
        }
        else
        {
            titleText.setText(Html.fromHtml(strScanTitle));
        }

        firstModeIcon.setOnClickListener(new CardClickListener(this));
        secondModeIcon.setOnClickListener(new BackClickListener(this));
        scannerView.setAutoFocus(true);

        if(!getResources().getBoolean(BoolRes.showBottomLayout))
        {
            // INVISIBLE rather than GONE, so the bottom layout still takes up its space.
            bottomLayout.setVisibility(View.INVISIBLE);
        }
        else
        {
            bottomLayout.setVisibility(View.VISIBLE);
            // Width and height come from integer resources converted by AppUtils.dp.
            bottomLayout.getLayoutParams().width = AppUtils.dp(requireContext().getResources().getInteger
                    (IntegerRes.bottomLayoutSizeWidthRatio));
            bottomLayout.getLayoutParams().height = AppUtils.dp(requireContext().getResources().getInteger
                    (IntegerRes.bottomLayoutSizeHeightRatio));
            if(!AppUtils.isEmpty(AppConfig.logo)) {
                AppUtils.loadImage(bottomLayout, getActivity(), AppConfig.logo);
            }
        }

        // FIRST shows only firstModeIcon and SECOND only secondModeIcon; any other value leaves
        // both as the layout defines them.
        if(requireContext().getResources().getInteger(IntegerRes.layout_variant) == LayoutVariant.FIRST.getValue())
        {
            secondModeIcon.setVisibility(View.GONE);
            firstModeIcon.setVisibility(View.VISIBLE);
        }
        else if(requireContext().getResources().getInteger(IntegerRes.layout_variant) == LayoutVariant.SECOND.getValue())
        {
            secondModeIcon.setVisibility(View.VISIBLE);
            firstModeIcon.setVisibility(View.GONE);
        }

        View topGuideLine = view.findViewById(IdRes.topGuideLine);
        View bottomGuideLine = view.findViewById(IdRes.bottomGuideLine);

        // Guide lines sit at fractions of the parent height: 0.3 and 0.7 on tablets, a 40% band,
        // and 0.2 and 0.8 otherwise, a 60% band.
        float topRatio = AppUtils.isTablet(requireContext()) ? 0.3f : 0.2f;
        ConstraintLayout.LayoutParams topLayoutParams = (ConstraintLayout.LayoutParams) topGuideLine.getLayoutParams();
        topLayoutParams.guidePercent = topRatio;
        topGuideLine.setLayoutParams(topLayoutParams);

        float bottomRatio = AppUtils.isTablet(requireContext()) ? 0.7f : 0.8f;
        ConstraintLayout.LayoutParams bottomLayoutParams = (ConstraintLayout.LayoutParams) bottomGuideLine.getLayoutParams();
        bottomLayoutParams.guidePercent = bottomRatio;
        bottomGuideLine.setLayoutParams(bottomLayoutParams);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // References are dropped and any open dialog is dismissed, so nothing is held past the
        // destroyed view.
        resultCallback = null;
        scannerView = null;
        firstModeIcon = null;
        secondModeIcon = null;
        titleText = null;
        subtitleText = null;
        bottomLayout = null;
        animationView = null;
        if (resultDialog != null)
            resultDialog.dismiss();
        resultDialog = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The handler is set before the camera starts, so the first decode reaches handleResult.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Pairs with the camera start in onResume.
        scannerView.stopCamera();
    }

    /**
     * Builds a new non-cancelable dialog on each call and stores it in resultDialog; qrFailed
     * selects the failure texts, otherwise the success texts are used, with AppConfig.qrCodeResult
     * as the detail line.
     */
    public final void showResultDialog(final boolean qrFailed)
    {
        // Without a host activity no dialog is shown, and scanEnabled stays false.
        if (getHostActivity() == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), StyleRes.dialogTheme);
        View dialogView = LayoutInflater.from(getHostActivity()).inflate(LayoutIds.centralDialogLayout, null);
        TextView dismissBtn = dialogView.findViewById(IdRes.centralDismissBtn);
        TextView messageDialog = dialogView.findViewById(IdRes.centralMessageText);
        ImageView iconDialog = dialogView.findViewById(IdRes.centralIconImage);
        TextView subMessageDialog = dialogView.findViewById(IdRes.centralSubMessageText);

        if (!qrFailed)
        {
            iconDialog.setImageResource(DrawableRes.icSuccess);
            messageDialog.setText(StringRes.qrSuccessTitle);
            subMessageDialog.setText(AppConfig.qrCodeResult);
        }
        else
        {
            iconDialog.setImageResource(DrawableRes.icFailure);
            messageDialog.setText(StringRes.qrFailureTitle);
            subMessageDialog.setText(StringRes.qrFailureMessage);
        }

        dismissBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog cannot be cancelled, so this button is its only exit, and scanning is
                // re-enabled here.
                scanEnabled = true;
                // Only a dismissed success is reported to resultCallback.
                if (!qrFailed)
                {
                    if (resultCallback != null) resultCallback.onResultDismissed();
                }
                if (resultDialog != null)
                    resultDialog.dismiss();
            }
        });

        builder.setView(dialogView);
        builder.setCancelable(false);

        resultDialog = builder.create();
        // A transparent window background leaves only the inflated layout visible.
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable((Color.TRANSPARENT)));
        resultDialog.show();
    }

    /**
     * Implemented by the owner that must act once a successful scan is acknowledged.
     */
    public interface ScanResultCallback
    {
        void onResultDismissed();
    }
}
