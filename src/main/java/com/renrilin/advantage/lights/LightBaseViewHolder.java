/*
 * Common base for the lights list rows: each row binds itself from a list position and handles its
 * own clicks.
 */
package com.renrilin.advantage.lights;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class LightBaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    public LightBaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindPosition(int position);
}
