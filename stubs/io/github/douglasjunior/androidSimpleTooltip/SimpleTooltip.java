// Stand-in for the SimpleTooltip library (io.github.douglasjunior.androidSimpleTooltip), which the
// package registries here do not serve. It shows the text in a PopupWindow next to its anchor
// view: above it for Gravity.TOP, below it otherwise. A touch outside or on the text closes it.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    private final View anchorView;
    private final int gravity;
    private final PopupWindow popupWindow;

    private SimpleTooltip(Builder builder) {
        anchorView = builder.anchorView;
        gravity = builder.gravity;

        int padding = Math.round(8 * builder.context.getResources().getDisplayMetrics().density);
        TextView textView = new TextView(builder.context);
        textView.setText(builder.text);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        textView.setPadding(padding, padding, padding, padding);

        popupWindow = new PopupWindow(textView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
    }

    public void show() {
        if (gravity == Gravity.TOP) {
            View content = popupWindow.getContentView();
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            int x = location[0] + (anchorView.getWidth() - content.getMeasuredWidth()) / 2;
            int y = location[1] - content.getMeasuredHeight();
            popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
        } else {
            popupWindow.showAsDropDown(anchorView);
        }
    }

    public static class Builder {

        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * build accepts a builder whose anchor view was never set, whereas the library's build
         * rejects that case with an IllegalArgumentException.
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
