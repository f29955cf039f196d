/*
 * Builds a vertical view from an inflated layout holding a text child and an icon child. After
 * inflating, it looks both children up by id and reads the styled XML attributes. Each attribute
 * that is present is applied through a public setter, and code can call the same setters later.
 * Every setter does nothing when its child view was not found.
 */
package com.telviren.idg.sdk.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import res.ColorResources;
import res.IdRes;
import res.LayoutIds;
import res.StyleableResources;

public class BasicGuideDrawable extends LinearLayout {

    /**
     * Both fields are null if the inflated layout lacks the matching id, which is why every setter
     * checks them.
     */
    public TextView textView;
    public ImageView iconView;

    public BasicGuideDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);

        initFromAttributes(context, attrs);
    }

    public final void initFromAttributes(Context context, AttributeSet attrs) {
        // Inflation must come before findViewById, and attributes are applied only after both
        // children are found.
        inflate(context, LayoutIds.basicGuideDrawable, this);
        textView = findViewById(IdRes.guideText);
        iconView = findViewById(IdRes.guideIcon);
        setOrientation(LinearLayout.VERTICAL);
        // Passing 0 for both default style arguments means only the XML attributes and theme
        // values are read.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableResources.BasicGuideDrawable, 0, 0);

        try {
            // Resource ids default to 0, so the checks below treat any value above 0 as set.
            int fontId = a.getResourceId(StyleableResources.BasicGuideDrawable_fontFamily, 0);
            int message = a.getResourceId(StyleableResources.BasicGuideDrawable_text, 0);
            // Dimensions are read as whole pixels and kept as floats. 0 means unset, and
            // setIconSize casts the value back to int.
            float iconSize = a.getDimensionPixelSize(StyleableResources.BasicGuideDrawable_iconSize, 0);
            float textSize = a.getDimensionPixelSize(StyleableResources.BasicGuideDrawable_textSize, 0);
            int textColor = a.getColor(StyleableResources.BasicGuideDrawable_textColor,
                    ContextCompat.getColor(context, ColorResources.defaultTextColor));
            // The fallback is a real drawable, so the icon shows the default image unless XML
            // names another.
            int imageId = a.getResourceId(StyleableResources.BasicGuideDrawable_image,
                    res.DrawableRes.defaultGuideIcon);

            if (imageId > 0) {
                setImageResource(imageId);
            }

            if (iconSize > 0) {
                setIconSize(iconSize);
            }

            if (textSize > 0) {
                setTextSize(textSize);
            }

            if (message > 0) {
                setText(message);
            }

            if (fontId > 0) {
                setFontFamily(fontId);
            }

            // Unset gives the default color, so only a transparent (zero) color is skipped
            if (textColor != 0) {
                setTextColor(textColor);
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so a bad attribute does not stop inflation.
            // However, attributes after the failing one are not applied.
            Log.e("BasicGuideDrawable", e.getMessage(), e);
        } finally {
            // The TypedArray is recycled on every path, including after an exception.
            a.recycle();
        }
    }

    public void setText(int resId) {
        setText(getResources().getString(resId));
    }

    public void setText(CharSequence charSequence) {
        if (textView != null) {
            textView.setText(charSequence);
        }
    }

    public void setTextSize(float size) {
        if (textView != null) {
            // COMPLEX_UNIT_PX means the size is not scaled. A value of 48 gives 48 pixels, not 48
            // sp.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * An int argument picks this overload, so setTextSize(16) treats 16 as a resource id rather
     * than a size.
     */
    public void setTextSize(int resId) {
        Resources resources = getResources();
        if (textView != null) {
            float px = resources.getDimensionPixelSize(resId);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        }
    }

    public void setTextColor(@ColorInt int color) {
        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    public void setTextColorResource(@ColorRes int colorId) {
        if (textView != null) {
            textView.setTextColor(ContextCompat.getColor(getContext(), colorId));
        }
    }

    public void setFontFamily(int fontId) {
        if (textView != null) {
            Typeface typeface = ResourcesCompat.getFont(getContext(), fontId);
            textView.setTypeface(typeface);
        }
    }

    public void setImageResource(@DrawableRes int id) {
        if (iconView != null) {
            iconView.setImageResource(id);
        }
    }

    public void setIconTint(@ColorInt int tint) {
        if (iconView != null) {
            // setColorFilter with an int tints the icon with that color in SRC_ATOP mode.
            iconView.setColorFilter(tint);
        }
    }

    public void setIconTintResource(@ColorRes int colorId) {
        if (iconView != null) {
            int tint = ContextCompat.getColor(getContext(), colorId);
            iconView.setColorFilter(tint);
        }
    }

    /**
     * The size is truncated to an int, so 31.7 becomes 31 for both width and height. requestLayout
     * makes the new size take effect.
     */
    public void setIconSize(float dimen) {
        if (iconView != null) {
            iconView.getLayoutParams().width = (int) dimen;
            iconView.getLayoutParams().height = (int) dimen;
            iconView.requestLayout();
        }
    }

    public void setIconSizeResource(int dimenResId) {
        if (iconView != null) {
            // getDimensionPixelSize turns the resource into whole pixels, and the icon is set to
            // the same value for width and height.
            iconView.getLayoutParams().width = getResources().getDimensionPixelSize(dimenResId);
            iconView.getLayoutParams().height = getResources().getDimensionPixelSize(dimenResId);
            iconView.requestLayout();
        }
    }
}
