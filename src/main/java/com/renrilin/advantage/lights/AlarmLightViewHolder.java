/*
 * Binds a row to a light in the alarm editor's copy in LightStore and writes the checkbox state
 * back into that copy. Every read and write of the copy runs under the MasterStore.class lock.
 * lightId, set at bind time, is how later clicks and re-attachment find the light again.
 */
package com.renrilin.advantage.lights;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.data.LightStore;
import com.renrilin.advantage.mode.OnOffState;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

/**
 * Row for one light in the MyTime (alarm) editor. The checkbox includes the light in the alarm;
 * the change stays in the editor's copy until the alarm is saved. An excluded light is faded.
 */
class AlarmLightViewHolder extends LightBaseViewHolder {
    /**
     * Empty until bindPosition finds a light; clicks and re-attachment look the light up by this
     * id.
     */
    private String lightId = "";
    private final TextView nameView;
    private final ViewLightInEditSceneBackground backgroundView;
    private final CheckBox enabledCheckBox;

    AlarmLightViewHolder(View itemView, int viewType) {
        super(itemView);
        nameView = itemView.findViewById(R.id.light_name);
        backgroundView = itemView.findViewById(R.id.light_name_background);
        enabledCheckBox = itemView.findViewById(R.id.light_checkbox_image);
        enabledCheckBox.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        synchronized (MasterStore.class) {
            LightStore lightStore = MasterStore.getInstance().lightStores.lightStore;
            Light light = lightStore.getLightForAlarmEdit(lightId);
            if (light == null) {
                return;
            }
            // the checkbox has already flipped when the click arrives
            light.enableInScene = enabledCheckBox.isChecked();
            // Lets the store recompute the group's included state from this light's new flag
            // before the row is redrawn.
            lightStore.checkAndUpdateGroupIncludedStateInEditSceneForALight(light);
            // Redraws so that the fade matches the new flag.
            bindLightData(light);
        }
    }

    @Override
    public void bindPosition(int position) {
        synchronized (MasterStore.class) {
            // A position with no light leaves the previous id and drawing as they were.
            Light light = MasterStore.getInstance().lightStores.lightStore.getLightAtPositionForAlarmEdit(position);
            if (light != null) {
                lightId = light.id;
                bindLightData(light);
            }
        }
    }

    /**
     * Draws the row from the editor's copy when it comes on screen.
     */
    void registerBroadcasts() {
        synchronized (MasterStore.class) {
            Light light = MasterStore.getInstance().lightStores.lightStore.getLightForAlarmEdit(lightId);
            if (light != null) {
                bindLightData(light);
            }
        }
    }

    /**
     * Nothing to release: the row takes its data from the editor's copy only.
     */
    void unregisterBroadcasts() {
    }

    private void bindLightData(Light light) {
        nameView.setText(light.name);
        // A light with no value is drawn at 100.
        backgroundView.setState(OnOffState.on.equals(light.state),
                light.value == null ? 100 : light.value, false);
        // A null enableInScene counts as excluded, so the box is unticked and the row drawn at 0.3
        // alpha.
        boolean included = Boolean.TRUE.equals(light.enableInScene);
        enabledCheckBox.setChecked(included);
        float alpha = included ? 1.0f : 0.3f;
        nameView.setAlpha(alpha);
        backgroundView.setAlpha(alpha);
    }
}
