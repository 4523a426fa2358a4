/*
 * Shows up to four air-conditioner panels side by side, one per entry of the shared MasterStore
 * aircon map, with power, mode and temperature, fan speed, timer and warning controls, plus
 * all-on, all-off, snapshot and help controls. Panel views are bound once per inflation into
 * parallel lists indexed by slot 0 to 3, and each refresh stamps every control with its aircon key
 * as a tag so click handlers can find the aircon and slot. Data changes arrive as local broadcasts
 * while resumed, and each one redraws under the MasterStore class lock. Most AirconHelper calls
 * read whichever aircon is current in MasterStore, so the code sets the current key before calling
 * them and usually clears it afterwards. With exactly one aircon the screen hands off to the
 * single-aircon screen instead.
 */
package com.renrilin.advantage.aircon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AutoSizeTextView;
import com.renrilin.advantage.BaseAirFragment;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.data.SystemErrorCode;
import com.renrilin.advantage.mode.AcMode;
import com.renrilin.advantage.mode.ToggleState;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class MultiAirconFragment extends BaseAirFragment implements View.OnClickListener, ViewPowerToggleButton.OnChangeListener {

    private static final String TAG = "MultiAirconFragment";
    /**
     * Parallel per-slot view lists: entry i of every list belongs to panel i, so they must all be
     * filled in the same order and always hold four entries after onCreateView.
     */
    private final ArrayList<View> airconViews = new ArrayList<>();
    private final ArrayList<TextView> airconNameViews = new ArrayList<>();
    private final ArrayList<TextView> nameButtons = new ArrayList<>();
    private final ArrayList<TextView> nameButtons2 = new ArrayList<>();
    private final ArrayList<TextView> temperatureViews = new ArrayList<>();
    private final ArrayList<TextView> specialTemperatureViews = new ArrayList<>();
    private final ArrayList<ImageView> warningLayouts = new ArrayList<>();
    private final ArrayList<TextView> warningTouchAreas = new ArrayList<>();
    private final ArrayList<ViewPowerToggleButton> powerToggles = new ArrayList<>();
    private final ArrayList<AutoSizeTextView> timerToggles = new ArrayList<>();
    private final ArrayList<AutoSizeTextView> startTimerButtons = new ArrayList<>();
    private final ArrayList<Button> timerOffButtons = new ArrayList<>();
    private final ArrayList<TextView> fanSpeedViews = new ArrayList<>();
    private final ArrayList<ImageView> fanButtons = new ArrayList<>();
    private final AirconReceiver receiver = new AirconReceiver(this);
    private TextView groupNameView;
    /**
     * Set nowhere in this class; registration is tracked only by the onResume/onPause pairing.
     */
    private boolean receiverRegistered = false;
    /**
     * Aircon count the panel layout was last sized for; reset to 0 in onResume so the next refresh
     * always re-applies margins.
     */
    private int shownAirconCount = 0;
    /**
     * Latest aircon count, taken from the store in onResume or from the numberOfAirconsUpdate
     * broadcast extra.
     */
    private int airconCount = 0;
    private ToggleButton helpToggle;
    private WebView helpWebView;

    /**
     * Static nested class holding the fragment only weakly, so a pending broadcast cannot keep a
     * destroyed fragment alive; it simply drops the broadcast once the fragment is gone.
     */
    private static class AirconReceiver extends BroadcastReceiver {
        private WeakReference<MultiAirconFragment> fragment;

        public AirconReceiver(MultiAirconFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MultiAirconFragment fragment = this.fragment.get();
            if (fragment == null) {
                return;
            }
            // Locks on MasterStore.class like every other store access here, so the map is not
            // changed mid-refresh by another holder of the same lock.
            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "com.renrilin.advantage.systemDataUpdate":
                        case "com.renrilin.advantage.zoneDataUpdate":
                            fragment.updateDisplay(store);
                            break;
                        case "com.renrilin.advantage.numberOfAirconsUpdate":
                            // A missing "noOfAircons" extra reads as 0, which updateLayoutWeights
                            // then lays out with the four-panel margins in portrait.
                            fragment.airconCount = intent.getIntExtra("noOfAircons", 0);
                            fragment.updateDisplay(store);
                            break;
                    }
                } else {
                    Log.d(TAG, "Warning null intent.getAction");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clearing is required because bindAirconViews inserts with add(index, ...); if the view
        // is recreated without clearing, old views would shift up and the lists would grow past
        // four and point at detached views.
        airconViews.clear();
        powerToggles.clear();
        temperatureViews.clear();
        specialTemperatureViews.clear();
        airconNameViews.clear();
        nameButtons.clear();
        nameButtons2.clear();
        timerToggles.clear();
        startTimerButtons.clear();
        timerOffButtons.clear();
        fanSpeedViews.clear();
        fanButtons.clear();
        warningLayouts.clear();
        warningTouchAreas.clear();

        View view = inflater.inflate(R.layout.fragment_multiple_aircon, container, false);

        // Binding must run in slot order 0 to 3, since after the clear each add(index, ...) only
        // works as an append when index equals the list size.
        bindAirconViews(view, R.id.aircon_1, 0);
        bindAirconViews(view, R.id.aircon_2, 1);
        bindAirconViews(view, R.id.aircon_3, 2);
        bindAirconViews(view, R.id.aircon_4, 3);
        view.findViewById(R.id.aircon_info_all_off).setOnClickListener(this);
        view.findViewById(R.id.aircon_info_all_on).setOnClickListener(this);
        view.findViewById(R.id.buttonSnapShot).setOnClickListener(this);

        this.helpToggle = view.findViewById(R.id.Help);
        helpToggle.setOnClickListener(this);
        groupNameView = view.findViewById(R.id.group_name);

        helpWebView = view.findViewById(R.id.help_webview);
        return view;
    }

    /**
     * Finds each control inside one included panel layout by the same child ids, registers this
     * fragment as its listener where it is interactive, and stores it at the given slot in the
     * matching list.
     */
    private void bindAirconViews(View parent, int id, int index) {
        View airconView = parent.findViewById(id);
        airconView.setOnClickListener(this);
        this.airconViews.add(index, airconView);

        ViewPowerToggleButton powerToggle = airconView.findViewById(R.id.btnSingleAirconOn);
        powerToggle.setOnChangeListener(this);
        powerToggles.add(index, powerToggle);

        AutoSizeTextView timerToggle = airconView.findViewById(R.id.btnToggleTimer);
        timerToggle.setOnClickListener(this);
        timerToggles.add(index, timerToggle);

        AutoSizeTextView startTimerButton = airconView.findViewById(R.id.buttonStartTimer);
        startTimerButton.setOnClickListener(this);
        startTimerButtons.add(index, startTimerButton);

        Button timerOffButton = airconView.findViewById(R.id.buttonTimerOff);
        timerOffButton.setOnClickListener(this);
        timerOffButtons.add(index, timerOffButton);

        TextView temperatureView = airconView.findViewById(R.id.txtTemperature);
        temperatureViews.add(index, temperatureView);

        TextView temperatureSpecial = airconView.findViewById(R.id.txtTemperatureSpecial);
        specialTemperatureViews.add(index, temperatureSpecial);

        TextView airconName = airconView.findViewById(R.id.txtAirconName);
        airconNameViews.add(index, airconName);
        TextView airconNameButton = airconView.findViewById(R.id.txtAirconNameButton);
        airconNameButton.setOnClickListener(this);
        nameButtons.add(index, airconNameButton);
        TextView airconNameButton2 = airconView.findViewById(R.id.txtAirconNameButton2);
        airconNameButton2.setOnClickListener(this);
        nameButtons2.add(index, airconNameButton2);

        TextView fanSpeedView = airconView.findViewById(R.id.txtFanSpeed);
        fanSpeedViews.add(index, fanSpeedView);

        ImageView fanButton = airconView.findViewById(R.id.imgFanButton);
        fanButtons.add(index, fanButton);

        // Warning layouts
        ImageView warningLayout = airconView.findViewById(R.id.airconWarningLayout);
        warningLayouts.add(index, warningLayout);

        TextView warningTouchArea = airconView.findViewById(R.id.airconWarningTouchArea);
        warningTouchArea.setOnClickListener(this);
        warningTouchAreas.add(index, warningTouchArea);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
        filter.addAction("com.renrilin.advantage.zoneDataUpdate");
        filter.addAction("com.renrilin.advantage.numberOfAirconsUpdate");
        // Registration happens on every resume and is undone in onPause, so broadcasts are only
        // handled while the fragment is in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver, filter);
        // Forces updateLayoutWeights to recompute margins even if the count has not changed since
        // the last visit, because orientation may have changed.
        shownAirconCount = 0;
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            airconCount = store.masterData.aircons.size();
            // A single aircon here makes updateLayoutWeights select it and request the
            // single-aircon screen.
            updateDisplay(store);
        }
        String helpURL = "file:///android_asset/aircon_home_help.html";
        Log.d(TAG, helpURL);
        helpWebView.loadUrl(helpURL);
        // The help state lives in a shared flag on ActivityMain, so it survives the toggle being
        // unchecked in onPause and is restored here.
        helpToggle.setChecked(ActivityMain.multipleAirconPending.get());
        setHelpVisible(helpToggle.isChecked());
        Log.d(TAG, "DBG setting currentAirconUID to null");
        synchronized (MasterStore.class) {
            // Clears the selection left by the refresh so no aircon stays current while this
            // overview screen is shown.
            MasterStore.getInstance().setCurrentAirconKey(null);
        }
    }

    /**
     * Resizes the panel spacing only when the aircon count differs from the one last applied. Top
     * margins are set as fractions of the parent in PercentRelativeLayout params; e.g. two aircons
     * in landscape give each of the first two panels a 0.26 top margin, and four in portrait give
     * 0.036 to the first and 0.01 to the rest.
     */
    private void updateLayoutWeights() {
        if (shownAirconCount != airconCount) {
            shownAirconCount = airconCount;
            // One aircon needs no grid: the first key in map iteration order becomes current and
            // the single-aircon screen is requested.
            if (airconCount == 1) {
                // Select the first aircon and show it
                synchronized (MasterStore.class) {
                    MasterStore store = MasterStore.getInstance();
                    for (Map.Entry<String, AirconData> airconEntry : store.masterData.aircons.entrySet()) {
                        String airconKey = airconEntry.getKey();
                        store.setCurrentAirconKey(airconKey);
                        break;
                    }
                }
                Messages.showMainMessage(getActivity(), "FragmentAircon", 0);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (airconCount == 2) {
                    for (int i = 0; i < 2; i++) {
                        ((PercentRelativeLayout.LayoutParams) airconViews.get(i).getLayoutParams()).getPercentLayoutInfo().topMarginPercent = 0.26f;
                        // Changing the percent info in place does not trigger a pass on its own,
                        // so requestLayout is needed for the new margin to take effect.
                        airconViews.get(i).requestLayout();
                    }
                } else {
                    for (int i = 0; i < 2; i++) {
                        ((PercentRelativeLayout.LayoutParams) airconViews.get(i).getLayoutParams()).getPercentLayoutInfo().topMarginPercent = 0.065f;
                        airconViews.get(i).requestLayout();
                    }
                    for (int i = 2; i < 4; i++) {
                        ((PercentRelativeLayout.LayoutParams) airconViews.get(i).getLayoutParams()).getPercentLayoutInfo().topMarginPercent = 0.035f;
                        airconViews.get(i).requestLayout();
                    }
                }

            } else {
                if (airconCount == 2) {
                    for (int i = 0; i < 2; i++) {
                        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) airconViews.get(i).getLayoutParams();
                        if (i == 0) {
                            params.getPercentLayoutInfo().topMarginPercent = 0.182f;
                        } else {
                            params.getPercentLayoutInfo().topMarginPercent = 0.157f;
                        }
                        airconViews.get(i).requestLayout();
                    }
                } else if (airconCount == 3) {
                    for (int i = 0; i < 3; i++) {
                        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) airconViews.get(i).getLayoutParams();
                        if (i == 0) {
                            params.getPercentLayoutInfo().topMarginPercent = 0.1f;
                        } else {
                            params.getPercentLayoutInfo().topMarginPercent = 0.07f;
                        }
                        airconViews.get(i).requestLayout();
                    }
                } else {
                    for (int i = 0; i < 4; i++) {
                        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) airconViews.get(i).getLayoutParams();
                        if (i == 0) {
                            params.getPercentLayoutInfo().topMarginPercent = 0.036f;
                        } else {
                            params.getPercentLayoutInfo().topMarginPercent = 0.01f;
                        }
                        airconViews.get(i).requestLayout();
                    }
                }
            }
        }
    }

    /**
     * Redraws every slot from the store's map in its iteration order: entry n fills slot n, and
     * any map entries past the fourth are not shown. Callers hold the MasterStore class lock,
     * which is needed because this method repeatedly switches the store's current aircon.
     */
    private void updateDisplay(MasterStore store) {
        updateLayoutWeights();
        String systemName = AirconHelper.getSystemName();
        groupNameView.setText(systemName);
        Iterator<Map.Entry<String, AirconData>> airconEntries = store.masterData.aircons.entrySet().iterator();
        if (!airconEntries.hasNext()) {
            Log.d(TAG, "DBG updateButtons called but collection is empty");
        }
        // Empty slots are hidden: slots 0 to 2 stay INVISIBLE so they keep their layout space,
        // while slot 3 is GONE and frees its space.
        for (int i = 0; i < 4; i++) {
            if (airconEntries.hasNext()) {
                Map.Entry<String, AirconData> airconEntry = airconEntries.next();
                String airconKey = airconEntry.getKey();
                AirconData aircon = airconEntry.getValue();
                // A null value leaves that slot's views as they were from the previous refresh
                // while still consuming the slot.
                if (aircon != null) {
                    airconViews.get(i).setVisibility(View.VISIBLE);
                    // Every control in the slot is tagged with the aircon key; onClick, onChanged
                    // and findAirconIndex rely on these tags to know which aircon was touched.
                    airconViews.get(i).setTag(airconKey);
                    airconNameViews.get(i).setText(aircon.info.name);
                    airconNameViews.get(i).setTag(airconKey);
                    nameButtons.get(i).setTag(airconKey);
                    nameButtons2.get(i).setTag(airconKey);
                    if (aircon.info.state == ToggleState.on) {
                        setAirconPower(i, true);
                    } else {
                        setAirconPower(i, false);
                    }
                    powerToggles.get(i).setTag(airconKey);
                    warningTouchAreas.get(i).setTag(airconKey);
                    // updateModeDisplay sets and then clears the current aircon key itself, so the
                    // key is set again below before the warning and timer helpers run.
                    updateModeDisplay(store, airconKey, temperatureViews.get(i), specialTemperatureViews.get(i), i);
                    temperatureViews.get(i).setTag(airconKey);
                    specialTemperatureViews.get(i).setTag(airconKey);
                    updateFanSpeedText(airconKey, fanSpeedViews.get(i));
                    fanSpeedViews.get(i).setTag(airconKey);
                    startTimerButtons.get(i).setTag(airconKey);
                    timerOffButtons.get(i).setTag(airconKey);
                    timerToggles.get(i).setTag(airconKey);
                    fanButtons.get(i).setTag(airconKey);
                    // The zone, filter and system checks and showCountDown below read the current
                    // aircon, so this key must be set before them and is cleared right after.
                    store.setCurrentAirconKey(airconKey);
                    // The warning shows when this aircon has a non-empty error code and the system
                    // error is set and not noError, or when the helper reports a zone, filter or
                    // system error for the current aircon; otherwise it is hidden but keeps its
                    // space.
                    if (aircon.info.airconErrorCode != null && !aircon.info.airconErrorCode.isEmpty() && store.masterData.system.tspErrorCode != null && store.masterData.system.tspErrorCode != SystemErrorCode.noError) {
                        warningLayouts.get(i).setVisibility(View.VISIBLE);
                        warningTouchAreas.get(i).setVisibility(View.VISIBLE);
                    } else if (AirconHelper.hasZoneError() || AirconHelper.isFilterWarning() || AirconHelper.hasSystemError()) {
                        warningLayouts.get(i).setVisibility(View.VISIBLE);
                        warningTouchAreas.get(i).setVisibility(View.VISIBLE);
                    } else {
                        warningLayouts.get(i).setVisibility(View.INVISIBLE);
                        warningTouchAreas.get(i).setVisibility(View.INVISIBLE);
                    }

                    AirconHelper.showCountDown(airconKey, timerToggles.get(i), startTimerButtons.get(i));
                    store.setCurrentAirconKey(null);
                }
            } else {
                if (i == 3) {
                    airconViews.get(i).setVisibility(View.GONE);
                } else {
                    airconViews.get(i).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Tags are the aircon keys set in updateDisplay; controls without an aircon, such as the
        // all-on, all-off, snapshot and help buttons, have a null tag and are matched by id only.
        String airconUID = (String) v.getTag();
        switch (v.getId()) {
            case R.id.btnToggleTimer:
            case R.id.buttonStartTimer:
                if (airconUID != null) {
                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        // isAirconOn below reads the current aircon, so the key is set first; it
                        // is not cleared afterwards.
                        store.setCurrentAirconKey(airconUID);
                    }
                    int index = findAirconIndex(v);
                    AirconHelper.updateCountDown(getActivity(), AirconHelper.isAirconOn(), airconUID, timerToggles.get(index), startTimerButtons.get(index));
                }
                break;
            case R.id.airconWarningTouchArea:
                // Routes to the screen for the first problem found in this order: aircon error
                // code, system error, zone-one error, other zone error, filter warning. Only a
                // zone error that is not a zone-one error goes to the zones screen; with no
                // problem nothing happens.
                if (airconUID != null) {
                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        AirconData aircon = store.getAircon(airconUID);
                        if (aircon != null) {
                            store.setCurrentAirconKey(airconUID);
                            if (aircon.info.airconErrorCode != null && !aircon.info.airconErrorCode.isEmpty()) {
                                Messages.showMainMessage(getActivity(), "FragmentAirconsSetup", 0);
                            } else if (store.masterData.system.tspErrorCode != null && store.masterData.system.tspErrorCode != SystemErrorCode.noError) {
                                Messages.showMainMessage(getActivity(), "FragmentAirconsSetup", 0);
                            } else if (AirconHelper.hasZoneOneError()) {
                                Messages.showMainMessage(getActivity(), "FragmentAirconsSetup", 0);
                            } else if (AirconHelper.hasZoneError()) {
                                Messages.showMainMessage(getActivity(), "FragmentZones", 0);
                            } else if (AirconHelper.isFilterWarning()) {
                                Messages.showMainMessage(getActivity(), "FragmentAirconsSetup", 0);
                            }
                        }
                    }
                }
                break;
            case R.id.txtAirconNameButton:
            case R.id.txtAirconNameButton2:

                // Open Selected aircon.
                if (airconUID != null) {
                    Log.d(TAG, "Opening aircon " + airconUID);
                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        store.setCurrentAirconKey(airconUID);
                    }
                    Messages.showMainMessage(getActivity(), "FragmentAircon", 0);
                }
                break;
            case R.id.aircon_info_all_off:
                Log.d(TAG, "All off clicked");
                setAllAirconsPower(false);
                break;
            case R.id.aircon_info_all_on:
                Log.d(TAG, "All on clicked");
                setAllAirconsPower(true);
                break;
            case R.id.buttonSnapShot:
                Messages.showMainMessage(getActivity(), "FragmentPrograms", 0);
                break;
            case R.id.Help:
                // Stores the help state on ActivityMain so onResume can reopen help if it was left
                // showing.
                ActivityMain.multipleAirconPending.set(helpToggle.isChecked());
                setHelpVisible(helpToggle.isChecked());

                break;
            case R.id.buttonTimerOff:
                if (airconUID != null) {
                    int index = findAirconIndex(v);
                    AirconHelper.cancelCountDown(getActivity(), airconUID, timerToggles.get(index), startTimerButtons.get(index));
                }
                break;
        }
    }

    @Override
    public void onChanged(ViewPowerToggleButton powerButton) {
        // The power button's tag is the aircon key set in updateDisplay; a null tag means the slot
        // has never shown an aircon and the change is ignored.
        String airconUID = (String) powerButton.getTag();
        if (airconUID != null) {
            int index = findAirconIndex(powerButton);

            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                // State 1 means on and anything else off, matching setAirconPower which only ever
                // sets 1 or 0.
                if (powerToggles.get(index).getState() == 1) {
                    store.setAirconPower(getContext(), airconUID, true);
                } else {
                    store.setAirconPower(getContext(), airconUID, false);
                }
                // Refreshes the temperature colour, which switches to the off colour when power is
                // off.
                updateModeDisplay(store, airconUID, temperatureViews.get(index), specialTemperatureViews.get(index), index);
            }
            // Any running countdown for this aircon is cancelled whenever its power is toggled by
            // hand.
            AirconHelper.cancelCountDown(getActivity(), airconUID, timerToggles.get(index), startTimerButtons.get(index));
        }
    }

    private void setHelpVisible(boolean helpVisible) {
        if (helpVisible) {
            String helpURL = "file:///android_asset/aircon_home_help.html";
            Log.d(TAG, helpURL);
            // A plain WebViewClient makes links inside the help page load in this WebView rather
            // than leaving the app.
            helpWebView.setWebViewClient(new WebViewClient());
            helpWebView.loadUrl(helpURL);
            helpWebView.setVisibility(View.VISIBLE);

        } else {
            helpWebView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Failures while unregistering are logged through Messages.logError instead of ending
        // onPause early.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Messages.logError(e);
        }
        // Only the visible toggle is unchecked; the stored help flag is left as is for the next
        // resume.
        helpToggle.setChecked(false);
    }

    /**
     * Sends the power command for every aircon in the store, including any beyond the four shown,
     * then updates the toggles and cancels countdowns of each slot that has ever been tagged with
     * a key.
     */
    private void setAllAirconsPower(boolean on) {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            for (String airconKey : store.masterData.aircons.keySet()) {
                store.setAirconPower(getContext(), airconKey, on);
            }
            for (int i = 0; i < 4; i++) {
                if (airconViews.get(i).getTag() != null) {
                    setAirconPower(i, on);
                    AirconHelper.cancelCountDown(getActivity(), airconViews.get(i).getTag().toString(), timerToggles.get(i), startTimerButtons.get(i));
                }
            }
        }
    }

    /**
     * Maps the boolean to the toggle's numeric state: true to 1, false to 0.
     */
    private void setAirconPower(int index, boolean power) {
        if (power) {
            powerToggles.get(index).setState(1);
        } else {
            powerToggles.get(index).setState(0);
        }
    }

    /**
     * Finds the slot by comparing the clicked view's tag with each power toggle's tag, since every
     * control in a slot carries the same aircon key. When no slot matches it falls back to slot 0.
     */
    private int findAirconIndex(View v) {
        for (int i = 0; i < 4; i++) {
            if (powerToggles.get(i).getTag().equals(v.getTag())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Sets the given aircon as current and writes a short label for its fan speed, e.g. medium
     * shows "med" and autoAA shows "autoaa". The current key is left set; updateDisplay clears it
     * later in the same refresh.
     */
    private void updateFanSpeedText(String key, TextView fanSpeedView) {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            store.setCurrentAirconKey(key);
            switch (AirconHelper.getFanSpeed()) {
                case off:
                    fanSpeedView.setText("off");
                    break;
                case low:
                    fanSpeedView.setText("low");
                    break;
                case medium:
                    fanSpeedView.setText("med");
                    break;
                case high:
                    fanSpeedView.setText("high");
                    break;
                case auto:
                    fanSpeedView.setText("auto");
                    break;
                case autoAA:
                    fanSpeedView.setText("autoaa");
                    break;
            }
        }
    }

    /**
     * Shows the current aircon's target temperature with a degree sign in the mode colour, or the
     * text "dry" or "fan" in the special view when a number does not apply. When the aircon is off
     * the mode colour is replaced by the off colour. The key is set at the start because every
     * AirconHelper call here reads the current aircon.
     */
    private void updateModeDisplay(MasterStore store, String key, TextView temperature, TextView special, int index) {
        store.setCurrentAirconKey(key);
        AcMode mode = AirconHelper.getAirconMode();
        // Refreshed before getTargetTemperature so the value shown is up to date.
        AirconHelper.refreshTargetTemperature();
        String temp = String.valueOf(AirconHelper.getTargetTemperature()) + "\u00B0";
        // The power toggle is given the mode for every mode, even those the switch below does not
        // handle.
        powerToggles.get(index).setMode(mode);

        switch (mode) {
            case cool:
                if (AirconHelper.isAirconOn()) {
                    setTextColorRes(temperature, R.color.cool);
                } else {
                    setTextColorRes(temperature, R.color.mode_off_gradient_start);
                }
                temperature.setText(temp);
                temperature.setVisibility(View.VISIBLE);
                special.setVisibility(View.INVISIBLE);
                break;
            case dry:
                // Dry mode shows a number only when temperature control is available; otherwise
                // the word "dry" replaces it.
                if (AirconHelper.isTemperatureControlAvailable()) {
                    if (AirconHelper.isAirconOn()) {
                        setTextColorRes(temperature, R.color.dry);
                    } else {
                        setTextColorRes(temperature, R.color.mode_off_gradient_start);
                    }
                    temperature.setText(temp);
                    temperature.setVisibility(View.VISIBLE);
                    special.setVisibility(View.INVISIBLE);

                } else {
                    if (AirconHelper.isAirconOn()) {
                        setTextColorRes(special, R.color.dry);
                    } else {
                        setTextColorRes(special, R.color.mode_off_gradient_start);
                    }
                    special.setText("dry");
                    temperature.setVisibility(View.INVISIBLE);
                    special.setVisibility(View.VISIBLE);
                }
                break;
            case heat:
                if (AirconHelper.isAirconOn()) {
                    setTextColorRes(temperature, R.color.heat);
                } else {
                    setTextColorRes(temperature, R.color.mode_off_gradient_start);
                }
                temperature.setText(temp);
                temperature.setVisibility(View.VISIBLE);
                special.setVisibility(View.INVISIBLE);
                break;
            case vent:
                if (AirconHelper.isAirconOn()) {
                    setTextColorRes(special, R.color.fan);
                } else {
                    setTextColorRes(special, R.color.mode_off_gradient_start);
                }
                special.setText("fan");
                temperature.setVisibility(View.INVISIBLE);
                special.setVisibility(View.VISIBLE);
                break;
        }
        // Leaves no aircon current, so later helper calls need the key set again first.
        store.setCurrentAirconKey(null);
    }

    /**
     * Resolves a colour resource for the current theme-less context, passing null as the theme.
     */
    private void setTextColorRes(TextView textView, int id) {
        textView.setTextColor(ResourcesCompat.getColor(getResources(), id, null));
    }
}
