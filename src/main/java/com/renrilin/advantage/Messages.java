/*
 * Static helpers used across the app. They route commands to the control board, broadcast requests
 * for a full data refresh, format times and durations, navigate and show popups through
 * ActivityMain, open email and dialler intents, read device network details, and report errors to
 * Crashlytics. sendMessage chooses between a broadcast path on service devices, Firebase remote
 * access and the MessageSendThread queue. requestAllData sets MasterStore's forced-update flag
 * before asking every source for data. MasterStore is accessed while holding the MasterStore class
 * lock, and many helpers decide behaviour from substrings of ActivityMain.packageName such as
 * "zone10", "ezone", "myair5" and "demo".
 */
package com.renrilin.advantage;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renrilin.advantage.data.ApiRequest;
import com.renrilin.advantage.data.SystemErrorCode;
import com.renrilin.advantage.lighting.ConfigStore;
import com.renrilin.advantage.lighting.LightController;
import com.renrilin.advantage.lighting.SettingsStore;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;
import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Helper methods for sending messages, formatting values and reading device details
 */
public class Messages
{

    private static final String TAG = "Messages";

    /**
     * On a service device only commands starting with set, change or run go out; others are
     * dropped. Each accepted command is broadcast locally as a JSON message request with
     * sanitising off, sent app-wide on MESSAGE_TO_CB, and also queued as an ApiRequest. On other
     * devices, GUI state 5 routes the command through FirebaseComms and nothing is queued; any
     * other state queues it for MessageSendThread.
     */
    public static void sendMessage(Context context, String command, String params)
    {
				ApiRequest messageRequest = null;
        if (HardwareDetector.isAaServiceDevice(context))
				{
            if (command.startsWith("set") || command.startsWith("change") || command.startsWith("run"))
						{
								messageRequest = new ApiRequest(command, params);
								Intent i = new Intent("com.renrilin.advantage.sendJsonMessageRequest");
								i.putExtra("messageRequest", command);
								i.putExtra("messageParams", params);
								i.putExtra("doSanitising", false);
								LocalBroadcastManager.getInstance(context).sendBroadcast(i);
								Intent dataRequest = new Intent("com.renrilin.advantage.MESSAGE_TO_CB");
								String messageParameters = "";
								// Command "setMode" with params "x=1" yields "setMode?x=1"; null
								// params or an empty command send the command text alone.
								if ((params != null) && (!command.equals("")))
								{
									messageParameters = command + "?" + params;
                } else
                {
                  messageParameters = command;
                }
								dataRequest.putExtra("com.renrilin.advantage.MESSAGE_TO_CB", messageParameters);
								context.sendBroadcast(dataRequest);
            }
				}
				else
				{
            // Check for remote access (via Firebase)
            if (MasterStore.guiState.get() == 5)       // Firebase remote state
            {
                // When no FirebaseComms instance exists the command is not sent, and the return
                // below still skips the queue.
                FirebaseComms fComms = FirebaseComms.getInstance();
                if (fComms != null)
                {
                    fComms.sendCommand(command, params);
                    fComms.logRemoteMessage(command + "?" + params, "NR");
                }
								return;
						}
						// Build API request ready for sending by our messageThread
						messageRequest = new ApiRequest(command, params);
				}
        if (messageRequest != null)
				{
            // The target IP is copied from MasterStore under its class lock just before queuing,
            // so each request carries the address current when it is enqueued.
            synchronized (MasterStore.class)
						{
							messageRequest.updateIpAddress(MasterStore.getInstance().ipAddress);
            }
            MessageSendThread.enqueue(messageRequest);
        }
    }

