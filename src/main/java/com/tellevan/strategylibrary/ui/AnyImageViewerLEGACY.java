/*
 * Full-screen dialog showing one drawable: newInstance keeps the drawable in a field,
 * onCreateDialog builds a no-title dialog around the inflated viewer layout with the image scaled
 * to fit, and a tap on the image or around it dismisses it.
 */
package com.tellevan.strategylibrary.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.tellevan.strategylibrary.R;

/**
 * AnyImageViewer for screens on the framework's fragments (android.app), such as CosmeticsFragment:
 * the image fitted to the full screen; a tap closes it.
 */
public class AnyImageViewerLEGACY extends DialogFragment {
    /**
     * Held only in memory, not in the fragment's arguments, so it is lost when the fragment is
     * recreated.
     */
    private Drawable drawableToShow;

    public static AnyImageViewerLEGACY newInstance(Drawable drawable) {
        AnyImageViewerLEGACY fragment = new AnyImageViewerLEGACY();
        fragment.drawableToShow = drawable;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_any_image_viewer, null);
        ImageView imageView = view.findViewById(R.id.imageView);
        // FIT_CENTER keeps the aspect ratio and centres the image in the full-screen view.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // a recreated viewer has no image: it closes
        if (drawableToShow != null) imageView.setImageDrawable(drawableToShow); else dismissAllowingStateLoss();
        // Both the root and the image listen, so a tap anywhere closes; dismissAllowingStateLoss
        // also works after the state has been saved.
        view.setOnClickListener(v -> dismissAllowingStateLoss());
        imageView.setOnClickListener(v -> dismissAllowingStateLoss());
        dialog.setContentView(view);
        return dialog;
    }
}
