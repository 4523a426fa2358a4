package com.renrilin.advantage.aircon;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.renrilin.advantage.BaseAirFragment;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

/**
 * Edit screen for the plan held in MasterStore's snapshotBuffer: name, start and stop times, days
 * and enabled flag, plus run now and delete. Every read and write of the buffer locks on
 * MasterStore.class.
 */
public class ProgramTimesFragment extends BaseAirFragment implements View.OnClickListener {

    private static final int[] dayButtonIds = new int[] { R.id.btnMonday, R.id.btnTuesday, R.id.btnWednesday, R.id.btnThursday, R.id.btnFriday, R.id.btnSaturday, R.id.btnSunday };

    private ToggleButton[] dayToggles;
    private ToggleButton enableButton;
    private ToggleButton disableButton;

    private Button runNowButton;
    private TimePicker startTimePicker;
    private TimePicker stopTimePicker;
    private EditText nameEditText;

    private LinearLayout summaryLayout;
    private LinearLayout timerPickerLayout;
    private LinearLayout timerPickerFinishLayout;
    private LinearLayout daysLayout;
    @SuppressWarnings("FieldCanBeLocal")

    private static final String TAG = "ProgramTimesFragment";

    /**
     * Static, so a snackbar shown by one instance can be dismissed by the clear task or by r() of
     * any instance. It is set back to null once OK is pressed or the screen is left.
     */
    private static Snackbar snackbar;
    private Dialog dialog;
    /**
     * Static nested class, so the task posted on the static handler holds no reference to the
     * fragment.
     */
    private static final Handler handler = new Handler();
    private final SnapshotRunnable clearSnackbarTask = new SnapshotRunnable();

    private TextView summaryText;

    /**
     * Implementation of a Runnable class to dismiss the run now message
     * e.g. Running plan
     * after a period of time
     */
    private static class SnapshotRunnable implements Runnable {
        @Override
        public void run() {
            // By now snackbar may already be null after OK or r(), in which case a late run does
            // nothing.
            if (snackbar != null) {
                snackbar.dismiss();
            }
        }
    }

