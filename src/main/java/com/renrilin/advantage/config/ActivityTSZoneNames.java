/*
 * Walks the user through naming each wanted zone and stores every name in
 * commissioningData.zoneNames at the current zone number. showZone sets the current zone and fills
 * the input and the title. saveAndAdvance stores the typed name and then either moves up one zone
 * or, after the last zone, launches the next commissioning step. The back button steps down one
 * zone, and from zone 1 it returns to the zone count screen.
 */
package com.renrilin.advantage.config;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.myair4.R;

// This activity manages wanted zone names
public class ActivityTSZoneNames extends BaseCommissioningActivity
{
    /**
     * Loaded from the launching intent in onCreate and handed on to each next screen, so it
     * carries the names edited here.
     */
    private static CommissioningData commissioningData;
    /**
     * The zone currently being named; only showZone changes it, and it indexes zoneNames.
     */
    private Integer zoneNumber;
    private EditText zoneNameInput;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setContentView(R.layout.tszone_names);

        commissioningData = getIntent().getParcelableExtra(BaseCommissioningActivity.DATA_IDENTIFIER);

        Button btnBack = findViewById(R.id.buttonBack);
        btnBack.setOnClickListener(this);
        Button btnDoneNext = findViewById(R.id.buttonDoneNext);
        btnDoneNext.setOnClickListener(this);
        Button buttonClear = findViewById(R.id.buttonClear);
        buttonClear.setOnClickListener(this);

        zoneNameInput = findViewById(R.id.tsZoneName);
        zoneNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    saveAndAdvance();
                }
                // Returning false leaves the editor's default handling of the action in place
                // after the save.
                return false;
            }
        });
        titleText = findViewById(R.id.txtTSTitleString);
        zoneNameInput.setFocusable(true);
        zoneNameInput.setFocusableInTouchMode(true);
        zoneNameInput.requestFocus();
        InputMethodManager imgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(zoneNameInput, InputMethodManager.SHOW_IMPLICIT);

        // Starts at zone 1 or at the highest wanted zone; since saveAndAdvance only moves upward,
        // starting at the top reaches the end after one save.
        if (commissioningData.zoneNamesLowestFirst)
        {
            zoneNumber = 1;
        }
        else
        {
            zoneNumber = commissioningData.numZonesWanted;
        }
        showZone(zoneNumber);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonBack:
                if (zoneNumber > 1) {
                    showZone(zoneNumber - 1);
                } else {
                    launch(ActivityTSNumZones.class, commissioningData);
                }
                break;
            case R.id.buttonClear:
                zoneNameInput.setText("");
                break;
            case R.id.buttonDoneNext:
                saveAndAdvance();
                break;
        }
    }

    private void saveAndAdvance() {
        Editable dataInput = zoneNameInput.getText();
        String nameToStore = null;
        if (dataInput != null) {
            nameToStore = dataInput.toString();
        }
        // Empty input keeps the stored name, so a default such as "ZONE 3" remains when the user
        // types nothing.
        if (nameToStore != null && !nameToStore.isEmpty()) {
            commissioningData.zoneNames[zoneNumber] = nameToStore;
        }
        if (zoneNumber < commissioningData.numZonesWanted) {
            showZone(zoneNumber + 1);
            zoneNameInput.requestFocus();
            // The keyboard is requested 50 ms after the refocus, posted on the input view rather
            // than shown at once.
            zoneNameInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(zoneNameInput, 0);
                }
            }, 50);
        } else { // finished zone names
            // With no zones wanted, the constant-zone count is forced to 0 and the constants
            // screen is skipped in favour of the dealer PIN screen.
            if (commissioningData.numZonesWanted == 0) {
                commissioningData.numConstantZonesWanted = 0;
                launch(ActivityTSDealerPIN.class, commissioningData);
            } else {
                launch(ActivityTSNumConstants.class, commissioningData);
            }
        }
    }

    private void showZone(Integer zoneNumParam) {
        zoneNumber = zoneNumParam;
        // Default names take the form "ZONE n", so zone 4 gives "ZONE 4"; a zone still holding its
        // default shows an empty input instead of that text.
        String defaultName = "ZONE " + zoneNumber.toString();
        if (commissioningData.zoneNames[zoneNumber].equals(defaultName)) {
            zoneNameInput.setText("");
        } else {
            zoneNameInput.setText(commissioningData.zoneNames[zoneNumber], TextView.BufferType.EDITABLE);
        }
        Editable text = zoneNameInput.getText();
        // A non-empty existing name is fully selected, so typing replaces it.
        if (text != null && (!text.toString().isEmpty())) {
            zoneNameInput.selectAll();
        }
        titleText.setText(getResources().getString(R.string.tsZoneNameInstructionString) + " " + zoneNumber.toString());
    }
}
