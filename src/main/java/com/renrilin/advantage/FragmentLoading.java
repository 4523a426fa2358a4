/*
 * Shows a waiting screen while the app connects to a system, and turns it into an error screen
 * with help options when the connection does not come up. onResume starts the logo animation and
 * shows the status button after two seconds. On a service device it also runs a 90 second progress
 * animation whose end triggers ConnectionCheckTask; on other devices that task is posted after 12
 * seconds. The task re-posts itself while MasterStore.pending is set, and otherwise shows the help
 * layout with an error suited to the device. A local broadcast receiver can show a specific error
 * sooner, and onPause unregisters it, removes both tasks and cancels the animation.
 */
package com.renrilin.advantage;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrilin.advantage.aircon.AirconHelper;
import com.renrilin.advantage.mode.SupportContacts;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentLoading extends Fragment implements ValueAnimator.AnimatorUpdateListener, View.OnClickListener {
    private static final String TAG = "FragmentLoading";

    /**
     * Registered in onResume and unregistered in onPause; it holds the fragment only weakly.
     */
    private final ConnectionIssueReceiver connectionIssueReceiver = new ConnectionIssueReceiver(this);

    private View needHelpLayout;
    private TextView errorCodeText;
    private TextView errorMessageText;
    private TextView needHelpText;
    private boolean hasTelephony;
    private ProgressBar progressBar;
    private Button statusInfoButton;

    private ImageView logoImage;
    private TextView startingText;
    private LinearLayout emailButtonLayout;
    private LinearLayout phoneButtonLayout;
    /**
     * Both tasks are posted on ActivityMain's mainHandler and hold the fragment weakly; onPause
     * removes both from that handler.
     */
    private ConnectionCheckTask connectionCheckTask = new ConnectionCheckTask(this);
    private ShowStatusButtonTask showStatusButtonTask = new ShowStatusButtonTask(this);
    /**
     * Counts 1 to 100; on service devices it drives the progress bar, and reaching 100 runs the
     * connection check.
     */
    private ValueAnimator progressAnimator = ValueAnimator.ofInt(1, 100);

    /**
     * Sends an Answers content view typed by device kind, whose id joins this class name,
     * _SystemNotFound_ and the exception message, e.g. FragmentLoading_SystemNotFound_Phone_AA43.
     * Service devices then log the exception as an error, other devices as non-fatal.
     */
    private static void logSystemNotFound(final Context context, Exception e) {
        if (HardwareDetector.isAaServiceDevice(context)) {
            Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Screen Name").putContentType("Tablet on Wall").putContentId(FragmentLoading.class.getSimpleName() + "_SystemNotFound_" + e.getMessage()));
            Messages.logError(e);
        } else {
            Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Screen Name").putContentType("Phone").putContentId(FragmentLoading.class.getSimpleName() + "_SystemNotFound_" + e.getMessage()));
            Messages.logNonFatal(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(
                R.layout.fragment_loading, container, false);
        TextView text = contentView.findViewById(R.id.aa_version_text);
        text.setText("v15.436 ");

        statusInfoButton = contentView.findViewById(R.id.status_info);
        statusInfoButton.setOnClickListener(this);

        logoImage = contentView.findViewById(R.id.myplace_logo);
        startingText = contentView.findViewById(R.id.starting_text);

        needHelpLayout = contentView.findViewById(R.id.layout_need_help);
        hasTelephony = getContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY);
        errorCodeText = contentView.findViewById(R.id.aa_error_string);
        errorMessageText = contentView.findViewById(R.id.textView);
        needHelpText = contentView.findViewById(R.id.textViewIfYouNeedHelp);

        // These are the default texts; showError and ConnectionCheckTask may replace them later.
        if (HardwareDetector.isAaServiceDevice(getContext())) {
            errorCodeText.setText("AA44");
            errorMessageText.setText(R.string.error_AA44_communication_issue_tsp);
        } else {
            errorCodeText.setText("AA43");
            errorMessageText.setText(R.string.error_AA43_communication_issue_phone);

            needHelpText.setText(R.string.error_AA43_communication_issue_phone_second_line);

            // Every match of the pattern links to the status_code_link string whatever text
            // matched, because the transform filter ignores the match.
            Linkify.TransformFilter transform = new Linkify.TransformFilter() {
                @Override
                public String transformUrl(Matcher match, String url) {
                    return getString(R.string.status_code_link);
                }
            };
            Pattern pattern = Pattern.compile(getString(R.string.error_AA43_pattern_to_linkify));
            Linkify.addLinks(needHelpText, pattern, null, null, transform);
        }
        progressBar = contentView.findViewById(R.id.progressBar);
        emailButtonLayout = contentView.findViewById(R.id.emailUsButtonLayout);
        phoneButtonLayout = contentView.findViewById(R.id.phoneUsButtonLayout);

        View emailButton = contentView.findViewById(R.id.emailUsButton);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the error code shown at tap time, so the subject follows any change made
                // by showError or ConnectionCheckTask.
                String subject = errorCodeText.getText().toString() + " Unable to connect";
                StringBuilder sb = new StringBuilder(AirconHelper.getSupportEmailBody(getActivity()));
                sb.append(buildDeviceIdsText());
                Messages.sendEmail(SupportContacts.SUPPORT_EMAILS, subject, sb.toString());
            }
        });
        View phoneButton = contentView.findViewById(R.id.phoneUsButton);
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Does nothing on devices without telephony; hasTelephony is read once in
                // onCreateView.
                if (hasTelephony) {
                    Messages.dialPhone(getResources().getString(R.string.phoneInAustralia));

                }
            }
        });

        return contentView;
    }

    /**
     * Adds the current user and remote ids from FirebaseComms to the support email body, one per
     * line.
     */
    private String buildDeviceIdsText() {
        String ids = "\nUid: " + FirebaseComms.userId.get();
        ids += "\nRid: " + FirebaseComms.remoteId.get();
        return ids;
    }

    /**
     * Called only from ConnectionIssueReceiver with codes 1 to 3. Code 1 shows AA46, 2 shows AA49
     * and 3 shows AA54, each logged with a TSP_ or Phone_ prefix, such as Phone_AA49. Any other
     * code would still switch to the help layout but keep the previous code and message.
     */
    private void showError(int errorCode) {
        logoImage.setVisibility(View.INVISIBLE);
        startingText.setVisibility(View.INVISIBLE);
        needHelpLayout.setVisibility(View.VISIBLE);
        String prefix = "";

        if (HardwareDetector.isAaServiceDevice(getContext())) {
            prefix = "TSP_";
        } else {
            prefix = "Phone_";
        }

        if (errorCode == 1) {
            errorCodeText.setText("AA46");
            errorMessageText.setText("Cannot connect to your system remotely.\n\nPlease check the WiFi and internet connections of your wall mounted touch screen.");

            logSystemNotFound(getContext(), new RuntimeException(prefix + "AA46"));
        } else if (errorCode == 2) {
            errorCodeText.setText("AA49");
            errorMessageText.setText("Please connect this device to the same WiFi zone as your wall mounted touch screen for 10 seconds before using remote access");
            logSystemNotFound(getContext(), new RuntimeException(prefix + "AA49"));

        } else if (errorCode == 3) {
            errorCodeText.setText("AA54");
            errorMessageText.setText("aaService v2 not enabled");

            logSystemNotFound(getContext(), new RuntimeException(prefix + "AA54"));
        }

        progressBar.setVisibility(View.INVISIBLE);

        // Replaces the second help line for all three codes, including the linked text set in
        // onCreateView.
        needHelpText.setText(R.string.if_you_need_help_message);
    }

    /**
     * Only statusInfoButton uses this listener; the email and phone buttons have their own.
     */
    @Override
    public void onClick(View view) {
        Messages.showMainMessage(getActivity(), "FragmentStatusInfo", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.remoteConnectionIssueUpdate");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionIssueReceiver, intentFilter);

        Drawable pic = logoImage.getDrawable();
        if (pic instanceof Animatable) {
            ((Animatable) pic).start();
        }

        // Hidden on every resume and shown by ShowStatusButtonTask two seconds later, unless
        // onPause removes the task first.
        statusInfoButton.setVisibility(View.INVISIBLE);
        // show the status button after 2 seconds
        ActivityMain activityMain = ActivityMain.requireActivityMain();
        if (activityMain != null) {
            activityMain.mainHandler.postDelayed(showStatusButtonTask, 2000L);
        }

        // Cancelled first so a resumed screen restarts the animation from 1 rather than continuing
        // it.
        progressAnimator.cancel();
        if (HardwareDetector.isAaServiceDevice(getActivity().getApplicationContext())) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(1);
            // A null interpolator makes ValueAnimator run linearly, so the bar gains one step
            // about every 0.9 seconds over the 90000 ms run.
            progressAnimator.setInterpolator(null);
            // Removing before adding keeps a single registration of this listener however often
            // onResume runs.
            progressAnimator.removeUpdateListener(this);
            progressAnimator.addUpdateListener(this);
            progressAnimator.setDuration(90000L);
            progressAnimator.start(); // restart.. no restart method
        }
        // start the messages for the waiting on load screen
        else {
            progressBar.setVisibility(View.INVISIBLE);

            // The task is removed before posting, so only one check stays queued if it was already
            // waiting.
            if (activityMain != null) {
                // check the connection again after a delay
                activityMain.mainHandler.removeCallbacks(connectionCheckTask);
                activityMain.mainHandler.postDelayed(connectionCheckTask, 12000L);
            }

        }
    }


    @Override
    public void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionIssueReceiver);
        } catch (IllegalArgumentException e) {
            Messages.logError(e);
        }

        // If we pause the app for any reason, we can cancel the task if its executing
        ActivityMain activityMain = ActivityMain.requireActivityMain();
        if (activityMain != null) {
            activityMain.mainHandler.removeCallbacks(showStatusButtonTask);
            activityMain.mainHandler.removeCallbacks(connectionCheckTask);
        }
        progressAnimator.cancel();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // At 100 the check is posted with no delay, and the animation is then cancelled.
        Integer progress = (Integer) animation.getAnimatedValue();
        progressBar.setProgress(progress);
        if (progress == 100) {
            ActivityMain activityMain = ActivityMain.requireActivityMain();
            if (activityMain != null) {
                activityMain.mainHandler.removeCallbacks(connectionCheckTask);
                activityMain.mainHandler.postDelayed(connectionCheckTask, 0);
            }
            animation.cancel();
        }

    }

    /**
     * Makes the status button visible, doing nothing if the fragment has been collected.
     */
    private static class ShowStatusButtonTask implements Runnable {

        final WeakReference<FragmentLoading> owner;

        ShowStatusButtonTask(FragmentLoading owner) {
            this.owner = new WeakReference<FragmentLoading>(owner);
        }

        @Override
        public void run() {
            FragmentLoading loadingFragment = owner.get();
            if (loadingFragment == null) {
                return;
            }
            loadingFragment.statusInfoButton.setVisibility(View.VISIBLE);
        }
    }

    private static class ConnectionCheckTask implements Runnable {

        final WeakReference<FragmentLoading> owner;

        ConnectionCheckTask(FragmentLoading owner) {
            this.owner = new WeakReference<FragmentLoading>(owner);
        }

        @Override
        public void run() {
            FragmentLoading loadingFragment = owner.get();
            if (loadingFragment == null) {
                return;
            }
            Context context = loadingFragment.getContext();
            // A fragment no longer attached has no context, so nothing is shown.
            if (context == null) {
                return;
            }

            // A service device that is neither a demo nor a config build, and has another app
            // installed, goes to FragmentUpdateScreen instead of showing an error.
            if (HardwareDetector.isAaServiceDevice(context)) {
                if (!HardwareDetector.isDemoBuild(context) && !HardwareDetector.isAaConfigDevice(context) && AppVersionChecker.getInstance(context).isAnyAppInstalled(context)) {
                    Messages.showMainMessage(loadingFragment.getActivity(), "FragmentUpdateScreen", 0);
                    return;
                }
            }
            // Re-posts this same task, so checks repeat every 12 seconds until pending clears or
            // onPause removes it from the handler.
            if (MasterStore.pending.get()) {
                ActivityMain activityMain = ActivityMain.requireActivityMain();
                if (activityMain != null) {
                    activityMain.mainHandler.postDelayed(this,
                            12000L);
                }
                return;
            }

            // From here the loading view is replaced by the help layout, and the branches below
            // choose what it shows.
            loadingFragment.progressBar.setVisibility(View.INVISIBLE);
            loadingFragment.logoImage.setVisibility(View.INVISIBLE);
            loadingFragment.startingText.setVisibility(View.INVISIBLE);
            loadingFragment.needHelpLayout.setVisibility(View.VISIBLE);

            // Service devices keep the error texts already shown and push a timestamped TSP_AA44
            // event when FirebaseComms exists. They also hide the help text and both contact
            // buttons.
            if (HardwareDetector.isAaServiceDevice(context)) {
                FirebaseComms fc = FirebaseComms.getInstance();
                if (fc != null) {
                    fc.pushTimestampedEvent("TSP_AA44", "T");
                }
                logSystemNotFound(context, new RuntimeException("TSP_AA44"));
                loadingFragment.needHelpText.setVisibility(View.GONE);
                loadingFragment.emailButtonLayout.setVisibility(View.GONE);
                loadingFragment.phoneButtonLayout.setVisibility(View.GONE);
            } else if (BaseScanActivity.mobileData
                    && RemoteSystemStore.getInstance(context).countSystemsWithRid() == 0) {
                // Reached on mobile data when no stored system has a remote id; AA72 replaces the
                // message and the contact options are hidden.
                logSystemNotFound(context, new RuntimeException("Phone_AA72"));
                loadingFragment.errorCodeText.setText("AA72");
                loadingFragment.errorMessageText
                        .setText(R.string.error_AA72_no_system_paired_message_phone);
                loadingFragment.needHelpText.setVisibility(View.GONE);
                loadingFragment.emailButtonLayout.setVisibility(View.GONE);
                loadingFragment.phoneButtonLayout.setVisibility(View.GONE);
            } else {
                // Otherwise the texts and contact buttons already set stay as they are, and only
                // the log is sent.
                logSystemNotFound(context, new RuntimeException("Phone_AA43"));
            }
        }
    }

    /**
     * Forwards remoteConnectionIssueUpdate broadcasts to showError, doing nothing if the fragment
     * has been collected or the intent has no action.
     */
    private static class ConnectionIssueReceiver extends BroadcastReceiver {

        private WeakReference<FragmentLoading> owner;

        public ConnectionIssueReceiver(FragmentLoading owner) {
            this.owner = new WeakReference<>(owner);

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentLoading loadingFragment = owner.get();
            if (loadingFragment == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }

            switch (intent.getAction()) {
                case "com.renrilin.advantage.remoteConnectionIssueUpdate":

                    // A missing extra defaults to 0, which the check below ignores.
                    Integer errorCode = intent.getIntExtra("errorCode", 0);

                    // only error codes 1 to 3 are shown here
                    if (errorCode.equals(1)
                            || errorCode.equals(2)
                            || errorCode.equals(3)) {
                        loadingFragment.showError(errorCode);
                    }
                    break;

            }

        }

    }

}
