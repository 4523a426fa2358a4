/*
 * Shows the light groups as rows of an editable list: one row per stored group, plus an add row
 * while there are fewer than ten groups. Each row holder reads and writes the shared MasterStore
 * under a lock on MasterStore.class, and sends renamed, new or emptied groups through
 * LightController. While a row is attached to the window, it listens for local "lightDataUpdate"
 * broadcasts and refreshes its name when the broadcast's room id matches its group. Any button
 * click blocks light updates in the store and posts one shared task that lifts the block four
 * seconds after the last click.
 */
package com.renrilin.advantage.lights;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.data.LightGroup;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.mode.OnOffState;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;

class LightGroupsAdapter extends RecyclerView.Adapter {

    private static final String TAG = "LightGroupsAdapter";
    /**
     * Static, so one confirmation dialog is tracked across all rows; the dialog's buttons set it
     * back to null after dismissing it.
     */
    private static Dialog confirmDialog;

    /**
     * Created by the first onCreateViewHolder and shared by every row; onClick reposts it on the
     * clicked view's handler.
     */
    private BlockUpdateResetTask resetTask;


    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Only group rows listen, and only between attach and detach, so broadcasts reach just the
        // rows on screen.
        if (holder instanceof GroupViewHolder) {
            ((GroupViewHolder) holder).registerReceiver();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof GroupViewHolder) {
            ((GroupViewHolder) holder).unregisterReceiver();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int i) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.layout_light_group_rename, parent, false);
        // Built from the parent's context when the first row is created, so it exists before any
        // row can be clicked.
        if (resetTask == null) {
            resetTask = new BlockUpdateResetTask(parent.getContext());
        }
        return new GroupViewHolder(this, itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GroupViewHolder) {
            LightBaseViewHolder groupViewHolder = (LightBaseViewHolder) holder;
            groupViewHolder.bindPosition(position);
        }
    }

    @Override
    public int getItemCount() {
        synchronized (MasterStore.class) {
            // Example: 4 stored groups give 5 rows, the last being the add row; 10 groups give 10
            // rows and no add row.
            int result = MasterStore.getInstance().lightStores.lightStore.numberOfGroups();
            // one extra row for the add button while below the limit
            if (result < 10)
                result++;
            Log.d(TAG, "getItemCount " + result);
            return result;
        }
    }

    private static class BlockUpdateResetTask implements Runnable {
        /**
         * Weak, so the pending task does not keep the context alive; if the context is gone, run
         * does nothing and updates stay blocked.
         */
        final WeakReference<Context> contextRef;

        BlockUpdateResetTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            Context context = contextRef.get();
            if (context != null) {
                synchronized (MasterStore.class) {
                    MasterStore.getInstance().lightStores.lightStore.setBlockLightUpdates(context, false);
                }
            }
        }
    }

    private static class GroupViewHolder extends LightBaseViewHolder {
        private final WeakReference<LightGroupsAdapter> adapterRef;
        private final EditText nameEdit;
        private final View deleteButton;
        private final View plusButton;
        /**
         * Id of the bound group, or "new" for the add row; set by bindPosition and read by the
         * edit listeners, the receiver and the delete dialog.
         */
        private String groupId;

        // BROADCASTS
        private final LightDataReceiver receiver = new LightDataReceiver(this);

        void unregisterReceiver() {
            if (itemView != null) {
                try {
                    Log.d(TAG, "unregisterBroadcasts " + groupId);
                    LocalBroadcastManager.getInstance(itemView.getContext()).unregisterReceiver(receiver);
                } catch (IllegalArgumentException e) {
                    // A failed unregister is logged rather than thrown, so detaching a row never
                    // crashes the list.
                    Messages.logError(e);
                }
            }
        }

        void registerReceiver() {
            // Unregistering first keeps a row that is attached again from holding two
            // registrations of the same receiver.
            unregisterReceiver();
            if (itemView != null) {
                Log.d(TAG, "registerBroadcasts " + groupId);
                IntentFilter filter = new IntentFilter("com.renrilin.advantage.lightDataUpdate");
                LocalBroadcastManager.getInstance(itemView.getContext()).registerReceiver(receiver, filter);
            }
        }

        GroupViewHolder(LightGroupsAdapter adapter, final View itemView) {
            super(itemView);
            adapterRef = new WeakReference<>(adapter);
            nameEdit = itemView.findViewById(R.id.light_rename_edit);
            nameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

            nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean result = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        nameEdit.setBackgroundResource(R.drawable.left_button_halfway);
                        nameEdit.setCursorVisible(false);
                        synchronized (MasterStore.class) {
                            MasterStore master = MasterStore.getInstance();
                            Light group = master.lightStores.lightStore.getLight(groupId);
                            // The current group count only matters for groups still marked "new",
                            // where it feeds the default name.
                            saveName(group, master.lightStores.lightStore.numberOfGroups());
                        }

                        InputMethodManager imm = (InputMethodManager) nameEdit.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                        result = true;
                    }
                    return result;
                }
            });

            nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus saves just like the Done action, so a name typed and then left
                    // behind is still stored.
                    if (!hasFocus) {
                        Log.d(TAG, "Focus lost - saving");
                        v.setBackgroundResource(R.drawable.left_button_halfway);
                        synchronized (MasterStore.class) {
                            MasterStore master = MasterStore.getInstance();
                            Light group = master.lightStores.lightStore.getLight(groupId);
                            saveName(group, master.lightStores.lightStore.numberOfGroups());
                        }
                    } else {
                        Log.d(TAG, "Focus gained");
                        nameEdit.setCursorVisible(true);
                        v.setBackgroundResource(R.drawable.left_white_button_halfway);
                    }
                }
            });
            deleteButton = itemView.findViewById(R.id.light_delete_button);
            // The holder handles clicks on both buttons itself; onClick tells them apart by view
            // id.
            deleteButton.setOnClickListener(this);

            plusButton = itemView.findViewById(R.id.light_plus_image);
            plusButton.setOnClickListener(this);
        }

        @Override
        public void bindPosition(int number) {
            synchronized (MasterStore.class) {
                Light group = MasterStore.getInstance().lightStores.lightStore.getGroupByNumber(number);
                // Positions past the last stored group yield null and become the add row, marked
                // with the "new" id.
                if (group == null) {
                    nameEdit.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    plusButton.setVisibility(View.VISIBLE);
                    plusButton.setOnClickListener(this);
                    groupId = "new";
                } else {
                    // The first group has no delete action; with the "g0" check in the delete
                    // dialog, it stays undeletable.
                    if (number == 0)
                        deleteButton.setVisibility(View.INVISIBLE); // keep the spacing
                    else
                        deleteButton.setVisibility(View.VISIBLE);
                    nameEdit.setVisibility(View.VISIBLE);
                    plusButton.setVisibility(View.GONE);
                    nameEdit.setText(group.name);
                    // A name starting with "Group" is selected whole on focus, so typing replaces
                    // it; other names keep the cursor for editing.
                    if (nameEdit.getText().toString().startsWith("Group"))
                        nameEdit.setSelectAllOnFocus(true);
                    else
                        nameEdit.setSelectAllOnFocus(false);
                    groupId = group.id;
                }
            }
        }

        private void saveName(Light group, int number) {
            // The text is trimmed, so a name of only spaces counts as empty and the stored name is
            // written back into the field.
            String name = nameEdit.getText().toString().trim();
            if (!name.isEmpty()) {
                Log.d(TAG, "Updating group " + groupId + " name " + name);
                if (group != null)
                    saveGroup(nameEdit.getContext(), group, name, number);
            } else if (group != null) {
                nameEdit.setText(group.name);
                if (nameEdit.getText().toString().startsWith("Group"))
                    nameEdit.setSelectAllOnFocus(true);
                else
                    nameEdit.setSelectAllOnFocus(false);
            }
        }

        private void saveGroup(Context context, Light group, String name, int number) {
            group.name = name;
            // Only a group still marked "new" gets a generated id with prefix "g"; if its name is
            // also empty, it becomes "Group" plus count+1, e.g. count 3 gives "Group 4".
            if (group.id.equals("new")) {
                group.id = LightController.getInstance().generateUniqueId("g");
                if (name.isEmpty())
                    name = "Group " + (number + 1);
            }
            LightGroup lightGroup = new LightGroup(group.id);
            lightGroup.name = name;
            // Only the id and name are sent; value and state are left null.
            lightGroup.value = null;
            lightGroup.state = null;
            LightController.getInstance().sendLightGroup(context, lightGroup);
        }

        @Override
        public void onClick(final View view) {
            synchronized (MasterStore.class) {
                // Updates are blocked before the adapter check, so this happens even when the
                // adapter is gone and no reset gets scheduled.
                MasterStore.getInstance().lightStores.lightStore.setBlockLightUpdates(null, true);
            }
            final LightGroupsAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            // Removing the pending reset first means repeated clicks restart the 4000 ms delay
            // instead of queuing several resets.
            view.getHandler().removeCallbacks(adapter.resetTask);
            view.getHandler().postDelayed(adapter.resetTask, 4000);
            switch (view.getId()) {
                case R.id.light_delete_button:
                    String message;
                    synchronized (MasterStore.class) {
                        Light group = MasterStore.getInstance().lightStores.lightStore.getLight(groupId);
                        message = "This will permanently delete " + group.name;
                    }
                    confirmDialog = Messages.createConfirmDialog(view.getContext(), message);
                    // delete button in the dialog
                    Button del = confirmDialog.findViewById(R.id.deleteYes);
                    del.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (confirmDialog != null) {
                                // The "g0" group is never deleted, but the dialog still closes.
                                if (!groupId.equals("g0")) {
                                    Log.d(TAG, "Deleting group");
                                    synchronized (MasterStore.class) {
                                        MasterStore master = MasterStore.getInstance();
                                        Light group = master.lightStores.lightStore.getLight(groupId);
                                        if (group != null && !Messages.isDemo()) {
                                            // The group is first sent with an empty name and then
                                            // removed from the store; in demo mode neither step
                                            // runs.
                                            saveGroup(v.getContext(), group, "", master.lightStores.lightStore.numberOfGroups());
                                            master.lightStores.lightStore.deleteGroup(v.getContext(), groupId);
                                        }
                                    }
                                }
                                confirmDialog.dismiss();
                                confirmDialog = null;
                            }
                        }
                    });
                    // cancel button in the dialog
                    Button cancel = confirmDialog.findViewById(R.id.deleteCancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (confirmDialog != null) {
                                confirmDialog.dismiss();
                                confirmDialog = null;
                            }
                        }
                    });
                    break;
                case R.id.light_plus_image:
                    Light group = new Light();
                    group.id = "new";
                    group.type = 1;
                    group.state = OnOffState.off;
                    // Example: with 9 groups the count is 10, so a tenth group is added and named
                    // from the row count before adding, "Group 10".
                    if (adapter.getItemCount() <= 10) {
                        synchronized (MasterStore.class) {
                            MasterStore master = MasterStore.getInstance();
                            // saveGroup gives the group its generated id before addGroup stores
                            // it; notifyDataSetChanged then rebinds every row.
                            saveGroup(view.getContext(), group, "Group " + adapter.getItemCount(), master.lightStores.lightStore.numberOfGroups());
                            master.lightStores.lightStore.addGroup(group);
                            adapter.notifyDataSetChanged();
                        }
                        Log.d(TAG, "New group added");
                    } else {
                        Log.d(TAG, "New group not added - at limit");
                    }
                    break;
            }
        }

        private static class LightDataReceiver extends BroadcastReceiver {

            /**
             * Weak, so a registered receiver does not keep a dropped holder alive; once the holder
             * is collected, broadcasts are ignored.
             */
            private WeakReference<GroupViewHolder> holderRef;

            LightDataReceiver(GroupViewHolder holder) {
                holderRef = new WeakReference<>(holder);
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                GroupViewHolder holder = holderRef.get();
                if (holder == null) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    Log.d(TAG, "Warning null intent.getAction");
                    return;
                }
                switch (action) {
                    case "com.renrilin.advantage.lightDataUpdate":
                        String roomId = intent.getStringExtra("roomId");
                        // Only a broadcast whose "roomId" extra equals this row's group id
                        // refreshes the name; all others are ignored.
                        if (roomId != null && roomId.equals(holder.groupId)) {
                            Log.d(TAG, "Updating group info " + holder.groupId);
                            synchronized (MasterStore.class) {
                                MasterStore master = MasterStore.getInstance();
                                Light group = master.lightStores.lightStore.getLight(holder.groupId);
                                holder.nameEdit.setText(group.name);
                            }
                        }
                        break;
                }
            }
        }
    }
}