    private final TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            // times are read from the pickers when the plan is saved
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_program_times, container, false);

        startTimePicker = rootView.findViewById(R.id.tpStart);
        stopTimePicker = rootView.findViewById(R.id.tpStop);
        nameEditText = rootView.findViewById(R.id.ProgramNameEditView);

        nameEditText.setOnClickListener(this);
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the event unconsumed, so the editor still does its
                // default Done handling after the name is saved.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveNameFromField();
                }
                return false;
            }
        });

        // called to hide the keyboard when any other part of the screen is touched
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // hide the keyboard when any other part of the screen is pressed
                if (nameEditText.getVisibility() == View.VISIBLE) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                }
                // The touch is not consumed, so the root view's normal handling still runs.
                return false;
            }
        });

        // the summary, timer picker and days layouts fade out when the plan is disabled and vice versa
        summaryLayout = rootView.findViewById(R.id.layout_plan_summary);
        timerPickerLayout = rootView.findViewById(R.id.layout_plan_timer_picker);
        timerPickerFinishLayout = rootView.findViewById(R.id.layout_plan_timer_picker_finish);
        daysLayout = rootView.findViewById(R.id.layout_plan_days);

        // each day has a toggle button tagged with its day number, Monday being 1
        dayToggles = new ToggleButton[dayButtonIds.length];
        for(int i = 0; i < dayButtonIds.length; i++) {
            dayToggles[i] = (ToggleButton)rootView.findViewById(dayButtonIds[i]);
            // Same tag scheme as the plan days screen: Monday is 1, Sunday 7, and the day's bit is
            // tag % 7.
            dayToggles[i].setTag(i+1);
            dayToggles[i].setOnClickListener(this);
        }

        summaryText = rootView.findViewById(R.id.plan_summary_text);

        // back, run now, delete and continue buttons
        rootView.findViewById(R.id.btnBack).setOnClickListener(this);
        runNowButton = rootView.findViewById(R.id.btnRunNow);
        runNowButton.setOnClickListener(this);
        rootView.findViewById(R.id.btnDelete).setOnClickListener(this);
        rootView.findViewById(R.id.btnContinue).setOnClickListener(this);

        Messages.setupMinutePicker(startTimePicker);
        Messages.setupMinutePicker(stopTimePicker);
        startTimePicker.setOnTimeChangedListener(timeChangedListener);
        stopTimePicker.setOnTimeChangedListener(timeChangedListener);

        enableButton = rootView.findViewById(R.id.btnEnable);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronized (MasterStore.class) {
                    MasterStore store = MasterStore.getInstance();
                    store.snapshotBuffer.enabled = true;
                }
                // Clicking a ToggleButton flips it. Forcing it checked keeps Enable on when it is
                // tapped while already on, and keeps the two buttons opposite.
                enableButton.setChecked(true);
                disableButton.setChecked(! enableButton.isChecked());
                applyEnabledState(enableButton.isChecked());
            }
        }
        );

        disableButton = rootView.findViewById(R.id.btnDisable);
        disableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronized (MasterStore.class) {
                    MasterStore store = MasterStore.getInstance();
                    store.snapshotBuffer.enabled = false;
                }
                // Forced checked for the same reason as Enable, so Disable cannot be toggled off
                // by a second tap.
                disableButton.setChecked(true);
                enableButton.setChecked(! disableButton.isChecked());
                applyEnabledState(enableButton.isChecked());
            }
        }
        );

        // Stops the layout resizing when the keyboard opens. r() switches back to ADJUST_RESIZE.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return rootView;
    }

    /**
     * Stores the start time and stop time from the pickers in the plan buffer.
     * On aircons with the fixed 2hr timer the stop time is calculated from the start time.
     */
    private void saveStartStopTimes() {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            // set the start time from the time picker
            store.snapshotBuffer.startTime = (startTimePicker.getCurrentHour() * 60) + (startTimePicker.getCurrentMinute() % 4) * 15;
            if (AirconHelper.isZone10WithUnitType26(store.getCurrentAircon())) {
                // if the aircon type supports the short version with only 2hr fixed stop time
                store.snapshotBuffer.stopTime = (store.snapshotBuffer.startTime + 2 * 60) % (24 * 60);
            }
            else {
                // else use values from display
                store.snapshotBuffer.stopTime = (stopTimePicker.getCurrentHour() * 60) + ((stopTimePicker.getCurrentMinute() % 4) * 15);
            }
        }
    }

    /**
     * When the plan is enabled, set alpha to full and unlock the controls.
     * When the plan is disabled, dim the layouts and disable the controls
     *
     * @param enabled - true to unlock the controls
     */
    private void applyEnabledState(boolean enabled) {

        if (enabled) {
            summaryLayout.setAlpha(1.0f);
            timerPickerLayout.setAlpha(1.0f);
            daysLayout.setAlpha(1.0f);
        }
        else {
            summaryLayout.setAlpha(0.3f);
            timerPickerLayout.setAlpha(0.3f);
            daysLayout.setAlpha(0.3f);
        }

        // Dimming alone would leave the controls usable, so every level is also disabled.
        setChildrenEnabled(enabled, summaryLayout);
        setChildrenEnabled(enabled, timerPickerLayout);
        setChildrenEnabled(enabled, daysLayout);
    }

    /**
     * Enable or disable the layout and all of its children
     *
     * @param enabled - true to enable
     * @param viewGroup - layout whose children are enabled or disabled
     */
    private void setChildrenEnabled(boolean enabled, ViewGroup viewGroup) {
        viewGroup.setEnabled(enabled);
        // Recurses into nested groups so every descendant is both disabled and non-clickable, not
        // just the direct children.
        for (int i = 0; i < viewGroup.getChildCount(); i++){
            View child = viewGroup.getChildAt(i);
            child.setEnabled(enabled);
            child.setClickable(enabled);
            if (child instanceof ViewGroup) {
                setChildrenEnabled(enabled, (ViewGroup) child);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // all the pickers are first changed to a different value to ensure the next
        // statements have an effect
        if (startTimePicker.getCurrentHour() == 00) {
            startTimePicker.setCurrentHour(01);
        }
        else {
            startTimePicker.setCurrentHour(00);
        }
        if (startTimePicker.getCurrentMinute() == 00) {
            startTimePicker.setCurrentMinute(01);
        }
        else {
            startTimePicker.setCurrentMinute(00);
        }
        if (stopTimePicker.getCurrentHour() == 00) {
            stopTimePicker.setCurrentHour(01);
        }
        else {
            stopTimePicker.setCurrentHour(00);
        }
        if (stopTimePicker.getCurrentMinute() == 00) {
            stopTimePicker.setCurrentMinute(01);
        }
        else {
            stopTimePicker.setCurrentMinute(00);
        }
        synchronized (MasterStore.class) {

            MasterStore store = MasterStore.getInstance();

            // A null time leaves that picker on the placeholder value set above.
            if (store.snapshotBuffer.startTime != null) {
                startTimePicker.setCurrentHour(store.snapshotBuffer.startTime / 60);
                // A stored 465 sets hour 7 and quarter index (465 % 60) / 15 = 3.
                startTimePicker.setCurrentMinute((store.snapshotBuffer.startTime % 60) / 15);
            }

            if (store.snapshotBuffer.stopTime != null) {
                stopTimePicker.setCurrentHour(store.snapshotBuffer.stopTime / 60);
                stopTimePicker.setCurrentMinute((store.snapshotBuffer.stopTime % 60) / 15);
            }

            for (int i = 0; i < 7; i++) {
                // A null activeDays shows every day as off. Index i maps to bit (i + 1) % 7, so
                // Sunday reads bit 0.
                if (store.snapshotBuffer.activeDays != null && (store.snapshotBuffer.activeDays & 1 << ((i + 1) % 7)) != 0) {
                    dayToggles[i].setChecked(true);
                }
                else {
                    dayToggles[i].setChecked(false);
                }
            }

            // A null enabled flag is shown as disabled.
            if (store.snapshotBuffer.enabled != null && store.snapshotBuffer.enabled) {
                enableButton.setChecked(true);
                disableButton.setChecked(false);
            }
            else {
                enableButton.setChecked(false);
                disableButton.setChecked(true);
            }

            // Runs after both toggles are set, so the dimming follows the stored flag.
            applyEnabledState(enableButton.isChecked());

            if (store.snapshotBuffer.name != null) {
                nameEditText.setText(store.snapshotBuffer.name);
            }
            nameEditText.requestFocus();
            nameEditText.setSelectAllOnFocus(true);
            if (store.snapshotBuffer.summary != null) {
                // Strips one trailing blank line. This rewrites the buffer's summary itself, not
                // only the displayed text.
                if (store.snapshotBuffer.summary.endsWith("\n\n")) {
                    store.snapshotBuffer.summary = store.snapshotBuffer.summary.substring(0,
                            store.snapshotBuffer.summary.length() - 2);
                }
                int nlCount = 0;
                for (int i=0; i<store.snapshotBuffer.summary.length(); i++) {
                    if (store.snapshotBuffer.summary.charAt(i) == '\n') {
                        nlCount++;
                    }
                }
                // A summary containing "- on, mode -" uses the normal size, and is bold only with
                // at most 2 newlines (three lines or fewer). Any other summary uses the large size
                // in bold.
                if (store.snapshotBuffer.summary.contains("- on, mode -")) {
                    summaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.aircon_plan_summary_text_size));
                    summaryText.setTypeface(null, Typeface.NORMAL);
                    if (nlCount <= 2) {
                        summaryText.setTypeface(null, Typeface.BOLD);
                    }
                } else {
                    summaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.aircon_plan_summary_text_size_large));
                    summaryText.setTypeface(null, Typeface.BOLD);
                }
                summaryText.setText(store.snapshotBuffer.summary);
            }

            // run now button is not visible if the plan isn't in the stored snapshots
            if (store.masterData.snapshots.get(store.snapshotBuffer.snapshotId) == null) {
                runNowButton.setVisibility(View.INVISIBLE);
            }

            // make the finish time picker invisible for aircons with the 2hr timer
            if (AirconHelper.isZone10WithUnitType26(store.getCurrentAircon())) {
                timerPickerFinishLayout.setVisibility(View.INVISIBLE);
            }
            else {
                timerPickerFinishLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Delete the snapshot/ plan
     *
     * @param snapshotId - id of the snapshot/ plan to be deleted
     */
    private void deleteSnapshot(String snapshotId) {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            AirconHelper.deleteSnapshot(getActivity(), snapshotId);
            // The plan is removed both through AirconHelper and from the local store.
            store.deleteSnapshot(snapshotId, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // store the picker times in the plan buffer when the screen is left
        saveStartStopTimes();
        // An open clash or delete dialog is closed so it does not outlive the screen.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        // Restores the input mode that onCreateView changed to ADJUST_NOTHING.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void onClick (final View v) {
        switch (v.getId()) {
            case R.id.ProgramNameEditView:
                // Dropping and retaking focus fires select-all-on-focus again, so a tap on the
                // field selects the whole name.
                nameEditText.clearFocus();
                nameEditText.requestFocus();
                break;
            case R.id.btnBack:
                synchronized (MasterStore.class) {
                    // used to set the name as unset if the name has been edited but not saved
                    // e.g. if someone have add a plan and they press back to leave rather than continue
                    MasterStore store = MasterStore.getInstance();
                    store.snapshotBuffer.name = "UNSET";
                }
                Messages.showMainMessage(getActivity(), "FragmentPrograms" , 0);
                break;
            case R.id.btnContinue:
                // if the start time is the same as the end time don't let them continue
                if (startTimePicker.getCurrentHour().equals(stopTimePicker.getCurrentHour()) &&
                        startTimePicker.getCurrentMinute().equals(stopTimePicker.getCurrentMinute()))  {
                    // bring up warning to let the user know that the start and end times are the
                    // same
                    dialog = new Dialog(v.getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.program_clash_dialog_layout);

                    TextView sub = dialog.findViewById(R.id.renameDescription);
                    sub.setText(R.string.timesMatchString);

                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    Button ok = dialog.findViewById(R.id.buttonOK);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View okView) {
                            // Clearing the field lets r() and dismissDialog() see that no dialog
                            // is open.
                            dialog.dismiss();
                            dialog = null;
                        }
                    });
                    dialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL;
                    // show the dialog unfocusable, copy the activity's system UI visibility,
                    // then make it focusable again
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE ,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.show();
                    // The dialog is shown while still unfocusable so that gaining focus does not
                    // reset the system bars. The activity's flags are copied onto it first, and
                    // only then is it made focusable.
                    dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().
                            getDecorView().getSystemUiVisibility());
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.setCanceledOnTouchOutside(false);

                } else {
                    // continue to save the program and return to the main programs screen
                    saveStartStopTimes();
                    saveNameFromField();

                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        // With runNow false, saving stores the plan without starting it.
                        store.snapshotBuffer.runNow = false;
                        AirconHelper.updateSnapshot(getActivity(), store.snapshotBuffer);
                    }

                    Messages.showMainMessage(getActivity(), "FragmentPrograms", 0);
                }
                break;
            case R.id.btnDelete:
                // delete the plan
                showDeleteDialog();
                break;
            case R.id.btnMonday:
            case R.id.btnTuesday:
            case R.id.btnWednesday:
            case R.id.btnThursday:
            case R.id.btnFriday:
            case R.id.btnSaturday:
            case R.id.btnSunday: {
                Integer dayIndex = (Integer) v.getTag();
                // Only tags 1..7 are acted on, which keeps dayToggles[dayIndex - 1] in range.
                // Sunday (7) maps to bit 0.
                if (dayIndex != null && dayIndex > 0 && dayIndex < 8) {
                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        // The toggle is set from the stored bit rather than left as the click
                        // flipped it, so the screen and the buffer agree.
                        int days = store.snapshotBuffer.activeDays != null ? store.snapshotBuffer.activeDays : 0;
                        if ((days & 1 << (dayIndex % 7)) != 0) {
                            // bit is set
                            dayToggles[dayIndex - 1].setChecked(false);
                            store.snapshotBuffer.activeDays = days & ~(1 << (dayIndex % 7));
                        } else {
                            // bit is not set
                            dayToggles[dayIndex - 1].setChecked(true);
                            store.snapshotBuffer.activeDays = days | 1 << (dayIndex % 7);
                        }
                    }
                }
                break;
            }
            case R.id.btnRunNow:
                // run the plan immediately

                // create snackbar with an OK button that forgets the snackbar
                snackbar = Snackbar.make(v, "Running plan", Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View onClickView) {
                                // Dropping the reference makes the pending clear task a no-op.
                                snackbar = null;
                            }
                        });

                //save snapshot and set run now to true
                saveStartStopTimes();
                saveNameFromField();
                synchronized (MasterStore.class) {
                    MasterStore store = MasterStore.getInstance();
                    // Same save as Continue but with runNow true, so the plan is started as it is
                    // stored.
                    store.snapshotBuffer.runNow = true;
                    AirconHelper.updateSnapshot(getActivity(), store.snapshotBuffer);
                }

                //display message
                snackbar.show();
                // ensure we only have 1 clear snackbar task
                handler.removeCallbacksAndMessages(null);
                // The message clears after 10 * 1000 ms, which is 10 s, unless OK is pressed
                // first.
                handler.postDelayed(clearSnackbarTask, 10 * 1000);
                break;
        }
    }

    /**
     * Show a dialog which allows the user to confirm the deletion of the plan
     */
    private void showDeleteDialog() {

        // The single dialog field can reference only one dialog, so any earlier dialog is closed
        // first.
        dismissDeleteDialog();

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_snapshot_edit);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView position = dialog.findViewById(R.id.dialog_title);
        position.setText("delete plan");

        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();

            // The delete button is shown and wired only when a buffer exists. Cancel works either
            // way.
            if (store.snapshotBuffer != null) {
                Button delete = dialog.findViewById(R.id.btnDelete);
                delete.setVisibility(View.VISIBLE);

                Button programButton = dialog.findViewById(R.id.btnEditProgram);
                programButton.setVisibility(View.GONE);

                // ask the user to confirm
                TextView sub = dialog.findViewById(R.id.renameDescription);
                sub.setText("are you sure?");

                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDeleteDialog();
                        synchronized (MasterStore.class) {
                            MasterStore store = MasterStore.getInstance();
                            // Deletes the plan whose id is in the buffer at the moment of the tap,
                            // then returns to the programs list.
                            deleteSnapshot(store.snapshotBuffer.snapshotId);
                            Messages.showMainMessage(getActivity(), "FragmentPrograms", 0);
                        }
                    }
                });
            }
        }

        View btnClose = dialog.findViewById(R.id.btnCancel);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissDeleteDialog();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Dismiss the delete dialog
     */
    private void dismissDeleteDialog() {
        dismissDialog();
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Save the name of the plan from the main text field.
     * A blank name is not saved.
     */
    private void saveNameFromField() {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();

            if (nameEditText.getText() != null) {
                String str = nameEditText.getText().toString();

                // Empty or whitespace-only text leaves the stored name unchanged.
                if (str.trim().length() != 0 && ! str.equals("")) {
                    store.snapshotBuffer.name = str;
                }
            }

            // The field is rewritten with the stored name, so rejected text is replaced and the
            // cursor moves to the end.
            nameEditText.setText(store.snapshotBuffer.name);
            nameEditText.setSelection(nameEditText.getText().length());
        }
    }
}
