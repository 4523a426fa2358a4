/*
 * Adjusts minimum and maximum damper percentages zone by zone, then sends the whole set through
 * ActivityTSSender. showZone redraws the labels and records the zone in currentZone. Every button
 * handler reads currentZone and calls showZone after any change. Zones are numbered from 1 to
 * numZonesWanted and index the zone arrays directly. Steps of 5 keep the minimum at least 5 below
 * the maximum.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.myair4.R;

public class ActivityTSBalanceZones extends BaseCommissioningActivity {

	private static CommissioningData commissioningData;
	private TextView zoneNameView, minDamperView, maxDamperView;
	private Button doneButton;
	/**
	 * Static; set only at the end of showZone, so it always names the zone last drawn, and every
	 * click handler acts on that zone.
	 */
	private static Integer currentZone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tsbalance_zones);
		commissioningData = getIntent().getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");

		Button buttonNextZone = findViewById(R.id.buttonNextZone);
        buttonNextZone.setOnClickListener(this);
		Button buttonPreviousZone = findViewById(R.id.buttonPreviousZone);
        buttonPreviousZone.setOnClickListener(this);
        Button buttonMoreMin = findViewById(R.id.buttonMoreMin);
        buttonMoreMin.setOnClickListener(this);
		Button buttonLessMin = findViewById(R.id.buttonLessMin);
        buttonLessMin.setOnClickListener(this);
		Button buttonMoreMax = findViewById(R.id.buttonMoreMax);
        buttonMoreMax.setOnClickListener(this);
		Button buttonLessMax = findViewById(R.id.buttonLessMax);
        buttonLessMax.setOnClickListener(this);
		Button buttonBack = findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(this);
		doneButton = findViewById(R.id.buttonDoneNext);
		doneButton.setOnClickListener(this);
		zoneNameView = findViewById(R.id.tvZoneName);
		minDamperView = findViewById(R.id.tvMinDamper);
		maxDamperView = findViewById(R.id.tvMaxDamper);

		// Starts at zone 1 because the arrays are indexed by zone number; this screen never reads
		// index 0.
		showZone(1);
	}

	/**
	 * Builds each label from a small caption at 20 dip and a large value at 35 dip, for example
	 * "Zone 2" above the zone name, or "Min " followed by "30 %".
	 */
	private void showZone(Integer zoneNum) {
		SpannableStringBuilder zoneText = new SpannableStringBuilder();
		SpannableString zoneNumber = new SpannableString("Zone " + zoneNum + "\n");
		zoneNumber.setSpan(new AbsoluteSizeSpan(20, true), 0, zoneNumber.length(), 0);
		zoneText.append(zoneNumber);
		SpannableString zoneName = new SpannableString(commissioningData.zoneNames[zoneNum]);
		zoneName.setSpan(new AbsoluteSizeSpan(35, true), 0, zoneName.length(), 0);
		zoneText.append(zoneName);
		zoneNameView.setText(zoneText, TextView.BufferType.SPANNABLE);
		SpannableStringBuilder minText = new SpannableStringBuilder();
		SpannableString min = new SpannableString("Min ");
		min.setSpan(new AbsoluteSizeSpan(20, true), 0, min.length(), 0);
		minText.append(min);
		SpannableString minDamper = new SpannableString(commissioningData.zoneMinDamper[zoneNum] + " %");
		minDamper.setSpan(new AbsoluteSizeSpan(35, true), 0, minDamper.length(), 0);
		minText.append(minDamper);
		minDamperView.setText(minText);
		SpannableStringBuilder maxText = new SpannableStringBuilder();
		SpannableString max = new SpannableString("Max ");
		max.setSpan(new AbsoluteSizeSpan(20, true), 0, max.length(), 0);
		maxText.append(max);
		SpannableString maxDamper = new SpannableString(commissioningData.zoneMaxDamper[zoneNum] + " %");
		maxDamper.setSpan(new AbsoluteSizeSpan(35, true), 0, maxDamper.length(), 0);
		maxText.append(maxDamper);
		maxDamperView.setText(maxText);
		currentZone = zoneNum;
	}

	/**
	 * Raises the minimum only while the gap to the maximum exceeds 5; with max 100 and min 90 the
	 * minimum goes to 95, then stops because the gap is no longer above 5.
	 */
	private void increaseMinDamper(Integer zoneNum) {
		if (commissioningData.zoneMaxDamper[zoneNum] - commissioningData.zoneMinDamper[zoneNum] > 5) {
			commissioningData.zoneMinDamper[zoneNum] += 5;
			showZone(zoneNum);
		}
	}

	private void decreaseMinDamper(Integer zoneNum) {
		// Lowers by 5 only from 5 or more, so values on the 5 grid stop at 0 (5 goes to 0, and 0
		// stays).
		if (commissioningData.zoneMinDamper[zoneNum] >= 5) {
			commissioningData.zoneMinDamper[zoneNum] -= 5;
			showZone(zoneNum);
		}
	}

	private void increaseMaxDamper(Integer zoneNum) {
		// Allows a step from 95 or below, so the maximum tops out at 100 for values on the 5 grid.
		if (commissioningData.zoneMaxDamper[zoneNum] <= 95) {
			commissioningData.zoneMaxDamper[zoneNum] += 5;
			showZone(zoneNum);
		}
	}

	private void decreaseMaxDamper(Integer zoneNum) {
		// Uses the same gap rule as increaseMinDamper, so the maximum can never come within 5 of
		// the minimum.
		if (commissioningData.zoneMaxDamper[zoneNum] - commissioningData.zoneMinDamper[zoneNum] > 5) {
			commissioningData.zoneMaxDamper[zoneNum] -= 5;
			showZone(zoneNum);
		}
	}

	/**
	 * Wraps around: with numZonesWanted 4, Next from zone 4 shows zone 1.
	 */
	private void nextZone(Integer zoneNum) {
		if (zoneNum < commissioningData.numZonesWanted) {
			zoneNum += 1;
			showZone(zoneNum);
		} else {
			showZone(1);
		}
	}

	/**
	 * Wraps the other way: Previous from zone 1 shows zone numZonesWanted.
	 */
	private void previousZone(Integer zoneNum) {
		if (zoneNum > 1) {
			zoneNum -= 1;
			showZone(zoneNum);
		} else {
			showZone(commissioningData.numZonesWanted);
		}
	}

	@Override
	public void onClick(View v) {
	    switch (v.getId()){
            case R.id.buttonDoneNext:
                // The label changes to "SAVING" just before the data, now holding every zone's
                // adjusted dampers, is handed to the sender.
                doneButton.setText("SAVING");
                commissioningData.operationType = CommissioningData.OperationType.TS_ZONE_BALANCING;
                launch(ActivityTSSender.class, commissioningData);
                break;
            case R.id.buttonBack:
                launch(ActivityTSAdvancedMenu.class, commissioningData);
                break;
            case R.id.buttonNextZone:
                nextZone(currentZone);
                break;
            case R.id.buttonPreviousZone:
                previousZone(currentZone);
                break;
            case R.id.buttonMoreMin:
                increaseMinDamper(currentZone);
                break;
            case R.id.buttonLessMin:
                decreaseMinDamper(currentZone);
                break;
            case R.id.buttonMoreMax:
                increaseMaxDamper(currentZone);
                break;
            case R.id.buttonLessMax:
                decreaseMaxDamper(currentZone);
                break;
        }
	}
}
