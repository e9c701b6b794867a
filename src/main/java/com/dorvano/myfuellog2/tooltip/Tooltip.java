/*
 * Builder collects the text, colours, size, drawable, side, margin and closing options, then
 * show() builds a Tooltip from them and shows it. The constructor puts a padded TextView with a
 * rounded GradientDrawable background inside a non-focusable PopupWindow. Showing waits, by
 * posting to the anchor, until the anchor is attached and has a width. It then measures the
 * content and places it in screen coordinates on the chosen side. A listener on the anchor is
 * added when the popup appears and removed by the popup's dismiss listener, so every way of
 * closing also clears it.
 */
package com.dorvano.myfuellog2.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.core.view.ViewCompat;

/**
 * A small balloon of text (and/or a drawable) shown next to an anchor view in a PopupWindow. It is
 * made with {@link Builder} and shown by {@link Builder#show()}. It closes on a tap on it when
 * dismissOnClick is set, on a touch outside it when cancelable is set, by {@link #dismiss()}, and
 * when the anchor leaves the window.
 */
public final class Tooltip {

    private final View anchorView;
    private final View contentView;
    private final PopupWindow popupWindow;
    private final int gravity;
    private final int margin;
    private final OnDismissListener onDismissListener;

    /**
     * Added only in showAtAnchor and removed in the popup's dismiss listener, so a closed tooltip
     * leaves nothing on the anchor.
     */
    private final View.OnAttachStateChangeListener anchorDetachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            dismiss();
        }
    };

    private Tooltip(Builder builder) {
        anchorView = builder.anchorView;
        // Turns START and END into LEFT and RIGHT for the anchor's layout direction, so the switch
        // in showAtAnchor sees only absolute sides; for example, START in a right-to-left layout
        // becomes RIGHT.
        gravity = Gravity.getAbsoluteGravity(builder.gravity, ViewCompat.getLayoutDirection(anchorView));
        margin = builder.margin;
        onDismissListener = builder.onDismissListener;

        Context context = anchorView.getContext();
        // 8 dp in pixels, for example 16 px at density 2.0. It is used as the inner padding, the
        // gap next to the drawable and the screen margin for the maximum width.
        int padding = dp(context, 8);

        TextView textView = new TextView(context);
        textView.setText(builder.text);
        textView.setTextColor(builder.textColor);
        if (builder.textSizeRes != 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(builder.textSizeRes));
        }
        if (builder.drawableStartRes != 0) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(builder.drawableStartRes, 0, 0, 0);
            // The gap is added only when there is text beside the drawable, so an icon-only
            // tooltip keeps just its padding.
            if (builder.text != null && !builder.text.isEmpty()) textView.setCompoundDrawablePadding(padding);
        }
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(padding, padding, padding, padding);
        // Leaves one padding on each side of the screen so long text wraps; for example, a 1080 px
        // screen at density 2 gives 1048 px.
        textView.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels - 2 * padding);

        GradientDrawable background = new GradientDrawable();
        background.setColor(builder.backgroundColor);
        background.setCornerRadius(builder.cornerRadius);
        textView.setBackground(background);

        if (builder.dismissOnClick) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        contentView = textView;

        // The false makes the popup not focusable, so the window underneath keeps focus.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // A background is needed for touches outside the popup to reach it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside close the popup only when cancelable is set.
        popupWindow.setOutsideTouchable(builder.cancelable);
        // Runs on every closing path: a tap, an outside touch, dismiss() or the anchor's detach.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                anchorView.removeOnAttachStateChangeListener(anchorDetachListener);
                if (onDismissListener != null) onDismissListener.onDismiss();
            }
        });
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shows at once when the anchor is attached and laid out, else as soon as it is.
     */
    private void show() {
        // A zero width counts as not laid out yet; the posted runnable runs later on the anchor's
        // thread.
        if (anchorView.getWindowToken() != null && anchorView.getWidth() > 0) {
            showAtAnchor();
        } else {
            anchorView.post(new Runnable() {
                @Override
                public void run() {
                    showAtAnchor();
                }
            });
        }
    }

    private void showAtAnchor() {
        // Checked again because the posted run may come after the anchor has left its window, or
        // while the popup is already showing.
        if (anchorView.getWindowToken() == null || popupWindow.isShowing()) return;

        int screenWidth = anchorView.getResources().getDisplayMetrics().widthPixels;
        // Measured at most as wide as the screen and with any height, because the popup has no
        // layout yet; the TextView's maximum width narrows it further.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();

        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        int anchorLeft = location[0];
        int anchorTop = location[1];
        int anchorCenterX = anchorLeft + anchorView.getWidth() / 2;
        int anchorCenterY = anchorTop + anchorView.getHeight() / 2;

        int x;
        int y;
        // LEFT or RIGHT places the tooltip beside the anchor, centred vertically. Any other
        // horizontal value, including none, centres it over the anchor and uses the vertical part
        // to choose above or below.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                // For example, anchorLeft 300, width 200 and margin 8 give x = 92.
                x = anchorLeft - width - margin;
                y = anchorCenterY - height / 2;
                break;
            case Gravity.RIGHT:
                x = anchorLeft + anchorView.getWidth() + margin;
                y = anchorCenterY - height / 2;
                break;
            default:
                x = anchorCenterX - width / 2;
                // Only TOP places it above; BOTTOM, CENTER_VERTICAL or no vertical value all place
                // it below.
                if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
                    y = anchorTop - height - margin;
                } else {
                    y = anchorTop + anchorView.getHeight() + margin;
                }
                break;
        }
        // Kept on screen horizontally.
        x = Math.max(0, Math.min(x, screenWidth - width));
        // A tooltip placed above an anchor near the top of the screen is moved down to y = 0.
        y = Math.max(0, y);

        // Registered just before showing, so an anchor that leaves its window closes the popup.
        anchorView.addOnAttachStateChangeListener(anchorDetachListener);
        // With NO_GRAVITY, x and y are offsets from the top left, the same origin as
        // getLocationOnScreen.
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        // When the popup is showing, this also runs the dismiss listener set in the constructor,
        // which unhooks the anchor and calls onDismissListener.
        popupWindow.dismiss();
    }

    public static final class Builder {
        private final View anchorView;
        private String text;
        private int textColor = Color.WHITE;
        /**
         * 0 keeps the TextView's default text size.
         */
        private int textSizeRes;
        private int backgroundColor = Color.DKGRAY;
        private float cornerRadius;
        private int gravity = Gravity.BOTTOM;
        private int margin;
        /**
         * 0 means no drawable.
         */
        private int drawableStartRes;
        private boolean cancelable;
        private boolean dismissOnClick;
        private OnDismissListener onDismissListener;

        public Builder(View anchorView) {
            this.anchorView = anchorView;
            // Default gap of 4 dp in pixels until setMargin replaces it.
            this.margin = dp(anchorView.getContext(), 4);
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder setTextSize(@DimenRes int resId) {
            this.textSizeRes = resId;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        /**
         * Radius in pixels.
         */
        public Builder setCornerRadius(float radius) {
            this.cornerRadius = radius;
            return this;
        }

        /**
         * Side of the anchor to show on: Gravity.TOP, BOTTOM, START/LEFT or END/RIGHT.
         */
        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * Gap between the anchor and the tooltip, in pixels.
         */
        public Builder setMargin(int margin) {
            this.margin = margin;
            return this;
        }

        public Builder setDrawableStart(@DrawableRes int resId) {
            this.drawableStartRes = resId;
            return this;
        }

        /**
         * Whether a touch outside the tooltip closes it.
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Whether a tap on the tooltip closes it.
         */
        public Builder setDismissOnClick(boolean dismissOnClick) {
            this.dismissOnClick = dismissOnClick;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        /**
         * Each call builds a new Tooltip, so calling it twice shows two popups.
         */
        public Tooltip show() {
            Tooltip tooltip = new Tooltip(this);
            tooltip.show();
            return tooltip;
        }
    }
}
