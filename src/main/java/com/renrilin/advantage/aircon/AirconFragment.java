/*
 * Drives the air-conditioner control screen. It inflates the layout, makes itself the listener for
 * its controls, and mirrors state read from AirconHelper into the power button, mode toggles,
 * thermometer, temperature text, fan speed view, status line, warning icon and timer buttons. User
 * actions go out through AirconHelper setters, and the affected widgets are then refreshed
 * locally. Updates from elsewhere arrive as local broadcasts, registered in onResume and
 * unregistered in onPause, and each relevant one triggers a full updateButtons pass. A static weak
 * reference to the current instance, set in onCreateView and cleared in onDestroyView, is the only
 * way the static receiver and colour listener reach the live fragment.
 */
package com.renrilin.advantage.aircon;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renrilin.advantage.AutoSizeTextView;
import com.renrilin.advantage.BaseAirFragment;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.mode.AcMode;
import com.renrilin.advantage.mode.FanSpeed;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;

public class AirconFragment extends BaseAirFragment implements View.OnClickListener, ViewFanSpeed.OnSpeedChangeListener,
        ViewPowerToggleButton.OnChangeListener, ViewThermometer.OnTemperatureChangeListener {

    private static final String LOG_TAG = "AirconFragment";
    //Reference to active instance
    private static WeakReference<AirconFragment> activeInstance;
    /**
     * A single shared blink animation. onResume configures it for 1000 ms and updateWarnings for
     * 600 ms with a 300 ms start offset. Whichever configured it last wins, and the start offset
     * is never reset.
     */
    private final Animation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
    /**
     * Created with placeholder 0 to 0 endpoints. animateTextColor sets the real start and end
     * colours before every start, and ColorAnimationListener computes the colour itself from the
     * animated fraction.
     */
    private final ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), 0, 0);
    /**
     * Registered in onResume and unregistered in onPause. It is a static class, so it finds the
     * fragment only through activeInstance.
     */
    private final DataUpdateReceiver receiver = new DataUpdateReceiver();
    /**
     * Reused for every colour animation. animateTextColor removes it before adding it, so it is
     * registered at most once.
     */
    private final ColorAnimationListener colorListener = new ColorAnimationListener();
    private ViewPowerToggleButton powerButton;
    private ToggleButton coolButton;
    private ToggleButton dryButton;
    private ToggleButton fanModeButton;
    private ToggleButton fanThreeModeButton;
    private ToggleButton fanFourModeButton;
    private ToggleButton heatButton;
    private TextView airconNameText;
    private TextView programStatusText;
    private ViewTemperatureText temperatureText;
    private ViewFanSpeed fanSpeedView;
    private ViewThermometer thermometer;
    private ImageView warningIcon;
    private View startTimerButton;
    private AutoSizeTextView timerToggleButton;


    /**
     * Empty constructor required for fragment subclasses
     */
    public AirconFragment() {
        /* required empty constructor */
    }

    /**
     * The view fields must be assigned before any other method runs, since they are dereferenced
     * without null checks. activeInstance is set last, so the static listeners only act once the
     * views exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_aircon, container, false);
        temperatureText = v.findViewById(R.id.txtTemperature);
        coolButton = v.findViewById(R.id.mode_cooling);
        coolButton.setOnClickListener(this);
        heatButton = v.findViewById(R.id.mode_heating);
        heatButton.setOnClickListener(this);
        // the four mode fan button is shown until the dry mode availability is known
        fanModeButton = fanFourModeButton = (ToggleButton) v.findViewById(R.id.mode_fan_four_mode);
        fanFourModeButton.setOnClickListener(this);
        fanThreeModeButton = v.findViewById(R.id.mode_fan_three_mode);
        fanThreeModeButton.setOnClickListener(this);
        dryButton = v.findViewById(R.id.mode_dry);
        dryButton.setOnClickListener(this);
        startTimerButton = v.findViewById(R.id.buttonMyStartTimer);
        startTimerButton.setOnClickListener(this);
        timerToggleButton = v.findViewById(R.id.btnMyToggleTimer);
        timerToggleButton.setOnClickListener(this);
        ((Button) v.findViewById(R.id.buttonMyTimerOff)).setOnClickListener(this);
        thermometer = v.findViewById(R.id.thermometer);
        thermometer.setOnTemperatureChangeListener(this);
        fanSpeedView = v.findViewById(R.id.view_fan_speed);
        fanSpeedView.setOnChangeListener(this);
        powerButton = v.findViewById(R.id.airconOn);
        powerButton.setOnChangeListener(this);
        programStatusText = v.findViewById(R.id.txtprogramRunning);
        programStatusText.setOnClickListener(this);
        warningIcon = v.findViewById(R.id.warningExclamation);
        warningIcon.setClickable(true);
        warningIcon.setOnClickListener(this);
        airconNameText = v.findViewById(R.id.txtAirconName);
        activeInstance = new WeakReference<>(this);
        return v;
    }

    /**
     * Rounds to the nearest whole degree before sending and displaying it. For example, 22.5
     * becomes 23 and 22.4 becomes 22.
     */
    private void changeTemperature(Float temperature) {
        Log.d(LOG_TAG, "DBG temp changeTemp to " + temperature);
        AirconHelper.setTargetTemperature(getActivity(), Integer.valueOf(Math.round(temperature)));
        showTemperature(Integer.valueOf(Math.round(temperature)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Five actions are registered, but the receiver refreshes only on the system, zone and
        // aircon-count updates.
        final IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
        intentFilter.addAction("com.renrilin.advantage.clockDataUpdate");
        intentFilter.addAction("com.renrilin.advantage.scheduleDataUpdate");
        intentFilter.addAction("com.renrilin.advantage.zoneDataUpdate");
        intentFilter.addAction("com.renrilin.advantage.numberOfAirconsUpdate");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
        // Called before updateButtons, which reads the selected aircon's state through
        // AirconHelper.
        AirconHelper.ensureSelectedAircon();
        // Refreshes the screen after registration so that nothing set while paused is missed.
        updateButtons();

        // updateWarnings only starts the blink when the icon goes from hidden to visible. An icon
        // that was already visible before the pause, whose animation onPause cleared, is restarted
        // here instead.
        if (warningIcon.getVisibility() == View.VISIBLE) {
            blinkAnimation.setDuration(1000);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            warningIcon.startAnimation(blinkAnimation);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Any IllegalArgumentException from unregistering is logged rather than rethrown, so
            // the rest of onPause still runs.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Messages.logError(e);
        }
        warningIcon.clearAnimation();
        // Stops the colour animation so its listener does not keep writing to the views while the
        // fragment is paused.
        colorAnimator.cancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear reference so we are no longer a target for broadcasts
        activeInstance = null;
    }

    /**
     * Zero means there is no target temperature. In that case the text shows "--", the MyZone
     * label is cleared, and the thermometer sits at the rounded default. Otherwise, for 24, the
     * text shows "24", the thermometer moves to 24, and "MyZone is " plus the name appears when a
     * non-empty zone name exists. tempValue must not be null.
     */
    private void showTemperature(Integer tempValue) {
        if (!tempValue.equals(0)) {
            temperatureText.setText(String.valueOf(tempValue));
            if (AirconHelper.getMyZoneName() != null && !AirconHelper.getMyZoneName().isEmpty()) {
                temperatureText.setMyZoneText("MyZone is " + AirconHelper.getMyZoneName());
            } else {
                temperatureText.setMyZoneText("");
            }
            Log.d(LOG_TAG, "DBG temp tempValue is " + tempValue);
            thermometer.setTemperature(tempValue);
        } else {
            temperatureText.setText("--");
            temperatureText.setMyZoneText("");
            thermometer.setTemperature(Math.round(AirconHelper.getDefaultTemperature()));
        }

    }


    /**
     * Chooses one status by priority: a system error first, then FreshAir using outside air while
     * the aircon is on, then the program text from Messages.getBlankValue(). The first two show
     * both the text and the blinking icon, while the program text shows without the icon. When
     * none applies, the text is made INVISIBLE, which keeps its layout space.
     */
    private void updateWarnings() {
        boolean warning = false;
        boolean show = false;
        if (AirconHelper.hasSystemError()) {
            final String str = "Active Warnings - click to view";
            programStatusText.setText(str);
            warningIcon.setImageResource(R.drawable.exclamation_round_background);
            warning = true;
            show = true;
        } else if (AirconHelper.isAirconOn() && AirconHelper.getFreshAirStatus().equals(AirconData.FreshAirState.on)) {
            final String str = "FreshAir is using outside air - click to view";
            programStatusText.setText(str);
            warningIcon.setImageResource(R.drawable.exclamation_round_green_background);
            warning = true;
            show = true;
        } else {
            final String programStr = Messages.getBlankValue();
            // A null value means there is no program text, so show stays false and the status line
            // is hidden below.
            if (programStr != null) {
                programStatusText.setText(programStr);
                show = true;
            }
        }
        if (show) {
            // The parent is invalidated only on the change to visible, so it redraws around the
            // newly shown text.
            if (programStatusText.getVisibility() != View.VISIBLE) {
                programStatusText.setVisibility(View.VISIBLE);
                ((View) programStatusText.getParent()).invalidate();
            }
        } else {
            if (programStatusText.getVisibility() != View.INVISIBLE) {
                programStatusText.setVisibility(View.INVISIBLE);
            }
        }
        if (warning) {
            // The blink is restarted only when the icon changes to visible, so repeated refreshes
            // do not restart a running animation.
            if (warningIcon.getVisibility() != View.VISIBLE) {
                Log.d(LOG_TAG, "showing warning");
                blinkAnimation.setDuration(600);  //duration in ms
                blinkAnimation.setStartOffset(300);
                blinkAnimation.setRepeatMode(Animation.REVERSE); //animation Mode
                blinkAnimation.setRepeatCount(Animation.INFINITE);
                warningIcon.setVisibility(View.VISIBLE);
                warningIcon.startAnimation(blinkAnimation);
            }
        } else if (warningIcon.getVisibility() != View.INVISIBLE) {
            Log.d(LOG_TAG, "hiding warning");
            warningIcon.clearAnimation();
            warningIcon.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * When on, the button gets state 1 and the mode buttons are restyled, which animates to the
     * mode colour. When off, it gets state 0 and the text fades to the off colour.
     */
    private void setPowerState(boolean powerState, ViewPowerToggleButton button) {
        if (powerState) {
            button.setState(1);
            updateModeButtons(AirconHelper.getAirconMode());
        } else {
            button.setState(0);
            animateTextColor(R.color.mode_off_gradient_start);
        }
    }

    /**
     * Performs a full refresh from AirconHelper state, called from onResume and from the broadcast
     * receiver. The target temperature is refreshed before it is shown. The fan button variant is
     * swapped before updateModeButtons, so the correct toggle gets checked.
     */
    private void updateButtons() {
        Log.d(LOG_TAG, "DBG updateButtons in aircon");

        if (airconNameText != null) {
            // Locks MasterStore.class while reading the aircon list, the same lock AirconHelp
            // holds around its reads.
            synchronized (MasterStore.class) {
                // The aircon name appears only when more than one aircon exists and
                // Messages.isSupportedZone() is false. Otherwise the label is blanked.
                if (MasterStore.getInstance().masterData.aircons.size() > 1 && !Messages.isSupportedZone()) {
                    airconNameText.setText(AirconHelper.getAirconName());
                } else {
                    airconNameText.setText("");
                }
            }
        }

        setPowerState(AirconHelper.isAirconOn(), powerButton);
        AirconHelper.refreshTargetTemperature();
        showTemperature(AirconHelper.getTargetTemperature());

        // The active variant is detected by comparing fanModeButton's view id. Without dry mode,
        // the dry toggle and the four-mode fan are hidden and the three-mode fan is shown; with
        // dry mode, this is reversed. Each branch runs only on a change, so repeated calls leave
        // the views alone.
        if (!AirconHelper.isDryModeAvailable() && fanModeButton.getId() == R.id.mode_fan_four_mode) {
            dryButton.setVisibility(View.GONE);
            fanModeButton.setVisibility(View.GONE);
            fanModeButton = fanThreeModeButton;
            fanModeButton.setVisibility(View.VISIBLE);
            fanModeButton.setOnClickListener(this);  // Normally done in onCreateView
        } else if (AirconHelper.isDryModeAvailable() && fanModeButton.getId() == R.id.mode_fan_three_mode) {
            dryButton.setVisibility(View.VISIBLE);
            fanModeButton.setVisibility(View.GONE);
            fanModeButton = fanFourModeButton;
            fanModeButton.setVisibility(View.VISIBLE);
            fanModeButton.setOnClickListener(this);  // Normally done in onCreateView
        }

        // The thermometer is disabled in vent mode when MyZone is out of range, and in dry mode
        // without temperature control. Otherwise it is enabled, and the target temperature is
        // passed either way.
        if ((AirconHelper.getAirconMode().equals(AcMode.vent) && !AirconHelper.isMyZoneInRange()) ||
                (AirconHelper.getAirconMode().equals(AcMode.dry) && !AirconHelper.isTemperatureControlAvailable())) {
            thermometer.setDisabled(true, AirconHelper.getTargetTemperature());
        } else {
            thermometer.setDisabled(false, AirconHelper.getTargetTemperature());
        }

        // set button selections
        updateModeButtons(AirconHelper.getAirconMode());

        updateFanSpeed(AirconHelper.getFanSpeed());

        updateWarnings();
        // The countdown display is refreshed last, with null as the first argument, as in every
        // countdown call in this class.
        AirconHelper.showCountDown(null, timerToggleButton, startTimerButton);
    }

    /**
     * Every id except the timer toggle is handled inside the outer block. The start-timer button
     * breaks out of the switch, so it reaches the updateCountDown call at the end together with
     * the timer toggle.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.btnMyToggleTimer) {
            // Navigates by the same priority as updateWarnings: errors go to the setup screen,
            // FreshAir to zones, and program text to programs. Unlike updateWarnings, the FreshAir
            // branch here does not check that the aircon is on.
            if (id == R.id.txtprogramRunning || id == R.id.warningExclamation) {
                if (AirconHelper.hasSystemError()) {
                    Messages.showMainMessage(getActivity(), "FragmentAirconsSetup", R.anim.slide_out_left);
                    return;
                }
                if (AirconHelper.getFreshAirStatus().equals(AirconData.FreshAirState.on)) {
                    Messages.showMainMessage(getActivity(), "FragmentZones", R.anim.slide_out_left);
                    return;
                }
                if (Messages.getBlankValue() != null) {
                    Messages.showMainMessage(getActivity(), "FragmentPrograms", R.anim.slide_out_left);
                }
                return;
            }
            switch (id) {
                case R.id.buttonMyStartTimer:
                    break;
                case R.id.buttonMyTimerOff:
                    AirconHelper.cancelCountDown(getActivity(), null, timerToggleButton, startTimerButton);
                    return;
                // Each mode case follows the same steps. It checks the tapped toggle, restyles all
                // the toggles, sends the mode, and redisplays the target only when
                // refreshTargetTemperature returns true. It then applies the same thermometer
                // enable rule that updateButtons uses.
                case R.id.mode_cooling:
                    coolButton.setChecked(true);
                    updateModeButtons(AcMode.cool);
                    AirconHelper.setAirconMode(getActivity(), AcMode.cool);
                    if (AirconHelper.refreshTargetTemperature()) {
                        showTemperature(AirconHelper.getTargetTemperature());
                    }
                    thermometer.setDisabled(false, AirconHelper.getTargetTemperature());
                    return;
                case R.id.mode_dry:
                    dryButton.setChecked(true);
                    updateModeButtons(AcMode.dry);
                    AirconHelper.setAirconMode(getActivity(), AcMode.dry);
                    if (AirconHelper.refreshTargetTemperature()) {
                        showTemperature(AirconHelper.getTargetTemperature());
                    }
                    if (AirconHelper.isTemperatureControlAvailable()) {
                        thermometer.setDisabled(false, AirconHelper.getTargetTemperature());
                        return;
                    }
                    thermometer.setDisabled(true, AirconHelper.getTargetTemperature());
                    return;
                // Both fan variants share this case. fanModeButton is whichever variant is
                // currently shown, so it is the one that gets checked.
                case R.id.mode_fan_four_mode:
                case R.id.mode_fan_three_mode:
                    fanModeButton.setChecked(true);
                    updateModeButtons(AcMode.vent);
                    AirconHelper.setAirconMode(getActivity(), AcMode.vent);
                    if (AirconHelper.refreshTargetTemperature()) {
                        showTemperature(AirconHelper.getTargetTemperature());
                    }
                    if (AirconHelper.isMyZoneInRange()) {
                        thermometer.setDisabled(false, AirconHelper.getTargetTemperature());
                        return;
                    }
                    thermometer.setDisabled(true, AirconHelper.getTargetTemperature());
                    return;
                case R.id.mode_heating:
                    heatButton.setChecked(true);
                    updateModeButtons(AcMode.heat);
                    AirconHelper.setAirconMode(getActivity(), AcMode.heat);
                    if (AirconHelper.refreshTargetTemperature()) {
                        showTemperature(AirconHelper.getTargetTemperature());
                    }
                    thermometer.setDisabled(false, AirconHelper.getTargetTemperature());
                    return;
                default:
                    return;
            }
        }
        // timer toggle and start timer buttons
        AirconHelper.updateCountDown(getActivity(), AirconHelper.isAirconOn(), null, timerToggleButton, startTimerButton);
    }

    /**
     * Toggles power by inverting AirconHelper's current state rather than reading the button. The
     * warnings are then refreshed, because the FreshAir status only shows while the aircon is on.
     * Any countdown is cancelled, and the toggles are restyled for on or off.
     */
    @Override
    public void onChanged(ViewPowerToggleButton button) {
        AirconHelper.setAirconPower(getActivity(), !AirconHelper.isAirconOn());
        updateWarnings();
        AirconHelper.cancelCountDown(getActivity(), null, timerToggleButton, startTimerButton);
        updateModeButtons(AirconHelper.getAirconMode());
    }

    /**
     * Starts from the text's current colour, so an interrupted animation continues from where it
     * stopped instead of jumping. The animator is cancelled first, and the listener gets the same
     * endpoints, because it blends the colours itself from the fraction. For example, at fraction
     * 0.5 of the 2000 ms run, the views show the halfway ARGB blend.
     */
    private void animateTextColor(int colorResourceID) {

        int startColor = temperatureText.getCurrentTextColor();
        int endColor = ResourcesCompat.getColor(getResources(), colorResourceID, null);

        colorAnimator.cancel();
        colorAnimator.setIntValues(startColor, endColor);
        colorAnimator.setDuration(2000); // milliseconds
        colorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        colorListener.setColorRange(startColor, endColor);
        // Removing before adding keeps exactly one registration, even though this method runs on
        // every mode refresh.
        colorAnimator.removeUpdateListener(colorListener);
        colorAnimator.addUpdateListener(colorListener);
        colorAnimator.start();
    }

    /**
     * Checks only the toggle that matches acMode and unchecks the rest. colorInt starts as the off
     * colour, and each matching branch overwrites it, so any mode other than cool, heat, vent or
     * dry keeps the off colour. Only the visible fan variant is checked or unchecked. Both
     * variants are restyled, however: mode drawables and a colour state list when on, and neutral
     * drawables with dark grey text when off.
     */
    private void updateModeButtons(AcMode acMode) {
        int colorInt = 0;
        powerButton.setMode(acMode);

        if (acMode == AcMode.cool) {
            coolButton.setChecked(true);
            colorInt = R.color.cool;
        } else {
            coolButton.setChecked(false);
            colorInt = R.color.mode_off_gradient_start;
        }

        if (acMode == AcMode.heat) {
            heatButton.setChecked(true);
            colorInt = R.color.heat;
        } else {
            heatButton.setChecked(false);
        }

        if (acMode == AcMode.vent) {
            fanModeButton.setChecked(true);
            colorInt = R.color.fan;
        } else {
            fanModeButton.setChecked(false);
        }

        if (acMode == AcMode.dry) {
            dryButton.setChecked(true);
            colorInt = R.color.dry;
        } else {
            dryButton.setChecked(false);
        }

        // When the aircon is off, the text fades to the off colour whatever the mode, even though
        // the matching toggle stays checked.
        if (AirconHelper.isAirconOn()) {

            animateTextColor(colorInt);
            coolButton.setBackgroundResource(R.drawable.left_blue_button);
            coolButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));
            heatButton.setBackgroundResource(R.drawable.mode_heating_button);
            heatButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));
            fanFourModeButton.setBackgroundResource(R.drawable.mode_fan_button);
            fanFourModeButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));
            dryButton.setBackgroundResource(R.drawable.mode_dry_button);
            dryButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));
            fanThreeModeButton.setBackgroundResource(R.drawable.right_green_button);
            fanThreeModeButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));

        } else {
            animateTextColor(R.color.mode_off_gradient_start);
            coolButton.setBackgroundResource(R.drawable.left_button);
            coolButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.darkgrey, null));
            heatButton.setBackgroundResource(R.drawable.middle_button);
            heatButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.darkgrey, null));
            fanFourModeButton.setBackgroundResource(R.drawable.middle_button);
            fanFourModeButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.darkgrey, null));
            dryButton.setBackgroundResource(R.drawable.right_button);
            dryButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.darkgrey, null));
            fanThreeModeButton.setBackgroundResource(R.drawable.right_button);
            fanThreeModeButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.darkgrey, null));
        }
    }


    /**
     * The labels are replaced only when the count must change: four with auto when it is
     * available, otherwise three. The enum is then mapped to an index. For example, medium maps to
     * 1 and auto to 3, the same order onValueChanged decodes.
     */
    private void updateFanSpeed(FanSpeed fan) {

        if (AirconHelper.isAutoFanAvailable()) {
            if (fanSpeedView.labelCount != 4) {
                String[] labels = new String[]{"low", "medium", "high", "auto"};
                fanSpeedView.setLabels(labels);
            }
        } else {
            if (fanSpeedView.labelCount != 3) {
                String[] labels = new String[]{"low", "medium", "high"};
                fanSpeedView.setLabels(labels);
            }
        }
        switch (fan) {
            case low:
                fanSpeedView.setState(0);
                break;
            case medium:
                fanSpeedView.setState(1);
                break;
            case high:
                fanSpeedView.setState(2);
                break;
            case auto:
                fanSpeedView.setState(3);
                break;
        }
    }

    /**
     * Maps the view's index back to a FanSpeed, sends it, and redraws. For example, 2 sends high.
     * Indexes outside 0 to 3 are ignored.
     */
    @Override
    public void onValueChanged(int speed) {
        Log.d(LOG_TAG, "Fan speed change " + String.valueOf(speed));
        switch (speed) {
            case 0:
                AirconHelper.setFanSpeed(getActivity(), FanSpeed.low);
                updateFanSpeed(FanSpeed.low);
                break;
            case 1:
                AirconHelper.setFanSpeed(getActivity(), FanSpeed.medium);
                updateFanSpeed(FanSpeed.medium);
                break;
            case 2:
                AirconHelper.setFanSpeed(getActivity(), FanSpeed.high);
                updateFanSpeed(FanSpeed.high);
                break;
            case 3:
                AirconHelper.setFanSpeed(getActivity(), FanSpeed.auto);
                updateFanSpeed(FanSpeed.auto);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTemperatureChange(ViewThermometer thermometer, float value) {
        Log.d(LOG_TAG, "Temperature Value " + String.valueOf(value));
        changeTemperature(Float.valueOf(value));
    }


    /**
     * Broadcasts are dropped when no view exists or the weak reference has been cleared.
     */
    private static class DataUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (activeInstance != null) {
                AirconFragment thisFragment = activeInstance.get();
                if (thisFragment == null) {
                    return;
                }

                final String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        // can arrive from zone or aircons update
                        case "com.renrilin.advantage.systemDataUpdate":
                        case "com.renrilin.advantage.zoneDataUpdate":
                        case "com.renrilin.advantage.numberOfAirconsUpdate":
                            // An IllegalStateException from the refresh is logged instead of
                            // propagating out of onReceive.
                            try {
                                thisFragment.updateButtons();
                            } catch (IllegalStateException e) {
                                Log.e(LOG_TAG, "Crash averted onRec");
                                Messages.logError(e);
                            }
                            break;
                        // can arrive from clock and schedule updates
                        case "com.renrilin.advantage.clockDataUpdate":
                        case "com.renrilin.advantage.scheduleDataUpdate":
                    }
                } else {
                    Log.d(LOG_TAG, "Warning null intent.getAction");
                }
            }
        }
    }

    // Animates the mode colour of the temperature text, fan speed labels and thermometer
    private static class ColorAnimationListener implements ValueAnimator.AnimatorUpdateListener {
        private final ArgbEvaluator evaluator = new ArgbEvaluator();
        private int startColor;
        private int endColor;

        /**
         * Must be called with the animator's own endpoints before each start, because
         * onAnimationUpdate ignores the animator's value.
         */
        void setColorRange(int newStartColor, int newEndColor) {
            startColor = newStartColor;
            endColor = newEndColor;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            if (activeInstance != null) {
                AirconFragment fragment = activeInstance.get();
                if (fragment == null) {
                    return;
                }

                // Blends startColor to endColor by the interpolated fraction. Fraction 0 gives the
                // start colour and 1 gives the end colour.
                int color = (int) evaluator.evaluate(valueAnimator.getAnimatedFraction(), startColor, endColor);
                fragment.temperatureText.setTextColor(color);
                fragment.fanSpeedView.setSelectedLabelColor(color);
                fragment.thermometer.setProgressColour(color);
            }
        }
    }
}
