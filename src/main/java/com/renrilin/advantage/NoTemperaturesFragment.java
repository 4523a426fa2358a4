/*
 * Shows a notice that no temperatures are available. OK navigates to the start fragment chosen by
 * AppPrefs, then uses the main activity's handler to clear ActivityMain.aa4ErrorShown sixty
 * seconds later. If no main activity is available, the flag reset is not scheduled.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renrilin.advantage.myair4.R;

/**
 * This Fragment shows the no temperatures notice; OK returns to the start page.
 */

public class NoTemperaturesFragment extends Fragment
		implements View.OnClickListener
{
	private static final String TAG = "NoTemperaturesFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_no_temperatures, container, false);
		ImageView connectButton = v.findViewById(R.id.imgOKButtton);
		connectButton.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.imgOKButtton:
			{
				// Go to start page
				Messages.showMainMessage(getActivity(), AppPrefs.getStartFragment(getContext()), 0);

				// Re-enable the warning after a minute
				ActivityMain mainActivity = ActivityMain.requireActivityMain();
				if (mainActivity == null)
				{
					return;
				}
				mainActivity.mainHandler.postDelayed(new NoTemperaturesFragment.ResetFlagRunnable(), 60000);
			}

			default:
		}
	}

	/**
	 * A static nested class, so the delayed task holds no reference to the fragment while it
	 * waits.
	 */
	private static class ResetFlagRunnable
			implements Runnable
	{

		@Override
		public void run()
		{
			ActivityMain.aa4ErrorShown.set(false);
		}
	}
}
