/*
 * Lists the stored plans (snapshots) in a grid and lets the user open one for editing through a
 * dialog. Choosing a card calls showDialog: an existing plan goes straight to applySnapshot, while
 * an empty slot shows an Add button and a Help button. applySnapshot fills
 * MasterStore.snapshotBuffer from the chosen plan, or from defaults for the first free "p" slot,
 * and then moves to the time-setting screen. The static pendingProgramNo, helpOpened and
 * restoreDialog let onResume reopen the same dialog once after the help screen returns.
 */
package com.renrilin.advantage.aircon;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.BaseAirFragment;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.Program;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.util.Calendar;

public class ProgramsFragment extends BaseAirFragment {

    // member or class variables -----------------------------------------------

    private static final String TAG = "ProgramsFragment";


    private final SparseArray<TextView> nameViews = new SparseArray<>();
    private final SparseArray<LinearLayout> rowLayouts = new SparseArray<>();
    private final SparseArray<EditText> editViews = new SparseArray<>();

    private Dialog dialog = null;
    private int editingIndex = 0;
    private ProgramAdapter adapter;

    private String currentSnapshotId;

    private static boolean helpOpened;
    public static boolean restoreDialog;

    private static int pendingProgramNo = -1;

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showDialog(final int programNo) {

        // Kept in a static field so the plan number survives leaving for the help screen; onResume
        // reads it and then clears it back to -1.
        pendingProgramNo = programNo;

        // Closing any earlier dialog first means at most one dialog is held in the field at a
        // time.
        dismissDialog();
        helpOpened = false;

        Log.d(TAG, "DBG DB showDialog programNo:" + programNo);
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_snapshot_edit);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView title = dialog.findViewById(R.id.dialog_title);
        // Holds the MasterStore class lock while reading the store, the same lock the Add button
        // takes before building the buffer.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            // A null result means the tapped card is an empty slot, so the add-new layout is set
            // up instead.
            Program snapshot = masterStore.getSnapshot(programNo);
            if (snapshot != null) {
                currentSnapshotId = snapshot.snapshotId;
                applySnapshot(masterStore, currentSnapshotId);
            } else {
                // its a new snapshot
                currentSnapshotId = null;

                title.setText(getString(R.string.EditNewSnapshotTitleString));

                Button btnAdd = dialog.findViewById(R.id.btnAdd);
                btnAdd.setVisibility(View.VISIBLE);
                btnAdd.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        synchronized (MasterStore.class) {
                            MasterStore masterStore = MasterStore.getInstance();
                            // currentSnapshotId is null in this branch, so applySnapshot picks the
                            // first free slot when the button is pressed, not when the dialog
                            // opened.
                            applySnapshot(masterStore, currentSnapshotId);
                        }
                    }
                });

                dialog.findViewById(R.id.btnDelete).setVisibility(View.GONE);

                dialog.findViewById(R.id.btnEditProgram).setVisibility(View.GONE);

                Button btnHelp = dialog.findViewById(R.id.btnHelp);
                btnHelp.setVisibility(View.VISIBLE);
                btnHelp.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Marks that help was opened from this dialog, which is one of the three
                        // conditions onResume checks before reopening it.
                        helpOpened = true;
                        Messages.showMainMessage(getActivity(), "FragmentAirconHelp", 0);
                    }
                });
                TextView description = dialog.findViewById(R.id.renameDescription);
                description.setText(R.string.newPlanInstruction);
            }
        }

        View btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelEdit();
            }
        });

        // Touching outside the dialog does not close it, so Cancel is the path that also hides the
        // row editor.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void cancelEdit() {
        dismissDialog();
        hideEditor();
    }

    // override methods --------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_programs, container, false);

        // set up the recycler grid
        RecyclerView recyclerView = view.findViewById(R.id.my_program_recycler_view);
        recyclerView.setHasFixedSize(true);
        // use a grid layout manager
        // portrait or landscape
        if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape gives two columns; any other orientation falls through to a single
            // scrolling column.
            recyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), 2));   // show two columns of programs
        } else {
            // default is portrait
            recyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), 1));   // show all programs in one scrolling column
        }

        ProgramSnapshotViewHolder.OnSnapshotSelectedListener listener = new ProgramSnapshotViewHolder.OnSnapshotSelectedListener() {
            @Override
            public void onSnapshotSelected(int index) {
                // The index passed by the view holder is used as the plan number for the store
                // lookup in showDialog.
                showDialog(index);
            }
        };
        adapter = new ProgramAdapter(
                getResources().getColor(R.color.white),
                getResources().getColor(R.color.darkgrey),
                getResources().getColor(R.color.lightgrey),
                listener);

        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passes the lifecycle on to the adapter, which is created in onCreateView.
        adapter.onFragmentResume();

        // The dialog is reopened only when restoreDialog has been set elsewhere, help was opened
        // from the dialog, and a plan number is still pending.
        if (restoreDialog && helpOpened && pendingProgramNo != -1) {
            showDialog(pendingProgramNo);
        }

        // All three flags are reset whether or not the dialog was reopened, so a later resume will
        // not restore it again.
        pendingProgramNo = -1;
        helpOpened = false;
        restoreDialog = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.onFragmentPause();
        // The dialog is closed here so it does not stay open while the fragment is paused;
        // pendingProgramNo stays set so onResume can rebuild it.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // Swaps a row that is being edited back to its name view and row layout; index 0 means no
        // row is being edited.
        if (editingIndex != 0) {
            editViews.get(editingIndex).setVisibility(View.GONE);
            nameViews.get(editingIndex).setVisibility(View.VISIBLE);
            rowLayouts.get(editingIndex).setVisibility(View.VISIBLE);
            editingIndex = 0;
        }
    }


    /**
     * Copies either the named plan or fresh defaults into the shared snapshotBuffer and then moves
     * to the time-setting screen; it returns early if every slot is taken.
     */
    private void applySnapshot(MasterStore masterStore, String localSnapshotId) {
        int newSnapNum = 0;
        boolean isNewSnapshot = false;
        Program sourceSnapshot = null;
        // A given id whose plan is missing from the store falls back to add mode instead of
        // failing.
        if (localSnapshotId != null) {
            sourceSnapshot = masterStore.masterData.snapshots.get(localSnapshotId);
            if (sourceSnapshot == null) {
                // failed edge case where the snapshotId exists but no snapshot to go with it is found, attempt to continue as add snapshot mode
                localSnapshotId = null;
            }
        }
        if (localSnapshotId == null) {
            // we are adding a new snapshot.
            newSnapNum = 1;
            isNewSnapshot = false;
            // Scans slot ids p1 up to MAX_NO_SNAPSHOTS for the first one with no plan; for
            // example, if p1 and p2 exist, p3 is chosen and newSnapNum stays 3.
            while (newSnapNum <= Program.MAX_NO_SNAPSHOTS) {
                sourceSnapshot = masterStore.masterData.snapshots.get("p" + newSnapNum);
                if (sourceSnapshot == null) {
                    isNewSnapshot = true;
                }

                if (isNewSnapshot) {
                    localSnapshotId = "p" + newSnapNum;
                    break;
                }

                newSnapNum++;
            }

            // Every slot was taken, so newSnapNum is reset to 0; together with the still-null id
            // this triggers the early return below.
            if (newSnapNum > Program.MAX_NO_SNAPSHOTS) {
                newSnapNum = 0;
            }
        }

        // Reached only in add mode with no free slot; an existing plan keeps its id here, so
        // newSnapNum being 0 does not stop it.
        if (localSnapshotId == null && newSnapNum == 0) {
            return; // unable to continue
        }

        masterStore.snapshotBuffer.snapshotId = localSnapshotId;
        if (isNewSnapshot || sourceSnapshot.name == null) {
            masterStore.snapshotBuffer.enabled = true;
            // A new plan is enabled and named after its slot number, for example "Plan 3" for p3.
            masterStore.snapshotBuffer.name = "Plan " + newSnapNum;
        } else {
            masterStore.snapshotBuffer.name = sourceSnapshot.name;
        }

        if (isNewSnapshot) {
            // if new snapshot we copy none of the config items
            masterStore.snapshotBuffer.startTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);
            // The stop time is two hours after now, wrapped past midnight; at 23:15 it is
            // (25*60+15) % 1440 = 75, which is 01:15.
            masterStore.snapshotBuffer.stopTime = ((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) * 60 + Calendar.getInstance().get(Calendar.MINUTE)) % (24 * 60);
            // No weekdays are selected for a new plan.
            masterStore.snapshotBuffer.activeDays = 0;
            masterStore.snapshotBuffer.initialiseAirconsCollection(masterStore.masterData.aircons);
            // The summary builder depends on the app package: a name containing "zone10" uses the
            // Zone10 variant, passing whether the current aircon is a Zone10 unit without unit
            // type 26.
            if (ActivityMain.packageName.get().contains("zone10")) {
                masterStore.snapshotBuffer.summary = masterStore.snapshotBuffer.generateSummaryForZone10e
                        (AirconHelper.isZone10WithoutUnitType26(masterStore.getCurrentAircon()));
            } else {
                masterStore.snapshotBuffer.summary = masterStore.snapshotBuffer.generateSummary();
            }
        } else {
            // if existing snapshot we copy its key items
            masterStore.snapshotBuffer.startTime = sourceSnapshot.startTime;
            masterStore.snapshotBuffer.stopTime = sourceSnapshot.stopTime;
            masterStore.snapshotBuffer.activeDays = sourceSnapshot.activeDays;

            masterStore.snapshotBuffer.summary = sourceSnapshot.summary;
            masterStore.snapshotBuffer.enabled = sourceSnapshot.enabled;
            // the plan's aircon settings stay as stored, not those of a plan added before
            masterStore.snapshotBuffer.aircons.clear();
        }

        // Navigation happens only after the buffer is complete, because the next screen works from
        // snapshotBuffer.
        Messages.showMainMessage(getActivity(), "FragmentProgramSetTime", 0);
    }

    // private methods ---------------------------------------------------------

    /**
     * This method will close the row editing for the current row instantly without animation
     */
    private void hideEditor() {
        // Does nothing unless a row is being edited and its edit box is showing; it hides the
        // keyboard before hiding the box.
        if (editingIndex != 0 && editViews.get(editingIndex).getVisibility() == View.VISIBLE) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editViews.get(editingIndex).getWindowToken(), 0);
            editViews.get(editingIndex).setVisibility(View.GONE);
            MasterStore masterStore = MasterStore.getInstance();
            // The row shows the name from snapshotBuffer, not the text typed into the edit box.
            nameViews.get(editingIndex).setText(masterStore.snapshotBuffer.name);
            nameViews.get(editingIndex).setVisibility(View.VISIBLE);
            editingIndex = 0;
        }
    }
}
