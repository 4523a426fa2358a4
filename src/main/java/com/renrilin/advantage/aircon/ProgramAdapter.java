/*
 * Adapts MasterStore's snapshot ids to a RecyclerView without keeping a list of its own: the row
 * count is read from the store under its class lock, and each ProgramSnapshotViewHolder binds by
 * position. A holder receives its own updates only while attached to the window. onFragmentResume
 * and onFragmentPause must be called from the fragment's lifecycle, so the store has this adapter
 * as its listener only while the page is visible. Each resume reloads everything to pick up
 * changes made while paused.
 */
package com.renrilin.advantage.aircon;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.data.Program;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

/**
 * The plans grid: one row per stored plan, in MasterStore's sorted snapshot order, then one empty
 * "+" row to add a plan, Program.MAX_NO_SNAPSHOTS rows at most. A row fills itself from the store
 * while it is attached; while the fragment is resumed the store reports added, removed and
 * changed plans through the SnapshotListener.
 */
class ProgramAdapter extends RecyclerView.Adapter<ProgramSnapshotViewHolder> implements MasterStore.SnapshotListener {

    private final int textColor;
    private final int activeDayColor;
    private final int inactiveDayColor;
    private final ProgramSnapshotViewHolder.OnSnapshotSelectedListener listener;

    ProgramAdapter(int textColor, int activeDayColor, int inactiveDayColor,
                   ProgramSnapshotViewHolder.OnSnapshotSelectedListener listener) {
        this.textColor = textColor;
        this.activeDayColor = activeDayColor;
        this.inactiveDayColor = inactiveDayColor;
        this.listener = listener;
    }

    @Override
    public ProgramSnapshotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_program_snapshot, parent, false);
        return new ProgramSnapshotViewHolder(itemView, textColor, activeDayColor, inactiveDayColor, listener);
    }

    @Override
    public void onBindViewHolder(ProgramSnapshotViewHolder holder, int position) {
        holder.bindPosition(position);
    }

    @Override
    public void onViewAttachedToWindow(ProgramSnapshotViewHolder holder) {
        // A holder's receivers are registered only while its row is attached, so rows that are
        // detached or recycled keep no receivers.
        holder.registerBroadcasts();
    }

    @Override
    public void onViewDetachedFromWindow(ProgramSnapshotViewHolder holder) {
        holder.unregisterBroadcasts();
    }

    @Override
    public int getItemCount() {
        synchronized (MasterStore.class) {
            // Example: with 3 plans the grid has 4 rows, the last being "+"; once the plans reach
            // MAX_NO_SNAPSHOTS the cap leaves no "+" row.
            return Math.min(MasterStore.getInstance().snapshotIds.size() + 1, Program.MAX_NO_SNAPSHOTS);
        }
    }

    void onFragmentResume() {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().setSnapshotListener(this);
        }
        // Changes made while paused were never reported, so everything is rebound instead of
        // updating single rows.
        notifyDataSetChanged();
    }

    void onFragmentPause() {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().setSnapshotListener(null);
        }
    }

    @Override
    public void onSnapshotShifted(String id, int newPosition) {
        // Only the row at the plan's new position is redrawn.
        notifyItemChanged(newPosition);
    }

    @Override
    public void onSnapshotRemoved(String id, int position, int range) {
        notifyItemRangeRemoved(position, range);
        // a full list had no "+" row; it comes back at the end
        if (getItemCount() == Program.MAX_NO_SNAPSHOTS) {
            notifyItemInserted(Program.MAX_NO_SNAPSHOTS - 1);
        }
    }

    @Override
    public void onSnapshotInserted(String id, int position, int range) {
        notifyItemRangeInserted(position, range);
    }
}
