/*
 * Draws count dots centred across the view. Every dot up to and including the current step uses
 * the themed primary colour or a fallback colour, and the rest are grey; setStep stores both
 * values and redraws.
 */
package com.ixtafen.feedback.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.ixtafen.android.feedback.R;
import com.ixtafen.feedback.internal.Helper;

/** Steps of the main page as dots: the steps done so far in the primary colour, the rest grey. */
public class FeedbackIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int doneColor;
    private int step;
    private int count;

    public FeedbackIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        doneColor = Helper.resolveAttributeColor(context, R.attr.feedbackPrimaryColor, 0xff2196f3);
    }

    /** Shows step (from 0) of count. */
    public void setStep(int step, int count) {
        this.step = step;
        this.count = count;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float radius = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i <= step ? doneColor : 0xffbdbdbd);
            // Each dot's radius is half the height and centres are four radii apart, so with count
            // 3 they sit at centre minus 4r, centre and centre plus 4r, leaving a one-diameter gap
            // between dots.
            canvas.drawCircle(getWidth() / 2f + (i - (count - 1) / 2f) * radius * 4, radius, radius, paint);
        }
    }
}
