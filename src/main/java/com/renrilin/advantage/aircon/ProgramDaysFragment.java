/*
 * Lets the user pick the active weekdays of a program plan kept in the shared MasterStore
 * snapshotBuffer, showing the plan's name and time range alongside seven day toggles. onResume
 * sets each toggle from the activeDays bitmask, and each day tap flips one bit in that buffer.
 * Continue sends the buffer through AirconHelper.updateSnapshot before returning to the programs
 * screen, while Back returns to the set time screen without sending. Every access to the buffer
 * holds the MasterStore class lock.
 */
package com.renrilin.advantage.aircon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renrilin.advantage.BaseAirFragment;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

public class ProgramDaysFragment extends BaseAirFragment implements View.OnClickListener {

    private TextView timeText;
    private TextView nameText;

    /**
     * Order matters: index i here is toggle i, whose tag i+1 maps to bit (i+1) % 7, so Monday uses
     * bit 1 and Sunday uses bit 0.
     */
    private static final int[] dayButtonIds = new int[] {
            R.id.btnMonday, R.id.btnTuesday, R.id.btnWednesday,
            R.id.btnThursday, R.id.btnFriday,R.id.btnSaturday, R.id.btnSunday};
    private ToggleButton [] dayToggles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_program_days, container, false);

        dayToggles = new ToggleButton[dayButtonIds.length];
        for(int i = 0; i < dayButtonIds.length; i++) {
            dayToggles[i] = (ToggleButton)rootView.findViewById(dayButtonIds[i]);
            // The tag holds the 1-based day number read back in onClick, e.g. Friday is index 4,
            // tag 5 and bit 5.
            dayToggles[i].setTag(i+1);
            dayToggles[i].setOnClickListener(this);
        }

        timeText = rootView.findViewById(R.id.ProgramTimeTxt);
        nameText = rootView.findViewById(R.id.ProgramNameTxt);

        View backButton = rootView.findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        View continueButton = rootView.findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The lock keeps the buffer fields from changing between the reads below.
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();

            for (int i = 0; i < 7; i++) {
                // Sunday at i = 6 gives (6 + 1) % 7 = 0, so activeDays 0b1000001 checks Monday and
                // Sunday.
                if ((store.snapshotBuffer.activeDays & 1 << ( (i + 1) % 7)) != 0) {
                    dayToggles[i].setChecked(true);
                } else {
                    dayToggles[i].setChecked(false);
                }
            }

            // Times are minutes since midnight, e.g. startTime 390 formats as hour 6 and minute
            // 30.
            String startTimeStr = Messages.formatTime((store.snapshotBuffer.startTime / 60),(store.snapshotBuffer.startTime % 60));
            String stopTimeStr = Messages.formatTime((store.snapshotBuffer.stopTime / 60),(store.snapshotBuffer.stopTime % 60));

            String str = startTimeStr + " - " + stopTimeStr;
            timeText.setText(str);
            nameText.setText(store.snapshotBuffer.name);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnContinue:
                // PROGRAMS - save the plan and go back to the programs screen
                synchronized (MasterStore.class) {
                    MasterStore store = MasterStore.getInstance();
                    // The edited buffer is sent before navigating so the programs screen sees the
                    // saved plan.
                    AirconHelper.updateSnapshot(getActivity(), store.snapshotBuffer);
                }
                Messages.showMainMessage(getActivity(), "FragmentPrograms", 0);
                break;
            case R.id.btnBack:
                // PROGRAMS - go back to the set time screen
                Messages.showMainMessage(getActivity(), "FragmentProgramSetTime", 0);
                break;
            case R.id.btnMonday:
            case R.id.btnTuesday:
            case R.id.btnWednesday:
            case R.id.btnThursday:
            case R.id.btnFriday:
            case R.id.btnSaturday:
            case R.id.btnSunday: {
                Integer dayIndex = (Integer) v.getTag();
                // Tags outside 1 to 7 are ignored, so the toggle array index dayIndex - 1 stays
                // within its seven slots.
                if (dayIndex != null && dayIndex > 0 && dayIndex < 8) {
                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        // The stored bit, not the button's own state, decides the new state, so
                        // the toggle and the bitmask stay in step after each tap.
                        if ((store.snapshotBuffer.activeDays & 1 << (dayIndex % 7)) != 0) {
                            // bit is set
                            dayToggles[dayIndex - 1].setChecked(false);
                            // Clearing uses AND with the inverted mask, e.g. Sunday (tag 7) clears
                            // bit 0 and leaves the other six day bits unchanged.
                            store.snapshotBuffer.activeDays = store.snapshotBuffer.activeDays & ~(1 << (dayIndex % 7));
                        } else {
                            // bit is not set
                            dayToggles[dayIndex - 1].setChecked(true);
                            store.snapshotBuffer.activeDays = store.snapshotBuffer.activeDays | 1 << (dayIndex % 7);
                        }
                    }
                }
                break;
            }
        }
    }
}
