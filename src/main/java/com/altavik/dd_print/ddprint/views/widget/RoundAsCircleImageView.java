package com.altavik.dd_print.ddprint.views.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn as a circle: its content is clipped to the largest centred circle.
 */
public class RoundAsCircleImageView extends ImageView {
    /**
     * Kept as a field so each frame reuses one Path instead of allocating another.
     */
    private final Path path = new Path();

    public RoundAsCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt every frame so a size change moves the circle.
        path.reset();
        // The radius is half the shorter side. For example, 200x120 gives radius 60 centred at
        // (100, 60).
        path.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // The clip must come before super.onDraw so the image is drawn inside it.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
