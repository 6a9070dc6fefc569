/*
 * Static helpers used across the app: a process-wide command queue, HyperLog setup and logging,
 * toasts, dialogs, sharing, resource URIs and network reachability checks. Commands are added with
 * queueCommand, and getQueuedCommands hands out the head only while no command is marked as
 * processing, then sets the flag that markCommandCompleted clears. setMyActivity has to run before
 * initializeHyperLog and the static showToast, because both use the stored activity.
 */
package aldevo.android.wicisandroid.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Patterns;
import android.widget.Toast;

import com.hypertrack.hyperlog.HyperLog;
import com.hypertrack.hyperlog.LogFormat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import aldevo.android.wicisandroid.R;

public class CommonMethods {
    /**
     * FIFO queue that is safe for concurrent add and poll; commands leave it through
     * getQueuedCommands.
     */
    private static ConcurrentLinkedQueue<AldevoCommand> commandQueue = new ConcurrentLinkedQueue<AldevoCommand>();
    /**
     * The command last taken by getQueuedCommands; it stays set after markCommandCompleted until
     * the next take.
     */
    private static AldevoCommand                        commandInProgress;
    /**
     * True from the moment a command is taken until markCommandCompleted is called, which limits
     * processing to one command at a time.
     */
    private static boolean                             aldevoCommandProcessing;


    public static void setMyActivity(Activity activity)
    {
        myActivity = activity;
    }

    public static void queueCommand (AldevoCommand cmd){
        commandQueue.add(cmd);
    }

    /**
     * An interrupt ends the sleep early; the exception is printed and not passed on to the caller.
     */
    public static void mySleep(int seconds)
    {
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void initializeHyperLog(){
        HyperLog.initialize(myActivity);
        HyperLog.setLogLevel(0);

        class CustomLogMessageFormat extends LogFormat{

            CustomLogMessageFormat(Context context){
                super(context);
            }

            /**
             * Output is HyperLog's timestamp, " | " and the message; level, tag, sender, OS
             * version and device id are left out.
             */
            @Override
            public String getFormattedLogMessage(String logLevelName, String tag, String message, String timeStamp, String senderName, String osVersion, String deviceUUID){
                SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yy HH:mm:ss");
                Date dateobj = new Date();
                formatter.format(dateobj);
                return timeStamp + " | " +  message;
            }
        }

        CustomLogMessageFormat customFormat = new CustomLogMessageFormat(myActivity);
        HyperLog.setLogFormat(customFormat);
    }

    public static void queueCommand(AldevoCommand.CMD cmd, JSONObject param) {
        AldevoCommand command = new AldevoCommand(cmd, param);
        commandQueue.add(command);
    }

    public static boolean commandQueueIsEmpty() {
        return commandQueue.isEmpty();
    }

    public static AldevoCommand getQueuedCommands() {
        AldevoCommand command = null;
        // While a command is processing, returns null and leaves the queue untouched. Otherwise
        // the flag is set even when the queue is empty, so a null result here still needs
        // markCommandCompleted before another command can be taken.
        if (!aldevoCommandProcessing) {
            aldevoCommandProcessing = true;
            commandInProgress = commandQueue.poll();
            command = commandInProgress;
        }
        return command;
    }

    public static AldevoCommand getCommandInProgress(){
        return commandInProgress;
    }

    public static int getCommandCount() {
        return commandQueue.size();
    }

    public static boolean executeQueuedCommands() {
        boolean commandHasBeenExecuted = false;
        if (!aldevoCommandProcessing) {
            aldevoCommandProcessing = true;
            commandQueue.poll();
        }
        return commandHasBeenExecuted;
    }

    public static boolean commandIsProcessing() {
        return aldevoCommandProcessing;
    }

    public static void markCommandCompleted() {
        aldevoCommandProcessing = false;
    }

    /**
     * Returns the head without removing it, or null when the queue is empty.
     */
    public static AldevoCommand hasQueuedCommands() {
        return commandQueue.peek();
    }

    public static void logTransaction(String message) {
        HyperLog.d("LOG", message);
    }

    /**
     * Null until setMyActivity is called; the static showToast does nothing while it is null.
     */
    public static Activity myActivity = null;

    /**
     * True for any non-null, non-empty string, including one made only of spaces.
     */
    public Boolean isValidString(String string_tocheck) {
        if (string_tocheck != null && string_tocheck.length() > 0)
            return true;
        else return false;

    }

    /**
     * The whole string must match Patterns.EMAIL_ADDRESS; target must not be null, because matcher
     * throws on null.
     */
    public boolean isValidEmail(String target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    public void showToast(Activity act, String validation_message) {
        Toast.makeText(act, validation_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the toast to the UI thread, so it can be called from background threads such as BLE
     * callbacks.
     */
    public static void showToast(final String validation_message) {
        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(myActivity, validation_message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void shareThisApplication(Activity act, String share_text) {
        Intent share_intent = new Intent(Intent.ACTION_SEND);
        share_intent.putExtra(Intent.EXTRA_TEXT, share_text);
        share_intent.setType("text/plain");
        act.startActivity(Intent.createChooser(share_intent, null));
    }

    public void showAlertDialog(final Activity act, String title, String alert_message, String positiveBtn, String negativeBtn) {

        final AlertDialog alertDialog = new AlertDialog.Builder(act
                , R.style.AlertDialogTheme).create();

        // The title is set only when isValidString accepts it, so a null or empty title leaves the
        // dialog without one.
        if (isValidString(title))
            alertDialog.setTitle(title);
        alertDialog.setMessage(alert_message);


        // Both buttons only dismiss the dialog; no result is passed back to the caller.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveBtn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeBtn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                alertDialog.dismiss();

            }
        });
        alertDialog.show();
    }

    public static Uri resourceToUri(Context context, int resID) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getResources().getResourcePackageName(resID) + '/' +
                context.getResources().getResourceTypeName(resID) + '/' +
                context.getResources().getResourceEntryName(resID));
    }


    public static void avoidDoubleClick() {
        long mLastClickTime = 0;

        if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000)
            mLastClickTime = SystemClock.elapsedRealtime();
    }

    public static boolean pingHost(String host, int port, int timeout) {
        // try-with-resources closes the socket on both outcomes; timeout is in milliseconds and
        // true means the TCP connection was made.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeout);
            return true;
        } catch (IOException e) {
            return false; // Either timeout or unreachable or failed DNS lookup.
        }
    }

    public static boolean pingURL(String url, int timeout) {
        url = url.replaceFirst("^https", "http");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("HEAD");
            int responseCode = connection.getResponseCode();
            // Any status from 200 to 399 counts as reachable, so redirects pass as well.
            return (200 <= responseCode && responseCode <= 399);
        } catch (IOException exception) {
            return false;
        }
    }
}