    /**
     * Sends the backup broadcast and requests all data again
     */
    static void requestAllData(Context context)
    {
        if (context == null)
        {
            return;
        }
				// The forced-update flag is raised under the MasterStore lock before any of the
				// requests below is broadcast.
				synchronized (MasterStore.class)
				{
					MasterStore.getInstance().forceUpdate.set(true);
        }

        final String serviceBackupSection = "com.renrilin.android.secure_comms";

        // zone10 builds send the backup request with no permission. Other builds use sendBroadcast
        // with a receiver permission, so only receivers holding the secure_comms permission
        // receive it.
        if (ActivityMain.packageName.get().contains("zone10"))
        {
            // No permission to access the secure_comms, so just send standard intent
            Intent permissionlessRequest = new Intent("com.renrilin.advantage.BACKUP_MESSAGE_NO_PERMISSION");
            context.sendBroadcast(permissionlessRequest);
        } else
        {
            context.sendBroadcast(new Intent("com.renrilin.advantage.BACKUP_MESSAGE"), serviceBackupSection);
        }
        final SettingsStore settingsStore = SettingsStore.getInstance();
        final ConfigStore configStore = ConfigStore.getInstance();
        final LightController lightController = LightController.getInstance();
        // The current lighting config and a freshly refreshed light status are pushed through
        // SettingsStore before the final GET_ALL_DATA broadcast.
        settingsStore.sendData(context, configStore.getCurrentData());
        settingsStore.sendData(context, lightController.refreshAndGetStatus(context));
        Intent i = new Intent("com.renrilin.advantage.GET_ALL_DATA");
        context.sendBroadcast(i);
    }

    /**
     * Formats the time so that there are no zeros before some numbers (i.e. 5:05 vs 05:05) and
     * so that there are no 24 hour clocks (i.e.  5:05PM vs 17:05).
     *
     * @param toFormatHour   Hour to be formatted
     * @param toFormatMinute Minute to be formatted
     * @return String
     */
    public static String formatTime(Integer toFormatHour, Integer toFormatMinute)
    {
        Integer setHour;
        // Hour 0 becomes 12AM, 12 becomes 12PM, and 13 to 23 lose 12 and become PM. Any other
        // value, including 1 to 11, is shown as given with AM. For example, (17, 5) gives "5:05PM"
        // and (0, 30) gives "12:30AM".
        String DAY = "AM";
        // Work out times of day
        if (toFormatHour == 0)
        {
            setHour = 12;
        } else if (toFormatHour == 12)
        {
            setHour = 12;
            DAY = "PM";
        } else if (toFormatHour > 12 && toFormatHour <= 23)
        {
            setHour = toFormatHour - 12;
            DAY = "PM";
        } else
        {
            setHour = toFormatHour;
        }
        String returnString;
        // Work out minutes to display
        if (toFormatMinute == 0 || toFormatMinute == 1 || toFormatMinute == 2 || toFormatMinute == 3 || toFormatMinute == 4 || toFormatMinute == 5 || toFormatMinute == 6
                || toFormatMinute == 7 || toFormatMinute == 8 || toFormatMinute == 9)
        {
            // Minutes 0 to 9 get a leading zero; the hour is never padded.
            returnString = setHour + ":0" + toFormatMinute + DAY;
        } else
        {
            returnString = setHour + ":" + toFormatMinute + DAY;
        }

        return returnString;
    }

