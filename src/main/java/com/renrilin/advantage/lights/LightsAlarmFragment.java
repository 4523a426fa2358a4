/*
 * Lets the user edit one lights alarm (the "MyTime" program): start time, active days, on/off
 * state, name and the lights it controls, then save it, run it at once or delete it. All alarm
 * data lives in MasterStore's light store under editAlarmData and is read or written only inside
 * synchronized (MasterStore.class) blocks. onResume copies editAlarmData into the widgets, and
 * onPause writes the picker time back. Continue, Run Now and the delete dialog read the widgets
 * into editAlarmData, send it through saveAlarm and then change the stored alarm list. The static
 * handler and static snackbar are shared by every instance of this fragment.
 */
package com.renrilin.advantage.lights;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.BaseAirFragment;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.data.Alarm;
import com.renrilin.advantage.data.AlarmList;
import com.renrilin.advantage.data.DataStores;
import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.data.LightStore;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.util.ArrayList;
import java.util.HashMap;

/** Fragment for editing lights alarm (called mytime)
 */
public class LightsAlarmFragment extends BaseAirFragment implements View.OnClickListener, LightStore.AlarmNameListener {

    private static final String logTag = "LightsAlarmFragment";
    /**
     * Static, so the static SnackbarDismisser can reach it; it is set by Run Now and cleared by
     * the OK action or by onPause.
     */
    private static Snackbar snackbar;
    /**
     * Toggle i gets tag i + 1, so Monday is 1 and Sunday is 7; onClick uses that tag to find both
     * the toggle and the day bit.
     */
    private static final int[] dayButtonIds = new int[] {R.id.btnMonday, R.id.btnTuesday,
            R.id.btnWednesday, R.id.btnThursday, R.id.btnFriday, R.id.btnSaturday, R.id.btnSunday};
    /**
     * Shared by all instances; removeCallbacksAndMessages(null) on it cancels both a pending
     * lights init and a pending snackbar dismissal.
     */
    private static final android.os.Handler handler = new android.os.Handler();

    private ToggleButton helpToggle;
    private WebView helpWebView;

    private TextView programNameText;
    private TimePicker startTimePicker;
    private LinearLayout timerLayout;
    private ToggleButton enableToggle;
    private ToggleButton disableToggle;
    private LinearLayout daysLayout;
    /**
     * Filled in the order of dayButtonIds, so index 0 is Monday and index 6 is Sunday.
     */
    private ToggleButton[] dayToggles;
    private AlarmEditLightsAdapter lightsAdapter;
    private LinearLayout summaryLayout;
    private TextView planSummaryText;

    private View deleteButtonLayout;
    private Dialog dialog;
    private final SnackbarDismisser snackbarDismissTask = new SnackbarDismisser();
    private final LightsInitTask lightsInitTask = new LightsInitTask();

