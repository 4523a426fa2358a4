package com.renrilin.advantage.config;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.myair4.R;

/**
 * Wizard screen that assigns a zone to each constant slot in turn, from 1 up to
 * numConstantZonesWanted (at most 3, since constantZones is read at indexes 1 to 3). The fields
 * are static, so each new instance overwrites what an earlier one held.
 */
public class ActivityTSConstantZones extends BaseCommissioningActivity {
    // the commissioningData is seeded by the calling activity and then passed back to it after
    // processing.
    private static CommissioningData commissioningData;

    // the current zone that has to have a Constant Zone number entered.
    private static Integer currentZone;

    /**
     * Indexed by zone number 1 to 10; index 0 is never set, so a zone number of 0 must never reach
     * this array.
     */
    private final Button[] zoneButtons = new Button[11];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsconstant_zones);

        // get our configuration data from the calling activity
        commissioningData = this.getIntent().getParcelableExtra
                ("com.renrilin.advantage.COMMISSIONING_DATA");

        zoneButtons[1] = findViewById(R.id.button1Zone);
        zoneButtons[2] = findViewById(R.id.button2Zones);
        zoneButtons[3] = findViewById(R.id.button3Zones);
        zoneButtons[4] = findViewById(R.id.button4Zones);
        zoneButtons[5] = findViewById(R.id.button5Zones);
        zoneButtons[6] = findViewById(R.id.button6Zones);
        zoneButtons[7] = findViewById(R.id.button7Zones);
        zoneButtons[8] = findViewById(R.id.button8Zones);
        zoneButtons[9] = findViewById(R.id.button9Zones);
        zoneButtons[10] = findViewById(R.id.button10Zones);

        // Every index 1 to 10 must have been filled above, or the listener call throws.
        for (Integer i = 1; i <= 10; ++i)
            zoneButtons[i].setOnClickListener(this);

        Button btn = findViewById(R.id.buttonBack);
        btn.setOnClickListener(this);

        btn = findViewById(R.id.buttonDoneNext);
        btn.setOnClickListener(this);

        // Coming forward starts at slot 1; coming back from the PIN screen (which clears this
        // flag) starts at the last wanted slot.
        if(commissioningData.constantZonesLowestFirst) {
            currentZone = 1;
        } else {
            currentZone = commissioningData.numConstantZonesWanted;
        }

        // zoneNames is 1-based, and numZonesWanted above 10 would run past the button array.
        for (Integer i = 1; i <= commissioningData.numZonesWanted; ++i) {
            zoneButtons[i].setText(i + ".\n" + commissioningData.zoneNames[i]);
        }

        showZoneTitle(currentZone);

        // enable the buttons based on which wall controllers are allowed.
        updateZoneButtons();
    }


    // sets the colour of the button for the current zone, and un-highlight it if necessary
    // for the previous one
    void highlightZone(Integer prevZone, Integer currZone) {
        // cycle through all the buttons and turn them dark
        for (Integer i = 1; i <= 10; ++i) {
            zoneButtons[i].setSelected(false);
        }

        // make the previously chosen zone available again
        if (prevZone != 0 && !prevZone.equals(currZone))
            if (prevZone <= commissioningData.numZonesWanted)
                zoneButtons[prevZone].setVisibility(View.VISIBLE);

        // prevZone of 0 means the slot had no zone yet, so there is no button to restore.
        zoneButtons[currZone].setSelected(true);
    }


    /**
     * Shows only the first numZonesWanted buttons, selects or picks a zone for the current slot,
     * then hides zones held by the other slots. The hiding must come last so it overrides the
     * visibility reset.
     */
    void updateZoneButtons() {
        // turn any needed buttons off or on, and remove any duplicate constant assignments.

        // turn off the necessary buttons.
        for (Integer i = 10; i >= 1; --i) {
            if (i > commissioningData.numZonesWanted)
                zoneButtons[i].setVisibility(View.INVISIBLE);
            else
                zoneButtons[i].setVisibility(View.VISIBLE);
        }

        // The three branches differ only in which slot they read and write.
        if(currentZone == 1) {
            if(commissioningData.constantZones[1] != 0
                    && commissioningData.constantZones[1] <= commissioningData.numZonesWanted) {
                // select this zone if the user had previously selected one for this wall controller.
                zoneButtons[commissioningData.constantZones[1]].setVisibility(View.VISIBLE);
                zoneButtons[commissioningData.constantZones[1]].setSelected(true);
            } else {
                // However, if a wall controller has not been selected, we must assign one so that the
                // button is visibly "selected"
                Boolean assigned = false;
                // Picks the lowest zone used by no slot, e.g. slots 1 and 3 holding 1 and 3 give
                // slot 2 zone 2. A stale value above numZonesWanted never matches, so it gets
                // replaced. If every zone is taken, nothing is assigned.
                for (Integer i = 1; i <= commissioningData.numZonesWanted && !assigned; ++i) {
                    if(!commissioningData.constantZones[1].equals(i)
                            && !commissioningData.constantZones[2].equals(i)
                            && !commissioningData.constantZones[3].equals(i)) {
                        assigned = true;
                        commissioningData.constantZones[1] = i;
                        zoneButtons[i].setSelected(true);
                    }
                }
            }
        } else if(currentZone == 2) {
            if(commissioningData.constantZones[2] != 0
                    && commissioningData.constantZones[2] <= commissioningData.numZonesWanted) {
                // select this zone if the user had previously selected one for this wall controller.
                zoneButtons[commissioningData.constantZones[2]].setVisibility(View.VISIBLE);
                zoneButtons[commissioningData.constantZones[2]].setSelected(true);
            } else {
                // However, if a wall controller has not been selected, we must assign one so that the
                // button is visibly "selected"
                Boolean assigned = false;
                for (Integer i = 1; i <= commissioningData.numZonesWanted && !assigned; ++i) {
                    if (!commissioningData.constantZones[1].equals(i)
                            && !commissioningData.constantZones[2].equals(i)
                            && !commissioningData.constantZones[3].equals(i)) {
                        assigned = true;
                        commissioningData.constantZones[2] = i;
                        zoneButtons[i].setSelected(true);
                    }
                }
            }
        } else if(currentZone == 3) {
            if(commissioningData.constantZones[3] != 0
                    && commissioningData.constantZones[3] <= commissioningData.numZonesWanted) {
                // select this zone if the user had previously selected one for this wall controller.
                zoneButtons[commissioningData.constantZones[3]].setVisibility(View.VISIBLE);
                zoneButtons[commissioningData.constantZones[3]].setSelected(true);
            } else {
                // However, if a wall controller has not been selected, we must assign one so that the
                // button is visibly "selected"
                Boolean assigned = false;
                for (Integer i = 1; i <= commissioningData.numZonesWanted && !assigned; ++i) {
                    if (!commissioningData.constantZones[1].equals(i)
                            && !commissioningData.constantZones[2].equals(i)
                            && !commissioningData.constantZones[3].equals(i)) {
                        assigned = true;
                        commissioningData.constantZones[3] = i;
                        zoneButtons[i].setSelected(true);
                    }
                }
            }
        }

        // remove any assigned constant wall controller zones from the other controllers
        for (Integer n = 1; n <= 3; ++n) {
            // A slot holding 0 is unassigned and hides nothing.
            if (!currentZone.equals(n)) {
                if (commissioningData.constantZones[n] != 0)
                    zoneButtons[commissioningData.constantZones[n]].setVisibility(View.INVISIBLE);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Read before any case writes the slot, so highlightZone still sees the old zone.
        Integer prevZone = commissioningData.constantZones[currentZone];

        switch (v.getId()) {

            case R.id.button1Zone:
                highlightZone(prevZone, 1);
                commissioningData.constantZones[currentZone] = 1;
                break;

            case R.id.button2Zones:
                highlightZone(prevZone, 2);

                commissioningData.constantZones[currentZone] = 2;
                break;

            case R.id.button3Zones:
                highlightZone(prevZone, 3);

                commissioningData.constantZones[currentZone] = 3;
                break;

            case R.id.button4Zones:
                highlightZone(prevZone, 4);

                commissioningData.constantZones[currentZone] = 4;
                break;

            case R.id.button5Zones:
                highlightZone(prevZone, 5);

                commissioningData.constantZones[currentZone] = 5;
                break;

            case R.id.button6Zones:
                highlightZone(prevZone, 6);

                commissioningData.constantZones[currentZone] = 6;
                break;

            case R.id.button7Zones:
                highlightZone(prevZone, 7);

                commissioningData.constantZones[currentZone] = 7;
                break;

            case R.id.button8Zones:
                highlightZone(prevZone, 8);

                commissioningData.constantZones[currentZone] = 8;
                break;

            case R.id.button9Zones:
                highlightZone(prevZone, 9);

                commissioningData.constantZones[currentZone] = 9;
                break;

            case R.id.button10Zones:
                highlightZone(prevZone, 10);

                commissioningData.constantZones[currentZone] = 10;
                break;

            case R.id.buttonBack:

                // From the first slot Back leaves the screen; otherwise it steps back one slot and
                // keeps the values already chosen.
                if (currentZone == 1) {
                    // move back to ActivityTSNumConstants
                    launch(ActivityTSNumConstants.class, commissioningData);
                } else {
                    // decrement to the previous screen
                    --currentZone;
                    showZoneTitle(currentZone);

                    // enable the buttons based on which wall controllers are allowed.
                    updateZoneButtons();
                }
                break;

            case R.id.buttonDoneNext:

                // ">=" lets the last wanted slot move on, and a count of 0 goes straight on.
                if (currentZone >= commissioningData.numConstantZonesWanted) {
                    // proceed to the next activity
                    launch(ActivityTSDealerPIN.class, commissioningData);
                } else {
                    // increment to the next screen
                    zoneButtons[currentZone].setVisibility(View.INVISIBLE);
                    ++currentZone;

                    showZoneTitle(currentZone);

                    // enable the buttons based on which wall controllers are allowed.
                    updateZoneButtons();
                }
                break;

            default:
                break;
        }
    }


    /**
     * Appends the slot number, e.g. slot 2 gives the instruction string followed by " 2".
     */
    private void showZoneTitle(Integer n) {
        // update the zone number instruction string.

        TextView tvTitle = this.findViewById(R.id.txtTSTitleString);
        tvTitle.setText(this.getString(R.string.tsConstantZonesInstructionString) + " " + n.toString());
    }
}
