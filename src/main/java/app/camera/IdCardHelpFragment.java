/*
 * Card help screen. When its view is created, it records the help screen and event in AppConfig
 * and plays a bundled guide video chosen by language. It then inflates a guide layout matching
 * AppConfig.cardType into a ViewStub and sets titles, instructions and image visibility from
 * config and resources. Closing goes through HelpListener.onHelpClosed, which is reached from a
 * help container tap, a video container tap or video completion. The video is suspended and
 * resumed with the fragment's pause and resume.
 */
package app.camera;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telviren.idg.sdk.widget.BasicGuideDrawable;

import config.AppConfig;
import config.CardType;
import config.FaceEventName;
import config.Language;
import config.ScreenId;
import res.BoolRes;
import res.IdRes;
import res.IntegerRes;
import res.LayoutIds;
import res.StringRes;
import utils.AppUtils;

public class IdCardHelpFragment extends BaseFragment {
    public static final int DEFAULT_VALUE = 0;


    /**
     * Receives the close request; it may be null, and every caller checks it before use.
     */
    public HelpListener listener;

    // Views
    public LinearLayout helpLayout;
    /**
     * Found in onViewCreated. onDestroyView nulls all of these and helpLayout, except frontImage
     * and backImage, whose drawables it clears instead.
     */
    public VideoView videoView;
    public LinearLayout videoContainer;
    public LinearLayout guideLayout;
    /**
     * Root of the guide layout inflated from the ViewStub for the current card type.
     */
    public View inflatedView;
    public ConstraintLayout root;
    public RelativeLayout overlayLayout;
    public ImageView frontImage;
    public ImageView backImage;

