/*
 * Shows one image in a full-screen dialog and lets the user pan, pinch-zoom and double-tap it,
 * closing on a single tap or a tap outside. The image comes from a Bitmap, a Drawable or a
 * drawable resource id, picked by which newInstance overload was used. A single Matrix holds the
 * image transform. The touch listener feeds both gesture detectors and then runs its own
 * NONE/DRAG/ZOOM state, and resetToFitCenter rebuilds the matrix to fit the view, retrying once
 * layout has given the view a size.
 */
package com.tellevan.strategylibrary.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.tellevan.strategylibrary.R;

public class AnyImageViewer extends DialogFragment {
    private static final String KEY_BITMAP = "extra_bitmap";
    private static final String KEY_DRAWABLE_RES = "extra_drawable_res";
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private ImageView imageView;
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    /**
     * Touch state: DRAG lets ACTION_MOVE translate the image, ZOOM stops that, and lifting any
     * finger returns to NONE.
     */
    private int mode = NONE;
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;
    /**
     * Running zoom estimate used by the double-tap toggle; after a reset it equals the fit scale,
     * not 1.
     */
    private float scaleFactor = 1.0f;
    private float maxScale = 5.0f;
    private float minScale = 0.3f;
    private Bitmap bitmapToShow;
    private Drawable drawableToShow;

    /**
     * The bitmap and drawable overloads keep their image in a field, while only the resource id
     * overload stores it in the arguments Bundle.
     */
    public static AnyImageViewer newInstance(Bitmap bitmap) {
        AnyImageViewer fragment = new AnyImageViewer();
        fragment.bitmapToShow = bitmap;
        return fragment;
    }

    public static AnyImageViewer newInstance(int drawableResId) {
        AnyImageViewer fragment = new AnyImageViewer();
        Bundle args = new Bundle();
        args.putInt(KEY_DRAWABLE_RES, drawableResId);
        fragment.setArguments(args);
        return fragment;
    }

    public static AnyImageViewer newInstance(Drawable drawable) {
        AnyImageViewer fragment = new AnyImageViewer();
        fragment.drawableToShow = drawable;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.dialog_any_image_viewer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = view.findViewById(R.id.imageView);
        view.findViewById(R.id.touch_outside).setOnClickListener(v -> dismissAllowingStateLoss());
        scaleGestureDetector = new ScaleGestureDetector(requireActivity(), new ScaleListener());
        // Single tap closes the dialog; double tap toggles zoom based on scaleFactor.
        gestureDetector = new GestureDetector(requireActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                dismissAllowingStateLoss();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Example: a 2000x1000 image in a 1000x1000 view fits at 0.5, a double tap makes
                // it 1.25, and the next double tap sees 1.25 > 1.15 and resets. A 200px image in
                // the same view fits at 5.0, so its double tap always resets.
                if (scaleFactor > 1.15f) {
                    resetToFitCenter();
                } else {
                    float targetScale = 2.5f;
                    matrix.postScale(targetScale, targetScale, e.getX(), e.getY());
                    scaleFactor *= targetScale;
                    imageView.setImageMatrix(matrix);
                    imageView.invalidate();
                }
                return true;
            }
        });
        imageView.setOnTouchListener((v, event) -> {
            // Both detectors see every event before the switch, so taps and pinches are detected
            // even while dragging.
            scaleGestureDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    mode = DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    // The 10px minimum spacing keeps two nearly coincident pointers from switching
                    // to ZOOM.
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        // The offset is measured from the ACTION_DOWN point and applied to the
                        // snapshot taken then, so repeated moves do not add up.
                        float dx = event.getX() - start.x;
                        float dy = event.getY() - start.y;
                        matrix.set(savedMatrix);
                        matrix.postTranslate(dx, dy);
                        imageView.setImageMatrix(matrix);
                        imageView.invalidate();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    mode = NONE;
                    break;
            }
            return true;
        });
        loadImage();
    }

    private void loadImage() {
        if (imageView == null) {
            return;
        }
        Bundle args = getArguments();
        if (drawableToShow != null) {
            imageView.setImageDrawable(drawableToShow);
        } else if (bitmapToShow != null) {
            imageView.setImageBitmap(bitmapToShow);
        } else if (args != null && args.containsKey(KEY_DRAWABLE_RES)) {
            int resId = args.getInt(KEY_DRAWABLE_RES, 0);
            if (resId != 0) {
                imageView.setImageResource(resId);
            }
        } else {
            // With no bitmap, no drawable and no resource id, the dialog closes itself.
            dismissAllowingStateLoss();
        }
        resetToFitCenter();
    }

    /**
     * Scales the drawable to fit inside the view and centers it. Example: a 2000x1000 drawable in
     * a 1000x1000 view gets scale min(0.5, 1) = 0.5, is drawn 1000x500, and moves by dx 0 and dy
     * 250.
     */
    private void resetToFitCenter() {
        if (imageView.getDrawable() == null) {
            return;
        }
        matrix.reset();
        scaleFactor = 1.0f;
        Drawable drawable = imageView.getDrawable();
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size, such as plain colors, keep the reset identity matrix.
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }
        float viewWidth = imageView.getWidth();
        float viewHeight = imageView.getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) {
            // View not laid out yet; retry after layout
            imageView.post(this::resetToFitCenter);
            return;
        }
        float scale = Math.min(viewWidth / drawableWidth, viewHeight / drawableHeight);
        matrix.postScale(scale, scale);
        float dx = (viewWidth - drawableWidth * scale) / 2f;
        float dy = (viewHeight - drawableHeight * scale) / 2f;
        matrix.postTranslate(dx, dy);
        scaleFactor = scale;
        imageView.setImageMatrix(matrix);
        imageView.invalidate();
    }

    /**
     * Distance between the first two pointers, for example (0,0) and (3,4) give 5; it needs two
     * pointers, which ACTION_POINTER_DOWN guarantees.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A full-screen window with a transparent background lets the layout's touch_outside view
        // cover the whole screen.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    @Override
    public void onDestroyView() {
        if (imageView != null) {
            // Clears the view's image so it no longer holds the drawable or bitmap once the view
            // is torn down.
            imageView.setImageDrawable(null);
        }
        drawableToShow = null;
        super.onDestroyView();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each scale event applies only the change since the last event around the pinch
            // focus, so two steps of 1.1 give 1.21 in total.
            float delta = detector.getScaleFactor();
            matrix.postScale(delta, delta, detector.getFocusX(), detector.getFocusY());
            scaleFactor *= delta;
            scaleFactor = Math.max(minScale, Math.min(scaleFactor, maxScale));
            imageView.setImageMatrix(matrix);
            imageView.invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            savedMatrix.set(matrix);
            mode = ZOOM;
            return true;
        }
    }
}
