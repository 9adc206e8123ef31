/*
 * Builds a row of clickable text items, one per timer length, inside a single LinearLayout child,
 * and keeps the chosen index in position. selectItem is the one path for every change: it
 * recolours all items, scrolls to the chosen one and, when asked, tells the listener. Clicks go
 * through it only while the picker is enabled.
 */
package com.jallania.nonstoplullaby;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A horizontal row of timer lengths. Position p means (p + 1) x 30 minutes, so the 24 positions go
 * from 30 minutes up to 12 hours.
 */
public class TimerPickerHorizontal extends HorizontalScrollView {
    private final static int ITEM_COUNT = 24;
    private final static int SELECTED_BACKGROUND = 0xff3f51b5;
    private final static int SELECTED_TEXT = 0xffffffff;
    private final static int ITEM_TEXT = 0xffbdbdbd;

    public interface OnSelectChangeListener {
        void onSelectChanged(int selectedPosition);
    }

    private LinearLayout items;
    private OnSelectChangeListener selectChangeCallback = null;
    private int position = 0;

    public TimerPickerHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);

        items = new LinearLayout(context);
        addView(items);

        int padding = getResources().getDimensionPixelOffset(R.dimen.layout_margin1);

        for (int i = 0; i < ITEM_COUNT; i++) {
            // Item 2 gives 90 minutes, passed to the shotimer format as 1 and 30.
            int minutes = (i + 1) * 30;
            final int itemPosition = i;

            TextView item = new TextView(context);
            item.setText(String.format(context.getString(R.string.shotimer), minutes / 60, minutes % 60));
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.timer_text_size));
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click reaches here even while disabled, so the check is made here.
                    if (isEnabled())
                        selectItem(itemPosition, true);
                }
            });
            items.addView(item);
        }

        // The first item is marked at start; no listener can be set yet, so nothing is told.
        selectItem(0, false);
    }

    public void setSelectChangeCallback(OnSelectChangeListener listener) {
        this.selectChangeCallback = listener;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Marks the item and scrolls to it. Only a notified change reaches the listener.
     */
    public void selectItem(int position, boolean notify) {
        // Callers must pass 0 to 23, restored values included, since the same index is then given
        // to getChildAt.
        this.position = position;

        for (int i = 0; i < items.getChildCount(); i++) {
            TextView item = (TextView) items.getChildAt(i);
            item.setBackgroundColor(i == position ? SELECTED_BACKGROUND : 0);
            item.setTextColor(i == position ? SELECTED_TEXT : ITEM_TEXT);
        }

        final View selected = items.getChildAt(position);
        // Posted so the scroll runs after layout, when the item's left edge is known; called
        // straight from the constructor, every left edge would still be 0.
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(selected.getLeft(), 0);
            }
        });

        // The listener is told only after the colours change, so getPosition already returns the
        // new value inside it.
        if (notify && selectChangeCallback != null)
            selectChangeCallback.onSelectChanged(position);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Dims the whole row while disabled; clicks themselves are filtered by isEnabled in each
        // item's listener.
        setAlpha(enabled ? 1.0f : 0.4f);
    }
}