    private final TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker tp, int i, int j) {
        }
    };

    /**
     * After onCreateView this is the same list object as the store's lightsAndGroupsForAlarm, so
     * the adapter, LightsInitTask and prepareAlarmLights all work on one list.
     */
    private ArrayList<Light> lightsAndGroups = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout;
        // Chooses between two layouts; on the second kind of device the summary and delete areas
        // are also hidden further down.
        if (HardwareDetector.isAaServiceDevice(getContext())) {
            layout = inflater.inflate(R.layout.fragment_alarm_times, container, false);
        } else {
            layout = inflater.inflate(R.layout.fragment_alarm_times_phone, container, false);
        }
        LightsInSceneEditRecyclerView recyclerView = layout.findViewById(R.id.recycler_view_in_scence_edit_lights_group);
        recyclerView.setHasFixedSize(true);
        final GridLayoutManager _layoutManager;
        // The column count comes from an integer resource that differs between landscape and
        // portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            _layoutManager = new GridLayoutManager(container.getContext(), getResources().getInteger(
                    R.integer.number_lights_horizontal_edit_scene));
        } else {
            _layoutManager = new GridLayoutManager(container.getContext(), getResources().getInteger(
                    R.integer.number_lights_portrait));
        }
        recyclerView.setLayoutManager(_layoutManager);
        synchronized (MasterStore.class) {
            // The store's list is taken by reference and emptied here; LightsInitTask fills it
            // again about 10 ms later, after the adapter is attached.
            lightsAndGroups = MasterStore.getInstance().lightStores.lightStore.lightsAndGroupsForAlarm;
            lightsAndGroups.clear();
        }
        lightsAdapter = new AlarmEditLightsAdapter(_layoutManager, lightsAndGroups);

        // This also cancels any pending snackbar dismissal posted by an earlier instance.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(lightsInitTask, 10);

        recyclerView.setAdapter(lightsAdapter);


        deleteButtonLayout = layout.findViewById(R.id.delete_button_layout);
        if (!HardwareDetector.isAaServiceDevice(getActivity())) {
            layout.findViewById(R.id.layout_plan_summary).setVisibility(View.GONE);
            deleteButtonLayout.setVisibility(View.GONE);
        }
        startTimePicker = layout.findViewById(R.id.tpStart);
        programNameText = layout.findViewById(R.id.ProgramNameTxt);

        // Any touch on the background hides the soft keyboard while the name field is visible;
        // returning false leaves the touch to other handlers.
        layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                if (programNameText.getVisibility() == View.VISIBLE) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(programNameText.getWindowToken(), 0);
                }
                return false;
            }
        });

        helpToggle = layout.findViewById(R.id.Help);
        helpToggle.setOnClickListener(this);

        helpWebView = layout.findViewById(R.id.help_webview);
        summaryLayout = layout.findViewById(R.id.layout_plan_summary);
        timerLayout = layout.findViewById(R.id.layout_plan_timer_picker);
        daysLayout = layout.findViewById(R.id.layout_plan_days);

        dayToggles = new ToggleButton[dayButtonIds.length];
        for (int i = 0; i < dayButtonIds.length; i++) {
            dayToggles[i] = layout.findViewById(dayButtonIds[i]);
            // Tags run 1 to 7 and are checked against that range in onClick before indexing
            // dayToggles.
            dayToggles[i].setTag(i + 1);
            dayToggles[i].setOnClickListener(this);
        }
        planSummaryText = layout.findViewById(R.id.plan_summary_text);

        layout.findViewById(R.id.btnBack).setOnClickListener(this);
        layout.findViewById(R.id.btnRunNow).setOnClickListener(this);
        layout.findViewById(R.id.btnDelete).setOnClickListener(this);
        layout.findViewById(R.id.btnContinue).setOnClickListener(this);

        Messages.setupMinutePicker(startTimePicker);
        startTimePicker.setOnTimeChangedListener(timeChangedListener);

        enableToggle = layout.findViewById(R.id.btnEnable);
        enableToggle.setChecked(true);
        // Enable and disable behave as a pair of radio buttons: pressing one checks it, unchecks
        // the other and fades and locks, or restores, the time and day controls.
        enableToggle.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               synchronized (MasterStore.class) {
                   // This writes snapshotBuffer.enabled, not editAlarmData; the alarm's
                   // timerEnabled is taken from enableToggle when Continue or Run Now is pressed.
                   MasterStore.getInstance().snapshotBuffer.enabled = true;
               }
               enableToggle.setChecked(true);
               disableToggle.setChecked(!enableToggle.isChecked());
               applyEnabledState(enableToggle.isChecked());
           }
       });
        disableToggle = layout.findViewById(R.id.btnDisable);
        disableToggle.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               synchronized (MasterStore.class) {
                   MasterStore.getInstance().snapshotBuffer.enabled = false;
               }
               disableToggle.setChecked(true);
               enableToggle.setChecked(!disableToggle.isChecked());

               applyEnabledState(enableToggle.isChecked());
           }
       });

        // Sets the whole activity window so the keyboard neither resizes nor pans the content; the
        // setting stays after this fragment is gone.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return layout;
    }

    /**
     * Store start time value; the minute picker holds the index of a 15 minute step.
     */
    private void saveStartTime() {
        // Example: hour 7 with minute index 2 gives 7 * 60 + 2 * 15 = 450 minutes after midnight;
        // % 4 keeps the index within 0 to 3.
        synchronized (MasterStore.class) {
            MasterStore.getInstance().lightStores.lightStore.editAlarmData.startTime =
                    startTimePicker.getCurrentHour() * 60 +
                            (startTimePicker.getCurrentMinute() % 4) * 15;
        }
    }


    /**
     * A disabled state draws both areas at 30 % opacity and turns off every view inside them, so
     * days and time cannot be changed.
     */
    private void applyEnabledState(boolean enabled) {
        if (enabled) {
            timerLayout.setAlpha(1);
            daysLayout.setAlpha(1);
        } else {
            timerLayout.setAlpha((float) 0.3);
            daysLayout.setAlpha((float) 0.3);
        }
        setTreeEnabled(enabled, timerLayout);
        setTreeEnabled(enabled, daysLayout);
    }

    /**
     * Recurses through nested groups so every descendant, not only the direct children, is enabled
     * or disabled and made clickable or not.
     */
    private void setTreeEnabled(boolean enabled, ViewGroup viewGroup) {
        viewGroup.setEnabled(enabled);

        for (int i = 0; i <viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            view.setClickable(enabled);
            if (view instanceof ViewGroup) {
                setTreeEnabled(enabled, (ViewGroup) view);
            }
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        lightsAdapter.registerListener();
        registerAlarmNameListener();

        // Each picker field is first moved off its current value (0 becomes 1, anything else
        // becomes 0) before the stored value is set below.
        if (startTimePicker.getCurrentHour() == 0) {
            startTimePicker.setCurrentHour(1);
        } else {
            startTimePicker.setCurrentHour(0);
        }
        if (startTimePicker.getCurrentMinute() == 0) {
            startTimePicker.setCurrentMinute(1);
        } else {
            startTimePicker.setCurrentMinute(0);
        }

        helpWebView.loadUrl("file:///android_asset/light_help_set_mytime.html");
        // The help state is kept in ActivityMain.alarmSetTimePending, so help reopens after a
        // pause if the user left it on.
        helpToggle.setChecked(ActivityMain.alarmSetTimePending.get());
        setHelpVisible(helpToggle.isChecked());

        synchronized (MasterStore.class) {
            final MasterStore store = MasterStore.getInstance();
            final DataStores lightStores = store.lightStores;
            final LightStore lightStore = store.lightStores.lightStore;

            startTimePicker.setCurrentHour(lightStore.editAlarmData.startTime / 60);
            // Inverse of saveStartTime: 450 minutes gives hour 450 / 60 = 7 and minute index 450 %
            // 60 / 15 = 2.
            startTimePicker.setCurrentMinute(lightStore.editAlarmData.startTime % 60 / 15);

            for (int j = 0; j < 7; j++) {
                // Toggle j maps to bit (j + 1) % 7 (the % is applied before the shift), so Monday
                // (j = 0) is bit 1, Saturday is bit 6 and Sunday wraps to bit 0.
                if ((lightStore.editAlarmData.activeDays & (1 << (j + 1) % 7)) != 0) {
                    dayToggles[j].setChecked(true);
                } else {
                    dayToggles[j].setChecked(false);
                }
            }
            // A null timerEnabled is shown as disabled.
            if ((lightStore.editAlarmData.timerEnabled != null) && lightStore.editAlarmData.timerEnabled) {
                enableToggle.setChecked(true);
                disableToggle.setChecked(false);
            } else {
                enableToggle.setChecked(false);
                disableToggle.setChecked(true);
            }
            enableToggle.setEnabled(true);
            disableToggle.setEnabled(true);
            enableToggle.setAlpha((float) 1.0);
            disableToggle.setAlpha((float) 1.0);
            applyEnabledState(enableToggle.isChecked());

            // The shown name always carries the "MyTime " prefix, which stripAlarmPrefix removes
            // again when saving.
            programNameText.setText("MyTime " + lightStore.editAlarmData.name);
        }
    }

    /**
     * The web view client is set before loading, so the help page opens inside this view.
     */
    private void setHelpVisible(boolean visible) {
        if (visible) {
            Log.d(logTag, "file:///android_asset/light_help_set_mytime.html");
            helpWebView.setWebViewClient(new WebViewClient());
            helpWebView.loadUrl("file:///android_asset/light_help_set_mytime.html");
            helpWebView.setVisibility(View.VISIBLE);
        } else {
            helpWebView.setVisibility(View.GONE);
        }
    }

    /** Clear the alarm name, send the alarm and delete it from the AlarmList.
     *
     * @param alarm Alarm to be cleared.
     */
    private void clearAlarm(Alarm alarm, MasterStore store) {
        // The blank name is sent to the controller through saveAlarm before the alarm is removed
        // from the stored list by its id.
        alarm.name = "";
        saveAlarm(alarm);
        store.lightStores.lightAlarms.deleteAlarm(getContext(), alarm.id);
    }


    @Override
    public void onPause() {
        super.onPause();
        lightsAdapter.unregisterListener();
        unregisterAlarmNameListener();
        // Keeps the picker's time in editAlarmData while the fragment is paused, so onResume shows
        // it again.
        saveStartTime();
        if (dialog != null) {
            dialog.dismiss();
        }
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        // Only the toggle is unchecked; alarmSetTimePending keeps its value, and onResume restores
        // the toggle from it.
        helpToggle.setChecked(false);
    }


    /**
     * Posted 10 seconds after Run Now; it dismisses the snackbar but leaves the static field set.
     */
    private static class SnackbarDismisser implements Runnable {
        @Override
        public void run() {
            if (snackbar != null) {
                snackbar.dismiss();
            }
        }
    }

    /**
     * Alarm name has been changed.
     * If not null, show alarm name in edit box.
     * @param newName Name for alarm to be changed to.
     */
    @Override
    public void onAlarmNameUpdated(String newName) {
        // A null name leaves the current text unchanged.
        if (newName != null) {
            programNameText.setText("MyTime " + newName);
        }
    }


    /**
     * Refills the store's list that onCreateView emptied; it runs on the main thread through the
     * static handler.
     */
    private static class LightsInitTask implements Runnable {
        @Override
        public void run() {
            synchronized (MasterStore.class) {
                MasterStore.getInstance().lightStores.lightStore.initLightsAndGroupsForAlarm();
            }
        }
    }

    private void prepareAlarmLights(DataStores lightStores) {
        // A new map replaces any lights from a previous save, so only lights chosen in the current
        // selection are sent.
        lightStores.lightStore.editAlarmData.lights = new HashMap<>();
        for (Light light : lightsAndGroups) {
            // Only entries enabled in the selection whose type equals 2 or 3 are copied; each is a
            // fresh Light keyed by id, so equal ids keep the last one.
            if (light.enableInScene && (light.type.equals(2) || light.type.equals(3))) {
                final Light alarmLight = new Light();
                alarmLight.updateLightDataForAlarm(light);
                lightStores.lightStore.editAlarmData.lights.put(alarmLight.id, alarmLight);
            }
        }
        Log.d(logTag, "DBG AL total lights to be sent:" + lightStores.lightStore.editAlarmData.lights.size());
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.Help:
                // Stores the help state so onResume can restore it.
                ActivityMain.alarmSetTimePending.set(helpToggle.isChecked());
                setHelpVisible(helpToggle.isChecked());
                break;
            case R.id.btnBack:
                Messages.showMainMessage(getActivity(), "FragmentLightsSummary", 0);
                break;
            case R.id.btnContinue:
                // Continue saves the alarm and returns to the lights summary, except when no light
                // qualifies, where it shows an error dialog and stays on this screen.
                if (programNameText.getText() != null) {
                    synchronized (MasterStore.class) {
                        final MasterStore store = MasterStore.getInstance();
                        final DataStores lightStores = store.lightStores;
                        final AlarmList lightAlarms = store.lightStores.lightAlarms;
                        final String _runNowProgramName = programNameText.getText().toString().trim();
                        if (! _runNowProgramName.isEmpty()) {
                            store.lightStores.lightStore.editAlarmData.name = _runNowProgramName;
                        }
                        saveStartTime();
                        // 0x7F sets all seven day bits, so an alarm saved from here is active on
                        // every day whatever the day toggles show.
                        store.lightStores.lightStore.editAlarmData.activeDays = 0x7F;
                        store.lightStores.lightStore.editAlarmData.timerEnabled = enableToggle.isChecked();
                        store.lightStores.lightStore.editAlarmData.runNow = null;
                        // The stored name is the shown text without the "MyTime " prefix, for
                        // example "MyTime Evening" becomes "Evening".
                        store.lightStores.lightStore.editAlarmData.name = stripAlarmPrefix(programNameText.getText().toString());
                        prepareAlarmLights(lightStores);
                        // An empty light map means nothing to control; the return skips sending
                        // and saving the alarm as well as the navigation below.
                        if (lightStores.lightStore.editAlarmData.lights.size() == 0) {
                            dialog = new Dialog(view.getContext());
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.program_clash_dialog_layout);
                            TextView txtMess = dialog.findViewById(R.id.Message);
                            txtMess.setText("MyTime error");
                            TextView txt = dialog.findViewById(R.id.renameDescription);
                            txt.setText(R.string.noLightsControlledInAlarmString);
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            Button button = dialog.findViewById(R.id.buttonOK);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                            });
                            dialog.getWindow().getAttributes().gravity= Gravity.CENTER_HORIZONTAL;
                            // The window is not focusable while it is shown, so showing it does
                            // not take focus; the flag is cleared again right after.
                            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            dialog.show();
                            // ----------- below maintains full screen mode when dialog open
                            dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                            // Clear the not focusable flag from the window
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            // ----------
                            dialog.setCanceledOnTouchOutside(false);
                            return;
                        }
                        // The alarm is sent first; then an existing alarm is updated by id, or a
                        // new one is added with the count from numberOfRealAlarms.
                        saveAlarm(lightStores.lightStore.editAlarmData);
                        if (!lightStores.lightStore.newAlarm) {
                            final Alarm alarm = lightAlarms.getAlarm(lightStores.lightStore.editAlarmData.id);
                            if (alarm != null) {
                                alarm.update(getContext(), store.lightStores.lightStore.editAlarmData, null);
                            } else {
                                // If the id is not in the list, nothing is updated locally, though
                                // the alarm was already sent above.
                                Log.d(logTag, "Trying to edit null alarm");
                            }
                        } else {
                            lightAlarms.addAlarm(getContext(), store.lightStores.lightStore.editAlarmData,
                                    lightAlarms.numberOfRealAlarms());
                        }
                    }
                }
                Messages.showMainMessage(getActivity(), "FragmentLightsSummary", 0);
                break;
            case R.id.btnDelete:
                showDeleteDialog();
                break;
            case R.id.btnRunNow:
                Log.d(logTag, "run now pressed");

                // The snackbar stays until OK, onPause or the 10 second dismiss task; OK only
                // clears the static field.
                snackbar = Snackbar.make(view, "Running alarm", Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackbar = null;
                            }
                        });
                saveStartTime();
                synchronized (MasterStore.class) {
                    final MasterStore store = MasterStore.getInstance();
                    final DataStores lightStores = store.lightStores;
                    store.lightStores.lightStore.editAlarmData.activeDays = 0x7F;
                    store.lightStores.lightStore.editAlarmData.timerEnabled = enableToggle.isChecked();
                    // runNow is true here and null on Continue; Run Now sends the alarm but does
                    // not add or update it in the alarm list.
                    store.lightStores.lightStore.editAlarmData.runNow = true;
                    store.lightStores.lightStore.editAlarmData.name = stripAlarmPrefix(programNameText.getText().toString());
                    prepareAlarmLights(lightStores);
                    saveAlarm(lightStores.lightStore.editAlarmData);
                }
                snackbar.show();
                // Clears any earlier dismiss task so the 10 second period starts from this press.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(snackbarDismissTask, 10000);
                break;

            case R.id.btnSaturday:
            case R.id.btnSunday:
            case R.id.btnMonday:
            case R.id.btnTuesday:
            case R.id.btnWednesday:
            case R.id.btnThursday:
            case R.id.btnFriday:
                final Integer dayNumber = (Integer) view.getTag();
                // The range check guards dayToggles[dayNumber - 1]; dayNumber % 7 gives the same
                // bit as onResume, for example Sunday (7) is bit 0 and Monday (1) is bit 1.
                if (dayNumber != null && dayNumber > 0 && dayNumber < 8) {
                    synchronized (MasterStore.class) {
                        final MasterStore store = MasterStore.getInstance();
                        final DataStores lightStores = store.lightStores;
                        // The stored bit, not the toggle's own state, decides the flip, and the
                        // toggle is set to match the new bit.
                        if ((store.lightStores.lightStore.editAlarmData.activeDays & (1 << (dayNumber % 7))) != 0) {
                            dayToggles[dayNumber - 1].setChecked(false);
                            store.lightStores.lightStore.editAlarmData.activeDays = lightStores.lightStore.editAlarmData.activeDays
                                    & ~(1 << (dayNumber % 7));
                        } else {
                            dayToggles[dayNumber - 1].setChecked(true);
                            store.lightStores.lightStore.editAlarmData.activeDays = lightStores.lightStore.editAlarmData.activeDays
                                    | (1 << (dayNumber % 7));
                        }

                    }
                }
                break;
        }
    }

    /** Remove alarm name prefix from string if present.
     *
     * @param name Alarm name.
     * @return name without prefix.
     */
    private String stripAlarmPrefix(String name) {
        // 7 is the length of "MyTime "; the match is case-sensitive and removes the prefix once.
        if (name.startsWith("MyTime ")) {
            return name.substring(7);
        } else {
            return name;
        }
    }

    /**
     * Every send in this fragment, whether save, run now or clear, goes through this one call.
     */
    private void saveAlarm(Alarm alarm) {
        LightController.getInstance().sendLightAlarm(getActivity(), alarm);
    }


    //*------------------------------------------------------------------------------
    //* Purpose:    create and show a delete alarm confirmation dialog
    //*------------------------------------------------------------------------------
    private void showDeleteDialog() {
        // Dismisses any open dialog first, so the dialog field refers to at most one dialog.
        dismissDialog();

        dialog = new Dialog(getContext());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_snapshot_edit);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView dialogTitleText = dialog.findViewById(R.id.dialog_title);
        dialogTitleText.setText("delete alarm");
        synchronized (MasterStore.class) {
            final MasterStore store = MasterStore.getInstance();
            Button button = dialog.findViewById(R.id.btnDelete);
            button.setVisibility(View.VISIBLE);
            Button editButton = dialog.findViewById(R.id.btnEditProgram);
            editButton.setVisibility(View.GONE);
            TextView txt = dialog.findViewById(R.id.renameDescription);
            txt.setText("are you sure?");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialog();
                    synchronized (MasterStore.class) {
                        final MasterStore store = MasterStore.getInstance();
                        // The alarm is cleared only if its id is in masterData's alarm map;
                        // otherwise the dialog just closes and returns to the summary.
                        if (store.masterData.myLights.alarms.containsKey(store.lightStores.lightStore.editAlarmData.id)) {
                            clearAlarm(store.lightStores.lightStore.editAlarmData, store);
                        }
                    }
                    Messages.showMainMessage(getActivity(), "FragmentLightsSummary", 0);
                }
            });
        }

        Button button = dialog.findViewById(R.id.btnCancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Cancel only closes the dialog and stays on this screen.
                    closeDialog();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    //*------------------------------------------------------------------------------
    //* Purpose:    close the current dialog
    //*------------------------------------------------------------------------------
    private void closeDialog() {
        dismissDialog();
    }




    //*------------------------------------------------------------------------------
    //* Purpose:    dismiss current dialog
    //*------------------------------------------------------------------------------
    private void dismissDialog() {

        // Safe to call repeatedly; the field is nulled so a second call does nothing.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }


    void registerAlarmNameListener() {
        synchronized (MasterStore.class) {
            // The light store holds a single name listener, so registering this fragment replaces
            // any earlier one.
            MasterStore.getInstance().lightStores.lightStore.setOnAlarmNameChangeListener(this);
        }
    }

    void unregisterAlarmNameListener() {
        synchronized (MasterStore.class) {
            // Sets the listener to null, which removes whatever listener is registered at the
            // time, not only this one.
            MasterStore.getInstance().lightStores.lightStore.setOnAlarmNameChangeListener(null);
        }
    }

}
