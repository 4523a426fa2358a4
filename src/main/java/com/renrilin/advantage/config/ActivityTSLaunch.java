/*
 * Shows the entry screen for commissioning, offering the full setup wizard (starting at
 * ActivityTSNumZones) or the advanced menu. It forwards the commissioningData received in the
 * intent to whichever screen is chosen. The two large option buttons get two-part labels built as
 * spans: a title followed by a smaller description. Back leaves commissioning for ActivityMain,
 * and Done relabels itself and goes straight to ActivityTSSender.
 */
package com.renrilin.advantage.config;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.myair4.R;

public class ActivityTSLaunch extends BaseCommissioningActivity {

    private static CommissioningData commissioningData;
    /**
     * Kept so onClick can relabel the Done button.
     */
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tslaunch);

        // get our configuration data from the calling activity
        commissioningData = this.getIntent().getParcelableExtra(
                "com.renrilin.advantage.COMMISSIONING_DATA");

        Button btn = findViewById(R.id.buttonRunWizard);
        btn.setOnClickListener(this);

        // another way to format the text
        SpannableStringBuilder doneString = new SpannableStringBuilder();
        SpannableString actionName = new SpannableString(getResources().getString(R.string.runWizardTitleString));
        // The true flag makes 45 a size in density-independent pixels; the description appended
        // next uses 25, so the title renders larger on any screen density.
        actionName.setSpan(new AbsoluteSizeSpan(45, true), 0, actionName.length(), 0);
        doneString.append(actionName);

        actionName = new SpannableString(getResources().getString(R.string.runWizardString));
        actionName.setSpan(new AbsoluteSizeSpan(25, true), 0, actionName.length(), 0);
        doneString.append(actionName);

        btn.setText(doneString, TextView.BufferType.SPANNABLE);

        btn = findViewById(R.id.buttonAdvanced);
        btn.setOnClickListener(this);

        // another way to format the text
        SpannableStringBuilder launchEasyFormatString = new SpannableStringBuilder();
        SpannableString advananced = new SpannableString(getResources().getString(R.string.buttonAdvancedTitleString));
        advananced.setSpan(new AbsoluteSizeSpan(45, true), 0, advananced.length(), 0);
        launchEasyFormatString.append(advananced);

        // Builds whose package name contains "zone10" get a different advanced-menu description;
        // the title above is the same for all.
        if (ActivityMain.packageName.get().contains("zone10"))
            advananced = new SpannableString(getResources().getString(R.string.buttonAdvancedStringForZone10e));
        else
            advananced = new SpannableString(getResources().getString(R.string.buttonAdvancedString));

        advananced.setSpan(new AbsoluteSizeSpan(25, true), 0, advananced.length(), 0);
        launchEasyFormatString.append(advananced);

        btn.setText(launchEasyFormatString, TextView.BufferType.SPANNABLE);

        btn = findViewById(R.id.buttonBack);
        btn.setOnClickListener(this);

        btn = findViewById(R.id.buttonDoneNext);
        btn.setOnClickListener(this);
        doneButton = btn;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.buttonRunWizard:
                launch(ActivityTSNumZones.class, commissioningData);
                break;

            case R.id.buttonAdvanced:
                launch(ActivityTSAdvancedMenu.class, commissioningData);
                break;

            case R.id.buttonBack: {
                // move on to the main screen.
                Intent mainIntent = new Intent(ActivityTSLaunch.this, ActivityMain.class);
                // Demo mode takes precedence: DEVELOPER_MODE is passed only when not in demo and
                // commissioningData.devMode is set.
                if (Messages.isDemo())
                    mainIntent.putExtra("DEMO_MODE", "true");
                else if(commissioningData.devMode)
                    mainIntent.putExtra("DEVELOPER_MODE", "true");
                // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing ActivityMain in
                // the task, so the main screen is brought back rather than stacked on top of the
                // commissioning screens.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);

                finish(); // kill this activity once we leave it permanently
                break;
            }
            case R.id.buttonDoneNext: {

                // Unlike the wizard screens, this path leaves commissioningData.operationType as
                // received, so ActivityTSSender gets whatever operation the calling screen set.
                doneButton.setText("SAVE...");

                // this will send data later on the next activity, ActivityTSSender
                launch(ActivityTSSender.class, commissioningData);
                break;
            }
            default: break;
        }
    }
}
