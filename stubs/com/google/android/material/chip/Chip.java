// Stand-in for Material Components' Chip: a small checkable text chip with an optional close icon.
package com.google.android.material.chip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CheckBox;

public class Chip extends CheckBox {
    private ColorStateList backgroundColor;
    private OnClickListener closeIconListener;
    private boolean closeIconVisible;

    public Chip(Context context) {
        this(context, null);
    }

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(null);
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(2 * pad, pad, 2 * pad, pad);
        // The chip is always grey here, whatever the attrs say; Material's Chip takes its
        // background colour from its style and theme.
        setChipBackgroundColor(ColorStateList.valueOf(0xFFE0E0E0));
    }

    public void setChipBackgroundColor(ColorStateList color) {
        backgroundColor = color;
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(1000f);
        bg.setColor(color);
        setBackground(bg);
    }

    public void setChipBackgroundColorResource(int id) {
        setChipBackgroundColor(getContext().getColorStateList(id));
    }

    public ColorStateList getChipBackgroundColor() {
        return backgroundColor;
    }

    public void setCloseIconVisible(boolean visible) {
        closeIconVisible = visible;
        Drawable icon = visible ? getContext().getDrawable(android.R.drawable.ic_menu_close_clear_cancel) : null;
        if (icon != null) {
            int size = Math.round(getTextSize());
            icon.setBounds(0, 0, size, size);
        }
        setCompoundDrawablesRelative(null, null, icon, null);
    }

    public void setOnCloseIconClickListener(OnClickListener listener) {
        closeIconListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable icon = getCompoundDrawablesRelative()[2];
        if (closeIconVisible && icon != null && closeIconListener != null
                && event.getX() >= getWidth() - getPaddingEnd() - icon.getBounds().width()) {
            if (event.getAction() == MotionEvent.ACTION_UP)
                closeIconListener.onClick(this);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
