/*
 * Shows the basic face help screen, records it in AppConfig as the current screen and event, and
 * fills a ViewStub with the help content. Resource flags decide whether the info box, with its
 * configured size and optional logo, and the two arrow images are shown. A tap on the help
 * container that does not follow another within a second goes to the externally set
 * actionListener. onDestroyView drops the view references so the fragment does not keep the
 * destroyed hierarchy.
 */
package app.camera;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import config.AppConfig;
import config.FaceEventName;
import config.ScreenId;
import app.listeners.ActionListener;
import res.BoolRes;
import res.IdRes;
import res.IntegerRes;
import res.LayoutIds;
import utils.AppUtils;

public class HelpFragment extends BaseFragment implements View.OnClickListener {
    public static final int ZERO = 0;
    /**
     * Set by the owner; while it is null, a tap on the help container is only logged.
     */
    public ActionListener actionListener;
    public LinearLayout helpContainer;
    public LinearLayout infoBox;
    /**
     * The view produced by the last ViewStub.inflate, kept so that a later onCreateView can find
     * where it sits.
     */
    public View stubView;
    public ImageView leftImage;
    public ImageView rightImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_help, container, false);
        AppConfig.currentScreen = ScreenId.HELP_BASIC.getValue();
        AppConfig.currentEvent = FaceEventName.Help_Face_Basic.getCode();
        helpContainer = view.findViewById(IdRes.help_container);
        infoBox = view.findViewById(IdRes.info_box);
        leftImage = view.findViewById(IdRes.left_image);
        rightImage = view.findViewById(IdRes.right_image);

        helpContainer.setOnClickListener(this);
        ViewStub viewStub = view.findViewById(IdRes.help_stub);
        // Put a fresh ViewStub back where the previously inflated view was
        if (this.stubView != null)
        {
            ViewParent parent = this.stubView.getParent();
            if (parent == null || !(parent instanceof ViewGroup))
            {
                throw new IllegalStateException("ViewStub must have a non-null ViewGroup viewParent");
            }

            ViewGroup mParent = (ViewGroup) parent;
            int index = mParent.indexOfChild(this.stubView);
            if (index < 0)
            {
                throw new IllegalArgumentException("ViewStub must have a valid layoutResource");
            } else
            {
                int viewId = this.stubView.getId();
                ViewGroup.LayoutParams defaultStubViewLayoutParams = this.stubView.getLayoutParams();
                mParent.removeView(this.stubView);
                Context context = mParent.getContext();
                ViewStub viewStub_ = new ViewStub(context);
                viewStub_.setInflatedId(viewId);
                viewStub_.setLayoutParams(defaultStubViewLayoutParams);
                mParent.addView(viewStub_, index);
            }
        }
        viewStub.setLayoutResource(LayoutIds.help_content);
        // stubView now points at the newly inflated help content, which has taken the stub's place
        // in the layout.
        stubView = viewStub.inflate();

        boolean isGoodQualityCameraEnabled = getResources().getBoolean(BoolRes.good_quality_camera);

        if (!isGoodQualityCameraEnabled) {
            infoBox.setVisibility(View.INVISIBLE);
        } else {
            infoBox.setVisibility(View.VISIBLE);
            // The configured width and height are integers passed through AppUtils.dp before
            // being written to the box.
            infoBox.getLayoutParams().width = AppUtils.dp(requireContext().getResources().getInteger(IntegerRes.info_box_width));
            infoBox.getLayoutParams().height = AppUtils.dp(requireContext().getResources().getInteger(IntegerRes.info_box_height));

            // The logo is loaded only when AppUtils.isEmpty finds AppConfig.logo non-empty;
            // otherwise the box is shown at its configured size without it.
            boolean isOverlayEnabled = !AppUtils.isEmpty(AppConfig.logo);
            if (isOverlayEnabled) {
                AppUtils.loadImage(infoBox, getActivity(), AppConfig.logo);
            }
        }
        boolean isArrowEnabled = requireContext().getResources().getBoolean(BoolRes.arrow_enabled);
        if (isArrowEnabled) {
            leftImage.setVisibility(View.VISIBLE);
            rightImage.setVisibility(View.VISIBLE);
        } else {
            leftImage.setVisibility(View.INVISIBLE);
            rightImage.setVisibility(View.INVISIBLE);
        }
        // Raised last so the container that receives taps draws above its siblings.
        helpContainer.bringToFront();
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.helpContainer = null;
        this.infoBox = null;
        this.stubView = null;
        this.leftImage = null;
        this.rightImage = null;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == IdRes.help_container) {
            // A repeat tap within a second returns before logClick, so it is neither acted on nor
            // logged; taps on other views skip the guard and are only logged.
            if (isDoubleClick()) {
                return;
            }
            if (actionListener != null) {
                this.actionListener.onAction();
            }
        }
        logClick(view);
    }
}
