/*
 * Keeps one dot ImageView per page and marks only the current one as selected.
 */
package jp.fenvovex.catalog.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.fenvovex.catalog.R;

/**
 * ページ数だけドットを並べ、現在のページのドットを選択状態にする
 */
public class ViewPagerIndicator extends LinearLayout {

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int count) {
        // Clears earlier dots so repeated calls don't pile up; a count of 0 leaves the view empty.
        removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(R.drawable.indicator_dot);
            // Padding values are raw pixels, not dp.
            dot.setPadding(6, 0, 6, 0);
            addView(dot);
        }
        setCurrentPosition(0);
    }

    /**
     * A position outside 0 to count-1 leaves every dot unselected.
     */
    public void setCurrentPosition(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }
}
