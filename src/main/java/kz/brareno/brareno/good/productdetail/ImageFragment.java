/*
 * One pager page that loads a single image through ServerHelper. Arguments set in newInstance
 * choose its mode: a zoomable page sends touches on its root to a ScaleGestureDetector that scales
 * the image, and any other page makes the image clickable and forwards taps to the host activity.
 * A page supports either pinch zoom or a tap action, never both.
 */
package kz.brareno.brareno.good.productdetail;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import kz.brareno.brareno.R;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.ServerHelper;

/**
 * One page of the image pager. A zoomable page scales with a pinch; otherwise a tap calls the
 * host's OnClickListener.
 */
public final class ImageFragment extends Fragment {
    private static final String EXTRA_IMAGE = "image";
    private static final String EXTRA_IS_ZOOMABLE = "isZoomable";
    /**
     * Upper limit of the zoom; 1 is the lower limit, so the image never shrinks below its laid-out
     * size.
     */
    private static final float MAX_SCALE = 4f;

    public interface OnClickListener {
        void onImageClick();
    }

    /**
     * Values go in the arguments bundle, which the framework keeps when it recreates the fragment.
     */
    public static ImageFragment newInstance(String image, boolean isZoomable) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_IMAGE, image);
        args.putBoolean(EXTRA_IS_ZOOMABLE, isZoomable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        final ImageView image = view.findViewById(R.id.image);
        // A missing image argument becomes an empty string, not null.
        ServerHelper.getInstance().setImage(getActivity(), getArguments().getString(EXTRA_IMAGE, ""), image);

        if (getArguments().getBoolean(EXTRA_IS_ZOOMABLE)) {
            final ScaleGestureDetector detector = new ScaleGestureDetector(getActivity(),
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            // The new scale is the current one times the gesture's factor, limited
                            // to the range 1 to 4. For example, 3 × 1.5 = 4.5 becomes 4, and 1.5 ×
                            // 0.5 = 0.75 becomes 1.
                            float scale = Math.max(1f, Math.min(MAX_SCALE, image.getScaleX() * detector.getScaleFactor()));
                            image.setScaleX(scale);
                            image.setScaleY(scale);
                            return true;
                        }
                    });
            // the page's root is not scaled, so the detector sees the fingers' real span
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The root's only touch handling is the detector, so a zoomable page ignores
                    // taps.
                    return detector.onTouchEvent(event);
                }
            });
        } else {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((OnClickListener) getActivity()).onImageClick();
                    } catch (Exception e) {
                        ExceptionHelper.displayException(getActivity(), e);
                    }
                }
            });
        }
        return view;
    }
}
