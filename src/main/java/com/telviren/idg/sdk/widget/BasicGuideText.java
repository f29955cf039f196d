/*
 * Builds a horizontal view from an inflated layout with a single text child. It reads the styled
 * XML attributes and applies them through public setters, which code can also call later. Each
 * setter does nothing when the text child was not found.
 */
package com.telviren.idg.sdk.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import res.ColorResources;
import res.IdRes;
import res.LayoutIds;
import res.StyleableResources;

/**
 * Horizontal, text-only counterpart of BasicGuideDrawable. Like that class, it skips the size,
 * text and font attributes that were not set.
 */
public class BasicGuideText extends LinearLayout {

    /**
     * This is null if the inflated layout has no view with the guide text id.
     */
    public TextView textView;

    public BasicGuideText(Context context, AttributeSet attrs) {
        super(context, attrs);

        initFromAttributes(context, attrs);
    }

    public final void initFromAttributes(Context context, AttributeSet attrs) {
        inflate(context, LayoutIds.basicGuideText, this);
        textView = findViewById(IdRes.guideText);
        setOrientation(LinearLayout.HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableResources.BasicGuideText, 0, 0);

        try {
            int fontId = a.getResourceId(StyleableResources.BasicGuideText_fontFamily, 0);
            // Text defaults to -1, so an unset attribute fails the message > 0 check below.
            int message = a.getResourceId(StyleableResources.BasicGuideText_text, -1);
            float textSize = a.getDimensionPixelSize(StyleableResources.BasicGuideText_textSize, 0);
            int textColor = a.getColor(StyleableResources.BasicGuideText_textColor,
                    ContextCompat.getColor(context, ColorResources.defaultTextColor));

            if (textSize > 0) {
                setTextSize(textSize);
            }

            if (message > 0) {
                setText(message);
            }

            if (fontId > 0) {
                setFontFamily(fontId);
            }

            // Unlike BasicGuideDrawable, the color is applied even when it is 0. An unset
            // attribute already falls back to the default text color.
            setTextColor(textColor);
        } catch (Exception ignored) {
        } finally {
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
            // The size is taken as raw pixels, with no density or font scaling.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * An int argument picks this overload, so an integer is read as a dimension resource id, not a
     * size.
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
            // ResourcesCompat.getFont throws Resources.NotFoundException for an id that is not a
            // font resource.
            Typeface typeface = ResourcesCompat.getFont(getContext(), fontId);
            textView.setTypeface(typeface);
        }
    }
}
