/*
 * Lets the user rename a light or scene and move a light into another group or into a newly
 * created one. onResume unblocks light updates in the shared store, registers a local broadcast
 * receiver and calls showLight with the id held in ActivityMain.snackBarMessage; showLight fills
 * both edits and calls updateGroupButtons to lay out up to ten group toggles. The selection is
 * kept in selectedLightId and selectedGroupId, where "new" means a group still to be created; the
 * toggles, the group edit's focus handler and the receiver change it, and saveChanges reads it to
 * rename and move the light before returning to the wizard screen. Methods that read the store
 * first lock MasterStore.class. onPause clears the selection and unregisters the receiver.
 */
package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.BaseAirFragment;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.DataStores;
import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LightRenameFragment extends BaseAirFragment implements View.OnClickListener, View.OnFocusChangeListener,
		ToggleButton.OnCheckedChangeListener {
	
	private final static String logTag = "LightRenameFragment";
	
	private EditText sceneNameEdit;
	private EditText groupNameEdit;
    private View groupLayout;
    private LinearLayout newGroupLayout;
	/**
	 * Index i holds the toggle for group number i as passed to getGroupByNumber, so list order
	 * must match groupButtonIds.
	 */
	private final ArrayList<ToggleButton> groupButtons = new ArrayList<>(10);
	/**
	 * Created once per fragment instance and registered and unregistered on each resume and pause.
	 */
	private final LightReceiver lightReceiver = new LightReceiver(this);
	
	/**
	 * The order of these ten ids fixes which group number each toggle shows, from 0 to 9.
	 */
	private static final int[] groupButtonIds = new int[]{
		R.id.group1,
		R.id.group2,
		R.id.group3,
		R.id.group4,
		R.id.group5,
		R.id.group6,
		R.id.group7,
		R.id.group8,
		R.id.group9,
		R.id.group10
    };

	/* State variables */
	private String selectedGroupId = "";
	/**
	 * selectedGroupId and selectedLightId are both set back to "" by resetSelection on pause.
	 */
	private String selectedLightId = "";

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = 
				inflater.inflate(R.layout.fragment_lights_rename_light, container, false);

		// A missing view throws here and is only logged, so fields can stay null; onResume treats
		// a null sceneNameEdit as the sign to go back to the wizard.
		try{

			// Setup scene name edit text
			sceneNameEdit = view.findViewById(R.id.editScene);
			sceneNameEdit.setOnClickListener(this);
			sceneNameEdit.setSelectAllOnFocus(true);
			
			// Setup group name edit text
			groupNameEdit = view.findViewById(R.id.editGroup);
			groupNameEdit.setOnClickListener(this);
			groupNameEdit.setSelectAllOnFocus(true);

			// Setup save button
			view.findViewById(R.id.btnSave).setOnClickListener(this);
			
			// Setup cancel button
			view.findViewById(R.id.btnCancel).setOnClickListener(this);

			// Group buttons
			groupLayout = view.findViewById(R.id.light_rename_group_layout);
			// onCreateView can run again for the same fragment, so toggles from the old view are
			// dropped and indices start again at 0.
			groupButtons.clear();
			for (int groupId : groupButtonIds) {
				ToggleButton button = view.findViewById(groupId);
				button.setOnCheckedChangeListener(this);
				// Adding at size() appends, keeping list index equal to position in
				// groupButtonIds.
				groupButtons.add(groupButtons.size(), button);
			}

			newGroupLayout = view.findViewById(R.id.light_rename_new_group);
			
		} catch (NullPointerException e) {
			Messages.logNonFatal(e);
		}

		return view;
	}
	
	@Override
    public void onResume() {
    	super.onResume();

		synchronized (MasterStore.class) {
			MasterStore globalStore = MasterStore.getInstance();
			globalStore.lightStores.lightStore.setBlockLightUpdates(getContext(), false);
		}
		// The receiver sends a state update to showLight and a group update to updateGroupButtons.
		IntentFilter statusFilter = new IntentFilter("com.renrilin.advantage.lightStateUpdate");
		statusFilter.addAction("com.renrilin.advantage.lightGroupUpdate");
    	LocalBroadcastManager.getInstance(getContext()).registerReceiver(lightReceiver, statusFilter);
		
		// Show the selected light
		if(sceneNameEdit != null){
			// The id of the light to edit is read from the snack bar message held by ActivityMain.
			String snackBarMessage = ActivityMain.snackBarMessage.get();
			showLight(snackBarMessage);
			
		} else {
			// Views were not set up, go back to the wizard
			Messages.showMainMessage(getActivity(), "FragmentLightsWizard", 0);
		}
    	
    }

	/**
	 * The name comes from the group count, e.g. 3 groups gives "Group 4".
	 */
	private String buildNewGroupName(final MasterStore globalStore) {
		return "Group " + (globalStore.lightStores.lightStore.numberOfGroups() + 1);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		synchronized (MasterStore.class) {
			MasterStore globalStore = MasterStore.getInstance();

			Light light = globalStore.lightStores.lightStore.getLight(selectedLightId);
			// Focus changes are ignored while no stored light matches selectedLightId, e.g. after
			// resetSelection.
			if (light == null) {
				Log.d(logTag, "onFocusChange - dataLight is null!");
				return;
			}

			// Focusing the group name unchecks every toggle and selects "new". Losing focus with
			// an empty name while "new" is still selected falls back to the first toggle.
			switch(view.getId()){
				case R.id.editGroup:
					if (hasFocus) {
						// Unchecking here calls onCheckedChanged with false, which does nothing;
						// making every toggle clickable again undoes the lock onCheckedChanged put
						// on the checked one.
						for (ToggleButton button : groupButtons) {
							button.setChecked(false);
							button.setClickable(true);
						}
						view.setBackgroundResource(R.drawable.round_button_orange_pressed);
						selectedGroupId = "new";
						// A name the user already typed is kept; only an empty edit gets the
						// default.
						if (groupNameEdit.getText().toString().isEmpty()) {
							groupNameEdit.setText(buildNewGroupName(globalStore));
						}
						groupNameEdit.selectAll();
					} else {
						if (groupNameEdit.getText().toString().isEmpty() && "new".equals(selectedGroupId)) {
							view.setBackgroundResource(R.drawable.round_button);
							// Checking the first toggle runs onCheckedChanged, which sets
							// selectedGroupId from group 0, or "new" if that slot is empty, clears
							// the group edit and focuses the scene edit.
							groupButtons.get(0).setChecked(true);
							groupButtons.get(0).setClickable(false);
						}
					}
					break;
				case R.id.editScene:
					if (!hasFocus) {
						// A blank or whitespace-only name is put back to the stored name when
						// focus leaves.
						if (sceneNameEdit.getText().toString().trim().isEmpty()) {
							sceneNameEdit.setText(light.name);
						}
					}
					break;
				default:
					break;
			}
		}
	}
	
	private void showLight(final String lightId) {

		synchronized (MasterStore.class) {
			MasterStore globalStore = MasterStore.getInstance();

			Light light = globalStore.lightStores.lightStore.getLight(lightId);
			// An unknown id leaves the screen as it was and does not change selectedLightId.
			if (light == null) {
				return;
			}

			// Calculate whether this is group or light
			if(light.type == 1){ // scene
				// Only type 1 hides the group row; every other type shows it.
				groupLayout.setVisibility(View.GONE);
			} else {
				groupLayout.setVisibility(View.VISIBLE);
			}

			// Give keyboard focus to scene name and open keyboard
			sceneNameEdit.requestFocus();
			InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(sceneNameEdit, InputMethodManager.SHOW_IMPLICIT);

			sceneNameEdit.setText(light.name);
			// All text is selected so typing replaces the current name.
			sceneNameEdit.selectAll();

			sceneNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						saveChanges();
					}
					// Returning false lets the editor's default Done handling run after saving.
					return false;
				}
			});
			sceneNameEdit.setOnFocusChangeListener(this);

			// Emptying the group edit makes the next focus on it fill in a fresh default name.
			groupNameEdit.setText("");
			groupNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						saveChanges();
					}
					return false;
				}
			});
			groupNameEdit.setOnFocusChangeListener(this);

			// Set only after the views are filled; onFocusChange and saveChanges look up the light
			// by this id.
			selectedLightId = lightId;

			// This also replaces selectedGroupId with the group the store holds for the light.
			updateGroupButtons(globalStore.lightStores);
		}

	}

	/**
	 * Empty slots are hidden by rows of three: with numberOfGroups() = 4, slot 5 gives 5/3 = 1,
	 * not above 4/3 = 1, so it stays INVISIBLE and keeps its space, while slot 6 gives 2 > 1 and
	 * is GONE.
	 */
	private void updateGroupButtons(DataStores stores) {

		selectedGroupId = stores.lightStore.getGroupIdOfLight(selectedLightId);

		int buttonId = 0;
		for (ToggleButton groupButton : groupButtons) {
			final Light group = stores.lightStore.getGroupByNumber(buttonId);
			if (group == null) {// Empty or scene
				// If groups full, hide buttons (not use)
				if (buttonId / 3 > stores.lightStore.numberOfGroups() / 3) {
					groupButton.setVisibility(View.GONE);
				} else {
					groupButton.setVisibility(View.INVISIBLE);
				}
			} else {
				groupButton.setVisibility(View.VISIBLE);

                // set text
                setButtonLabel(groupButton, group.name);

				// Check selection
				if (group.id.equals(selectedGroupId)) {
					groupButton.setChecked(true);
				}
			}
			buttonId++;
		}

		// If there is a new group option, show it and hide button 10
		if (stores.lightStore.getGroupByNumber(9) == null) {
			groupButtons.get(9).setVisibility(View.GONE);
			newGroupLayout.setVisibility(View.VISIBLE);
		} else {// 10 groups, show button 10 and not new group
			newGroupLayout.setVisibility(View.GONE);
		}
	}

    // Set all three text properties to ensure a visible label!
    private void setButtonLabel(ToggleButton groupButton, final String groupName) {
        // A ToggleButton replaces its text with textOn or textOff when its checked state changes,
        // so all three must hold the name.
        groupButton.setText(groupName);
        groupButton.setTextOff(groupName);
        groupButton.setTextOn(groupName);
    }

	@Override
	public void onPause() {
		super.onPause();
		
        // Hides the keyboard and clears both ids, so nothing from this light carries over until
        // showLight runs again.
        resetSelection();
        
		try {
			// A failing unregister is logged rather than thrown.
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(lightReceiver);
		} catch (IllegalArgumentException e) {
			Messages.logError(e);
		}

	}
	
	private void saveChanges() {
		// Text is read and trimmed before the store lock is taken.
		final String sceneName = sceneNameEdit.getText().toString().trim();
		final String groupName = groupNameEdit.getText().toString().trim();

		synchronized (MasterStore.class) {
			MasterStore globalStore = MasterStore.getInstance();
			final Light light = globalStore.lightStores.lightStore.getLight(selectedLightId);

			if (light == null) {
                Log.d(logTag, "Asked to save light or group " + selectedLightId + " but is doesn't exist");
				// Outside demo mode the screen stays open and nothing is saved.
				if (Messages.isDemo()) {
					// Back out gracefully
					Messages.showMainMessage(getActivity(), "FragmentLightsWizard", 0);
				}
				return;
			}

			String escapedSceneName = sceneName;
			// An empty name falls back to the stored one, and renameLight runs only when the name
			// really differs.
			if (sceneName.isEmpty()){
                Log.d(logTag, "Asked to save light " + selectedLightId + " but name is empty - reverting name");
				escapedSceneName = light.name;
			}
			
			Log.d(logTag, " Saving light/group "+selectedLightId+" as "+ escapedSceneName + " in group "+selectedGroupId);
			
			if (!light.name.equals(escapedSceneName)) {// Change name
				renameLight(getActivity(), light, escapedSceneName);
			}

			// Handle move group
			final String existingGroup = globalStore.lightStores.lightStore.getGroupIdOfLight(selectedLightId);
			String nameForNewGroup;
			// A new group with an empty edit gets the default name; nameForNewGroup is only used
			// when selectedGroupId is "new".
			if ("new".equals(selectedGroupId) && groupName.isEmpty()){
				nameForNewGroup = buildNewGroupName(globalStore);
			} else {
				nameForNewGroup = groupName;
			}
			if (existingGroup != null && !existingGroup.equals(selectedGroupId)) {
				moveLightToGroup(getActivity(), light, selectedGroupId, 100, nameForNewGroup);
			}
		}
		
		// Reached after any save that found the light, even when nothing changed, and runs after
		// the lock is released.
		Messages.showMainMessage(getActivity(), "FragmentLightsWizard", 0);
		
	}
	
	/**
	 * Changes the stored Light in place: the new name is visible in the store at once, while
	 * state, value and relay are nulled before LightController.setLightName receives it.
	 */
	private void renameLight(final Context context, final Light groupOrLight, final String newName) {
		
		groupOrLight.name = newName;
		groupOrLight.state = null;
		groupOrLight.value = null;
		groupOrLight.relay = null;
		LightController lightController = LightController.getInstance();
        lightController.setLightName(context, groupOrLight);
		
	}
	
	/**
	 * For "new", the group is added to the store with a generated "g" id and the light put in it
	 * before any message is sent; the naming message then goes out before setLightToGroup.
	 * Messages are built under the lock and sent after it is released.
	 */
	private void moveLightToGroup(final Context context, final Light light, final String newGroupId, final int pos, final String newGroupName) {
		final String url;
		String groupId = null;
		String newGroupParams;
		String params;

		synchronized (MasterStore.class) {
			MasterStore globalStore = MasterStore.getInstance();

			if (newGroupId.equals("new")) {// First create new group and set name
				final Light newGroup = new Light();
				groupId = LightController.getInstance().generateUniqueId("g");
				newGroup.id = groupId;
				newGroup.workOutType();
				newGroup.name = newGroupName;
				globalStore.lightStores.lightStore.addGroup(newGroup);
				globalStore.lightStores.lightStore.addLightToGroup(light.id, groupId);
				newGroupParams = "id=" + groupId + "&name=" + newGroupName;
				url = "setLightNewGroupName";
			} else {
				groupId = newGroupId;
				newGroupParams = null;
				url = null;
			}
			// E.g. light "l1" to group "g2" at position 100 gives "id=l1&groupId=g2&position=100".
			params = "id=" + light.id + "&groupId=" + groupId + "&position=" + pos;
		}
		if (url != null) {
			Log.d(logTag, url + "?" + newGroupParams);
			Messages.sendMessage(context, url, newGroupParams);
		}
		Log.d(logTag, "setLightToGroup?" + params);
		Messages.sendMessage(context, "setLightToGroup", params);
		
	}
	
	private void resetSelection(){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		// The keyboard is only hidden when the views were created.
		if(sceneNameEdit != null){
			imm.hideSoftInputFromWindow(sceneNameEdit.getWindowToken(), 0);
		}
		selectedLightId = "";
		selectedGroupId = "";
	}

	// Called when group button has changed
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecks, including those made by setChecked(false) below, fall through and change
		// nothing.
		if (isChecked) {
			synchronized (MasterStore.class) {
				MasterStore globalStore = MasterStore.getInstance();

				// Search group buttons for check=true
				int buttonId = 0;
				for (ToggleButton button : groupButtons) {
					final Light group = globalStore.lightStores.lightStore.getGroupByNumber(buttonId);

					if (buttonView.equals(button)) {
						// The chosen toggle can no longer be clicked, so tapping it again cannot
						// leave no group selected.
						button.setClickable(false);
						if (group == null) {
							// Picking an empty slot means creating a new group on save.
							selectedGroupId = "new";
						} else {
							selectedGroupId = group.id;
						}
					} else if (button.isChecked()) {
						// The previous choice becomes clickable again and gets its label back,
						// "New" for an empty slot.
						button.setChecked(false);
						button.setClickable(true);
						if (group == null) {
							setButtonLabel(button, "New");
						} else {
							setButtonLabel(button, group.name);
						}
					}
					buttonId++;
				}
			}

			// Escape any new group edit just in case
			groupNameEdit.setText("");
			groupNameEdit.setBackgroundResource(R.drawable.round_button);
			// Taking focus from the group edit runs onFocusChange with false; selectedGroupId now
			// holds the group just set, so the fallback to the first toggle is not taken unless
			// the empty slot set it to "new".
			sceneNameEdit.requestFocus();
		}
	}
	
	@Override
	public void onClick(View view) {

		switch(view.getId()){
			case R.id.editGroup:
				// Clearing and then requesting focus runs onFocusChange again even when the edit
				// already had focus, e.g. to refill the default group name.
				groupNameEdit.clearFocus();
				groupNameEdit.requestFocus();
				break;
			case R.id.editScene:
				sceneNameEdit.clearFocus();
				sceneNameEdit.requestFocus();
				break;
			case R.id.btnSave:
				saveChanges();
				break;
			case R.id.btnCancel:
				// Cancel leaves the store untouched and slides back to the wizard.
				Messages.showMainMessage(getActivity(), "FragmentLightsWizard", R.anim.slide_out_left);
				break;
			default:
				break;
		}
	}

	/**
	 * Static with a weak reference so the registration does not keep the fragment alive;
	 * broadcasts after it is collected are ignored.
	 */
	private static class LightReceiver extends BroadcastReceiver {

        private final WeakReference<LightRenameFragment> fragmentRef;

        LightReceiver(LightRenameFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
		public void onReceive(Context context, Intent intent) {
            LightRenameFragment fragment = fragmentRef.get();
            if (fragment == null){
                return;
            }

			synchronized (MasterStore.class) {
				MasterStore globalStore = MasterStore.getInstance();

				String action = intent.getAction();
				if (action != null) {// compare with constants
					switch (action) {
						case "com.renrilin.advantage.lightStateUpdate":
							// The light id comes from the "roomId" extra.
							String lightId = intent.getStringExtra("roomId");
							if (globalStore.lightStores.lightStore.getLight(lightId) != null) {

								// Default type if necessary
								if (globalStore.lightStores.lightStore.getLight(lightId).type == null) {
									globalStore.lightStores.lightStore.getLight(lightId).workOutType();
								}

								final int lightType = globalStore.lightStores.lightStore.getLight(lightId).type;
								// Only types 2 and 3 refresh the screen, and showLight then
								// switches editing to that light.
								if (lightType == 2 || lightType == 3) {
									Log.d(logTag, "Updating rename screen with " + lightId);
									fragment.showLight(lightId);
								}
							} else {
								Log.d(logTag, "null dataLight:" + lightId);
							}
							break;
						case "com.renrilin.advantage.lightGroupUpdate":
							// A group update only rebuilds the toggles and the selection from the
							// store.
							fragment.updateGroupButtons(globalStore.lightStores);
							break;
						default:
							break;
					}
				} else {
					Log.d(logTag, "Warning null intent.getAction");
				}
			}
		}
	}


}
