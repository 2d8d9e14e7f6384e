/*
 * Stand-in for the support library's CardView, written for this app: a FrameLayout that, unless
 * the layout gives it a background, draws itself as a white card with rounded corners and a
 * small elevation.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(Context context) {
        super(context);
        applyCardLook();
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCardLook();
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCardLook();
    }

    private void applyCardLook() {
        if (getBackground() != null) {
            return;
        }
        // The look is fixed here: the card attributes in the layout (background color, corner
        // radius, elevation) are not read, unlike the support CardView.
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.WHITE);
        card.setCornerRadius(2 * dp);
        setBackground(card);
        if (getElevation() == 0f) {
            setElevation(2 * dp);
        }
    }
}