    /**
     * Sends a local broadcast with the given action.
     *
     * @param context      The calling context
     * @param localIntent  The action of the intent that is broadcast
     */
    static void broadcastAction(Context context, String localIntent)
    {
        Intent intent = new Intent(localIntent);
        // A local broadcast reaches only receivers registered with this app's
        // LocalBroadcastManager, such as AdvancedInfoFragment's receiver.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Formats the duration period to hours minutes correctly when placed into a view.
     *
     * @param duration Duration time in minutes
     * @return String 
     */
    public static String formatDuration(Integer duration)
    {
        // Integer division splits the total minutes. 45 gives "45 min", 60 gives "1 hour", 90
        // gives "1hr 30min", 120 gives "2 hours" and 150 gives "2hr 30min". From 180 on only whole
        // hours are shown, so 200 gives "3 hours".
        Integer durHours = duration / 60;
        Integer durMinutes = duration % 60;

        if (durHours == 0)
        {
            // Just give minute
            return (durMinutes.toString() + " min");
        } else if (((durHours == 2) && (durMinutes == 0)) || (durHours >= 3))
        {
            // Just give hours
            return (durHours.toString() + " hours");
        } else if (durMinutes == 0)
        {
            return (durHours.toString() + " hour");
        } else
        {
            return (durHours.toString() + "hr " + durMinutes.toString() + "min");
        }
    }

    /**
     * Changes user-agent
     *
     * @param connection URLconnection
     * @return URLConnection
     */
    static URLConnection setUserAgent(URLConnection connection)
        throws MissingActivityException
    {

        // The platform agent's first token is replaced by a product name and the rest, from its
        // first space on, is kept. Packages matching neither myair5 nor ezone leave the connection
        // unchanged, and a null packageName raises MissingActivityException.
        String agent = System.getProperty("http.agent");
        if (ActivityMain.packageName == null)
        {
            throw new MissingActivityException("Doesn't exist");
        }
        if (ActivityMain.packageName.get().contains("myair5"))
        {
            String newAgent = "MyAir5/15.436" + agent.substring(agent.indexOf(" "));
            connection.setRequestProperty("User-Agent", newAgent);
        } else if (ActivityMain.packageName.get().contains("ezone"))
        {
            String newAgent = "e-zone/15.436" + agent.substring(agent.indexOf(" "));
            connection.setRequestProperty("User-Agent", newAgent);
        }
        return connection;
    }

    /**
     * Updates the view background accordingly.
     *
     * @param toSetView      View to update.
     * @param backDrawableId Drawable resource to use as background.
     */
    public static void setViewBackground(View toSetView, int backDrawableId)
    {
        final int supportLimit = Build.VERSION_CODES.JELLY_BEAN;
        if (toSetView == null)
        {
            return;
        }
        // setBackground only exists from Jelly Bean (API 16), so older releases use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < supportLimit)
        {
            toSetView.setBackgroundDrawable(ResourcesCompat.getDrawable(toSetView.getResources(), backDrawableId, null));
        } else
        {
            toSetView.setBackground(ResourcesCompat.getDrawable(toSetView.getResources(), backDrawableId, null));
        }
    }


    /**
     * Returns height of main view
     * @param currentActivity Current activity
     */
    public static int getMainViewHeight(final Context currentActivity)
    {
				// Returns 0 when the context is not an Activity; a view that has not yet been laid
				// out also reports 0.
				int height = 0;
        try
        {
            View view = ((Activity) currentActivity).findViewById(R.id.main_view);
            height = view.getHeight();
        } catch (ClassCastException e)
				{
            Messages.logError(e);
        }
				return height;
    }

    /**
     * Returns width of main view.
     * @param currentActivity Current activity
     */
    public static int getMainViewWidth(final Context currentActivity)
    {
				int width = 0;
        try
        {
            View view = ((Activity) currentActivity).findViewById(R.id.main_view);
						width = view.getWidth();
        } catch (ClassCastException e)
        {
            Messages.logError(e);
        }

				return width;
    }

    //	Navigate to a specific fragment
    public static void showMainMessage(Activity currentActivity, String nextFragment, int repeatCount)
    {
        // Navigation only happens when the activity is an ActivityMain. Any other activity, or
        // null, makes the call do nothing, and the next two helpers behave the same way.
        if (currentActivity instanceof ActivityMain)
        {
            ((ActivityMain) currentActivity).navigateTo(nextFragment, repeatCount);
        }
    }

    //	Navigate to a specific fragment
    public static void showMainMessageWithExtra(Activity currentActivity, String nextFragment, int repeatCount, String extraInfo)
    {
        if (currentActivity instanceof ActivityMain)
        {
            ((ActivityMain) currentActivity).navigateToWithMessage(nextFragment, repeatCount, extraInfo);
        }
    }

    // Open a simple popup notification
    public static void showMainText(Activity currentActivity, String headerText)
    {
        if (currentActivity instanceof ActivityMain)
        {
            ((ActivityMain) currentActivity).showHeaderSnackBar(headerText);
        }
    }

    /**
     * Opens a chooser to send an email to the given recipients.
     *
     * @param to      Array of email recipients.
     * @param subject Email subject.
     * @param body    Email body.
     */
    public static void sendEmail(String[] to, String subject, String body)
    {
        // Nothing happens when no ActivityMain is available.
        ActivityMain foremostActivity = ActivityMain.requireActivityMain();
        if (foremostActivity == null)
        {
            return;
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to email apps. NEW_TASK, NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep the mail app out of this task, its back stack and the recents
        // list.
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try
        {
            foremostActivity.startActivity(Intent.createChooser(sendIntent, "Send mail..."));
        } catch (ActivityNotFoundException anfe)
        {
            // If no app can handle the intent, the failure is only logged.
            Messages.logErrorMessage(anfe, "There are no email clients installed.");
        }
    }

    /**
     * Opens the dialler.
     *
     * @param telNumber Telephone number to dial.
     */
    static void dialPhone(String telNumber)
    {
        final ActivityMain foremostActivity = ActivityMain.requireActivityMain();
        if (foremostActivity == null)
        {
            return;
        }
        // For example, "12 34" becomes "tel:1234". ACTION_DIAL opens the dialler with the number
        // filled in but does not place the call.
        telNumber = "tel:" + telNumber;
        telNumber = telNumber.replace(" ", "");
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(telNumber));
        try
        {
            foremostActivity.startActivity(intent);
        } catch (ActivityNotFoundException anfe)
        {
            Messages.logErrorMessage(anfe, "Exception in making a call");
        }
    }

    public static boolean isDemo()
    {
        return ActivityMain.packageName.get().contains("demo");
    }

    /**
     * Creates and shows a confirmation dialog.
     *
     * @param context Context Activity.
     * @param desc    Description to show.
     */
    public static Dialog createConfirmDialog(final Context context, String desc)
    {
				// The dialog window is shown while not focusable and made focusable only after
				// show. It returns already visible and cannot be dismissed by touching outside it.
				final Dialog editDialog = new Dialog(context);
        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editDialog.setContentView(R.layout.dialog_areyousure_layout);
        editDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView desctxt = editDialog.findViewById(R.id.renameDescription);
        desctxt.setText(desc);
        editDialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL;
        editDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				editDialog.show();
        editDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        editDialog.setCanceledOnTouchOutside(false);
				return editDialog;
    }

    /**
     * Gets IP address from first non-localhost interface
     *
     * @param useIPv4 true=return ipv4, false=return ipv6
     * @return address or empty string
     */
    public static String getIpAddress(boolean useIPv4)
    {
        try
        {
            // Every interface and address is scanned in enumeration order and the first
            // non-loopback match is returned. An address counts as IPv4 when its text contains no
            // colon.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces)
            {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs)
                {
                    if (!addr.isLoopbackAddress())
                    {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4)
                        {
                            if (isIPv4)
                            {
                                return sAddr;
                            }
                        } else
                        {
                            if (!isIPv4)
                            {
                                // For example, "fe80::1%wlan0" becomes "FE80::1".
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (SocketException ex)
        {
            Messages.logError(ex);
        }
        // Reached when no address of the requested family exists or enumeration throws a
        // SocketException.
        return "";
    }

    public static String getBlankValue()
    {
        return "";
    }

    static String getBlankValueFor(Context context)
    {
        return "";
    }

    public static Boolean isSupportedZone()
    {
        return ActivityMain.packageName.get().contains("ezone")
                || ActivityMain.packageName.get().contains("myair4")
                || ActivityMain.packageName.get().contains("zone10");
    }

    /**
     * Thrown by setUserAgent when ActivityMain.packageName has not been set.
     */
    static class MissingActivityException
        extends Exception
    {
        MissingActivityException(String s)
        {
            super(s);
        }
    }

    public static void logError(Exception exception)
    {
        logErrorMessage(exception, "");
    }

    public static void logErrorMessage(Exception exception, String msg)
    {
        reportException(exception, msg, true);
    }

    public static void logNonFatal(Exception exception)
    {
        logNonFatalMessage(exception, "");
    }

    public static void logNonFatalMessage(Exception exception, String msg)
    {
        reportException(exception, msg, false);
    }

    /**
     * Every logging helper above ends here. The message is stored as the Crashlytics key
     * errorMessage before the exception is recorded, so the key goes with that report. A null
     * exception or message throws NullPointerException instead of logging.
     */
    private static void reportException(Exception exception, String msg, boolean isFatal)
    {
        if (exception == null)
        {
            throw new NullPointerException("exception is null");
        }

        if (msg == null)
        {
            throw new NullPointerException("errorMessage is null");
        }

        Crashlytics.setString("errorMessage", msg);
        Crashlytics.logException(exception);
    }

    public static void setupMinutePicker(TimePicker timePicker)
    {

        try
        {
            // The minute spinner inside TimePicker is found through the platform's internal id
            // class by reflection. Any reflection failure caught below is logged and the picker is
            // left as it was.
            Class<?> classForid = Class.forName("com.android.internal.R$id");
            Field field = classForid.getField("minute");

            NumberPicker minutePicker = timePicker.findViewById(field.getInt(null));

            // Values 0 to 7 show 00, 15, 30, 45 and then the same four again, so the spinner's
            // value is a slot index rather than a minute. Each loop pass fills slot i/15 and slot
            // i/15+4, so i=15 fills slots 1 and 5 with "15".
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(7);
            String[] displayedValues = new String[8];
            for (int i = 0; i < 60; i += 15)
            {
                displayedValues[i / 15] = String.format(Locale.US, "%02d", i);
                displayedValues[i / 15 + 4] = String.format(Locale.US, "%02d", i);
            }
            minutePicker.setDisplayedValues(displayedValues);

        } catch (ClassNotFoundException e)
        {
            Messages.logError(e);
        } catch (NoSuchFieldException e)
        {
            Messages.logError(e);
        } catch (IllegalArgumentException e)
        {
            Messages.logError(e);
        } catch (IllegalAccessException e)
        {
            Messages.logError(e);
        }
    }

    /**
     * Obtains error code that will direct user to correct page
     *
     * @param context Calling context
     * @return Error code, or an empty string if there is none
     */

    public static String getErrorCode(Context context)
    {
				synchronized (MasterStore.class)
				{
					MasterStore models = MasterStore.getInstance();
                                        // No error, or none recorded, gives an empty string.
                                        if (models.masterData.system.tspErrorCode == null || models.masterData.system.tspErrorCode == SystemErrorCode.noError)
					{
                                            Log.d(TAG, "");
                                            return "";
                                        }

                                        // Devices that are not service devices map each of the
                                        // four codes to the code numbered one below (AA98 to AA97,
                                        // and so on). Service devices return the code's own name,
                                        // and any other code gives "".
                                        if (!HardwareDetector.isAaServiceDevice(context))
                                        {
                                            switch (models.masterData.system.tspErrorCode)
                                            {
                                                case AA98:
                                                    return "AA97";
                                                case AA101:
                                                    return "AA100";
                                                case AA104:
                                                    return "AA103";
                                                case AA107:
                                                    return "AA106";
                                            }
                                        }
                                        else
                                        {
                                            switch (models.masterData.system.tspErrorCode)
                                            {
                                                case AA98:
                                                    return "AA98";
                                                case AA101:
                                                    return "AA101";
                                                case AA104:
                                                    return "AA104";
                                                case AA107:
                                                    return "AA107";
                                            }
                                        }

                                        return "";
				}
    }

    public static String getMacAddress()
    {
        String macAddress = null;

        try
        {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                // Only interfaces named wlan0, ignoring case, are read.
                if (!intf.getName().equalsIgnoreCase("wlan0"))
                {
                    continue;
                }

                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                {
                    // An interface without a hardware address ends the search.
                    break;
                }

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac)
                {
                    // Each byte prints as two upper-case hex digits, with negative bytes shown
                    // unsigned. Bytes 0x0A and 0xFF give "0A:FF" once the trailing colon is
                    // removed.
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0)
                {
                    buf.deleteCharAt(buf.length() - 1);
                }
                macAddress = buf.toString();
            }
        } catch (Exception ex)
        {
            Messages.logNonFatalMessage(ex, "Can't resolve device mac address");
        }

        if (macAddress != null)
        {
            // Colons are stripped and letters lowered, so "0A:FF" is returned as "0aff". Any
            // failure, or no wlan0, gives "".
            return macAddress.replace(":", "").toLowerCase();
        } else
        {
            return "";
        }
    }
}
