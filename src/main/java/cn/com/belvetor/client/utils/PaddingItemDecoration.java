package cn.com.belvetor.client.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.com.belvetor.client.R;

/**
 * Puts spacing_normal around every row of a list, without doubling it between two rows.
 */
public class PaddingItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int padding = parent.getResources().getDimensionPixelSize(R.dimen.spacing_normal);
        outRect.set(padding, parent.getChildAdapterPosition(view) == 0 ? padding : 0, padding, padding);
    }
}
