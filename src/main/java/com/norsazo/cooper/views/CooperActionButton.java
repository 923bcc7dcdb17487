package com.norsazo.cooper.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsazo.cooper.InterfaceStyle;
import com.norsazo.cooper.R;

/**
 * A big action button: an icon above a title on a coloured background. Layouts set the title and
 * icon with android:text and android:src; the background is a plain rectangle, or the interface
 * style's shape when STYLED. Pressed it darkens, disabled it fades.
 */
public class CooperActionButton extends LinearLayout {

    public enum BackgroundShape {
        RECTANGLE, STYLED
    }

    private final ImageView iconView;
    private final TextView titleView;
    private int backgroundColour;
    private BackgroundShape backgroundShape = BackgroundShape.RECTANGLE;

    public CooperActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        int padding = getResources().getDimensionPixelSize(R.dimen.action_button_padding);
        setPadding(padding, padding, padding, padding);

        iconView = new ImageView(context);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CooperActionButton);
        titleView.setText(attributes.getText(R.styleable.CooperActionButton_android_text));
        setIconDrawable(attributes.getDrawable(R.styleable.CooperActionButton_android_src));
        attributes.recycle();

        setBackgroundColor(getResources().getColor(R.color.action_button_default_bg));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setIconDrawable(Drawable icon) {
        iconView.setImageDrawable(icon);
        iconView.setVisibility(icon == null ? GONE : VISIBLE);
    }

    @Override
    public void setBackgroundColor(int colour) {
        backgroundColour = colour;
        // Dark grey text on light colours, white on the others.
        boolean light = Color.red(colour) + Color.green(colour) + Color.blue(colour) > 450;
        titleView.setTextColor(light ? 0xFF444444 : 0xFFFFFFFF);
        updateBackground();
    }

    public void setBackgroundShape(BackgroundShape shape) {
        backgroundShape = shape;
        updateBackground();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (backgroundShape == BackgroundShape.STYLED) {
            updateBackground();
        }
    }

    private void updateBackground() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, fill(darker(backgroundColour)));
        states.addState(new int[] {-android.R.attr.state_enabled}, fill((backgroundColour & 0x00FFFFFF) | 0x66000000));
        states.addState(new int[0], fill(backgroundColour));
        setBackground(states);
    }

    private Drawable fill(int colour) {
        if (backgroundShape == BackgroundShape.RECTANGLE) {
            return new ColorDrawable(colour);
        }
        ShapeDrawable shape = InterfaceStyle.from(getContext())
                .getShapeDrawableForBounds(new Rect(0, 0, getWidth(), getHeight()));
        shape.getPaint().setColor(colour);
        return shape;
    }

    private static int darker(int colour) {
        return Color.argb(Color.alpha(colour), Color.red(colour) * 3 / 4, Color.green(colour) * 3 / 4,
                Color.blue(colour) * 3 / 4);
    }
}