    /**
     * Acts only on taps on the help container. isDoubleClick filters rapid repeats, and any other
     * view reaching here is only logged.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (isDoubleClick()) {
                return;
            }

            final int id = v.getId();
            if (id == IdRes.sdk_abi_help_container) {
                // With advancedCardTutorial set, the tap swaps the help view for the overlay guide
                // instead of closing.
                if (AppConfig.advancedCardTutorial) {
                    root.setVisibility(View.GONE);
                    overlayLayout.setVisibility(View.VISIBLE);
                } else if (listener != null) {
                    listener.onHelpClosed();
                }
            }

            logClick(v);
        }
    };

    public IdCardHelpFragment() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the drawables releases the images the views hold, and playback is stopped
        // before the VideoView reference is dropped.
        if(backImage != null) backImage.setImageDrawable(null);
        if(frontImage != null) frontImage.setImageDrawable(null);

        guideLayout = null;
        videoContainer = null;
        inflatedView = null;
        helpLayout = null;
        overlayLayout = null;
        root = null;
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppConfig.currentScreen = ScreenId.HELP_CARD.getValue();
        AppConfig.currentEvent = FaceEventName.Help_Document.getCode();

        helpLayout = view.findViewById(IdRes.sdk_abi_help_container);
        TextView pageTitle = view.findViewById(IdRes.sdk_abi_help_title);

        helpLayout.setOnClickListener(clickListener);

        guideLayout = view.findViewById(IdRes.sdk_abi_help_guide_layout);
        frontImage = view.findViewById(IdRes.sdk_abi_help_front);
        backImage = view.findViewById(IdRes.sdk_abi_help_backth);
        root = view.findViewById(IdRes.sdk_abi_help_view);
        overlayLayout = view.findViewById(IdRes.sdk_abi_overlay_guide);
        videoView = view.findViewById(IdRes.sdk_abi_help_video);

        videoContainer = view.findViewById(IdRes.sdk_abi_help_btn_watch_video);
        // bringToFront raises the watch-video container above its siblings for both drawing and
        // touches.
        videoContainer.bringToFront();

        // The video container, whose click closes help, is shown only when skipping is enabled.
        if (AppConfig.skipEnabled) {
            videoContainer.setVisibility(View.VISIBLE);
        } else {
            videoContainer.setVisibility(View.GONE);
        }

        videoContainer.setOnClickListener(new HelpCloseClickListener(this));

        String videoName = "guide_video_help_card";
        // Vietnamese, empty and any unmatched language use guide_video_help_card; only English
        // switches to the _en variant.
        if (!AppUtils.isEmpty(AppConfig.languageCode) && AppConfig.languageCode.equals(Language.VIETNAMESE.getCode())) {
            videoName = "guide_video_help_card";
        } else if (!AppUtils.isEmpty(AppConfig.languageCode) && AppConfig.languageCode.equals(Language.ENGLISH.getCode())) {
            videoName = "guide_video_help_card_en";
        }
        try {
            final String uriPath = "android.resource://" + getActivity().getPackageName() + "/raw/" + videoName;
            final Uri uri = Uri.parse(uriPath);
            videoView.setVideoURI(uri);
            videoView.setDrawingCacheEnabled(true);
            videoView.requestFocus();
            // Finishing the video closes the help screen.
            videoView.setOnCompletionListener(new VideoCompletionListener(this));
            videoView.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Load guide according to card type
        ViewStub stub = view.findViewById(IdRes.sdk_abi_help_stub);
        // If a guide was already inflated, it is removed and a new ViewStub with its id and layout
        // params is put at the same child index. A view with no parent, or one its parent does not
        // hold, throws.
        if (inflatedView != null) {
            ViewParent viewParent = inflatedView.getParent();
            if (viewParent != null && viewParent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) viewParent;
                int index = group.indexOfChild(inflatedView);
                if (index >= 0) {
                    int id = inflatedView.getId();
                    ViewGroup.LayoutParams layoutParams = inflatedView.getLayoutParams();

                    group.removeView(inflatedView);
                    Context context = group.getContext();
                    ViewStub newViewStub = new ViewStub(context);
                    newViewStub.setInflatedId(id);

                    newViewStub.setLayoutParams(layoutParams);
                    group.addView(newViewStub, index);
                } else {
                    throw new IllegalArgumentException("ViewStub must have a valid layoutResource");
                }
            } else {
                throw new IllegalStateException("ViewStub must have a non-null ViewGroup viewParent");
            }
        }

        // Old ID and military cards share one layout. The chip card title depends on chipFront,
        // and passport and driver licence use the generic document title.
        if(AppConfig.cardType == CardType.IDENTITY_CARD.getCode() || AppConfig.cardType == CardType.MILITARY_CARD.getCode()){
            stub.setLayoutResource(LayoutIds.abi_guide_id_old);
            pageTitle.setText(getString(StringRes.abi_title_guide_id_card));
        }
        if (AppConfig.cardType == CardType.IDENTITY_CARD_CHIP.getCode()) {
            stub.setLayoutResource(LayoutIds.abi_guide_id_chip);

            if(AppConfig.chipFront)
                pageTitle.setText(getString(StringRes.abi_title_guide_id_chip));
            else
                pageTitle.setText(getString(StringRes.abi_title_guide_id_card));
        }
        else if(AppConfig.cardType == CardType.PASSPORT.getCode())
        {
            stub.setLayoutResource(LayoutIds.abi_guide_passport_chip);
            pageTitle.setText(getString(StringRes.abi_title_guide_document));
        }
        else if(AppConfig.cardType == CardType.DRIVER_LICENSE.getCode())
        {
            stub.setLayoutResource(LayoutIds.abi_guide_dl);
            pageTitle.setText(getString(StringRes.abi_title_guide_document));
        }
        // inflate replaces the stub with the chosen layout and returns the inflated root.
        inflatedView = stub.inflate();

        TextView tv = inflatedView.findViewById(IdRes.sdk_abi_help_instructions);
        // The instructions view may be absent from the chosen layout; only old ID and military
        // cards set its text.
        if (tv != null) {
            if (AppConfig.cardType == CardType.IDENTITY_CARD.getCode()) {
                tv.setText(StringRes.abi_title_instruction_id);
            }else if (AppConfig.cardType == CardType.MILITARY_CARD.getCode()) {
                tv.setText(StringRes.abi_title_instruction_military);
            }
        }

        // Instructions for CHIP supported Card
        if (AppConfig.cardType == CardType.IDENTITY_CARD_CHIP.getCode()) {
            // When the chip is not on the front, the layout illustration is hidden and the front
            // and back captions change to the secondary and primary NFC texts; these views must
            // exist in the chip layout.
            if(!AppConfig.chipFront){
                BasicGuideDrawable layoutDrawable        = inflatedView.findViewById(IdRes.bgd_layout);
                BasicGuideDrawable frontDetectedDrawable = inflatedView.findViewById(IdRes.bgd_front_detected);
                BasicGuideDrawable backDetectedDrawable  = inflatedView.findViewById(IdRes.bgd_back_detected);
                layoutDrawable.setVisibility(View.GONE);
                frontDetectedDrawable.setText(this.getResources().getString(StringRes.nfc_front_secondary));
                backDetectedDrawable.setText(this.getResources().getString(StringRes.nfc_back_primary));
            }
        }

        // INVISIBLE keeps the guide's space in the layout. When the status bar is hidden, the
        // guide is shown, sized in dp from integer resources and given the configured logo if
        // there is one.
        if(!getResources().getBoolean(BoolRes.sdk_status_bar_hidden)){
            guideLayout.setVisibility(View.INVISIBLE);
        }else{
            guideLayout.setVisibility(View.VISIBLE);
            guideLayout.getLayoutParams().width = AppUtils.dp(requireContext().getResources().getInteger(IntegerRes.sdk_status_bar_height_guide));
            guideLayout.getLayoutParams().height = AppUtils.dp(requireContext().getResources().getInteger(IntegerRes.sdk_card_height));

            if(!AppUtils.isEmpty(AppConfig.logo)){
                AppUtils.loadImage(guideLayout,getActivity(),AppConfig.logo);
            }
        }

        // The card sample images follow sdk_show_card_images; INVISIBLE keeps their space.
        if(requireContext().getResources().getBoolean(BoolRes.sdk_show_card_images)){
            backImage.setVisibility(View.VISIBLE);
            frontImage.setVisibility(View.VISIBLE);
        }else{
            backImage.setVisibility(View.INVISIBLE);
            frontImage.setVisibility(View.INVISIBLE);
        }

        // Raised last, so the help container sits above the inflated guide for drawing and
        // touches.
        helpLayout.bringToFront();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container.
        return inflater.inflate(LayoutIds.abi_fragment_help_card, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // suspend frees playback resources while paused, and the resume call in onResume restores
        // them.
        if (videoView != null)
            videoView.suspend();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null)
            videoView.resume();
    }

    /**
     * Callback for leaving the help screen. It is fired by the help container when the advanced
     * tutorial is off, by the video container and by video completion.
     */
    public interface HelpListener {
        void onHelpClosed();
    }
}
