/*
 * Runs the main home screen: a grid of action tiles whose look and enabled state follow the link
 * state, a satellite status panel, and a transmit toggle. Actions that need the network (posts,
 * messages, pictures and SOS mails) are not sent directly. They are packed into JSONObject
 * payloads and queued through CommonMethods, and executeCommand starts the next one when a
 * ConnectedEvent arrives while internet status is 4; the message and picture paths then mark the
 * command completed from their own callbacks. Tiles that open links or screens go through MyThread
 * instead, an AsyncTask that waits for the satellite link and then runs a background function
 * followed by a UI function. Guava event subscriptions are live only between onResume and onPause,
 * and connection, satellite and upload callbacks post their view work to the UI thread.
 */
package aldevo.android.wicisandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.mt.mtframework.MtThread;
import com.mt.mtframework.VoidFunction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

import trikita.log.Log;

import aldevo.android.wicisandroid.local.LocalDataService;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.local.manual.ManualDataProvider;
import aldevo.android.wicisandroid.local.mobile.GpsDataProvider;
import aldevo.android.wicisandroid.local.satphones.sidekick.SideKickBinding;
import aldevo.android.wicisandroid.local.satphones.sidekick.SideKickConnection;
import aldevo.android.wicisandroid.local.satphones.sidekick.SideKickConnectionListener;
import aldevo.android.wicisandroid.local.satphones.thuraya.ThurayaConnection;
import aldevo.android.wicisandroid.local.satphones.thuraya.ThurayaConnectionListener;
import aldevo.android.wicisandroid.remote.ConnectedEvent;
import aldevo.android.wicisandroid.remote.ConnectionStatusProvider;
import aldevo.android.wicisandroid.remote.DisconnectedEvent;
import aldevo.android.wicisandroid.remote.AldevoConnection;
import aldevo.android.wicisandroid.remote.AldevoConnectionListener;
import aldevo.android.wicisandroid.remote.image.ImageUploader;
import aldevo.android.wicisandroid.remote.image.ImageUploaders;
import aldevo.android.wicisandroid.remote.image.ProgressListener;
import aldevo.android.wicisandroid.remote.model.TokenResult;
import aldevo.android.wicisandroid.response.DashboardPublicURLResponse;
import aldevo.android.wicisandroid.util.CommonMethods;
import aldevo.android.wicisandroid.util.ImageHelper;
import aldevo.android.wicisandroid.util.MyPreferences;
import aldevo.android.wicisandroid.util.AldevoCommand;
import aldevo.android.wicisandroid.webapi.DNSHelper;
import aldevo.android.wicisandroid.webapi.DashboardPublicURL;
import aldevo.android.wicisandroid.webapi.MessagesApi;

/**
 * Registered as the click listener for every tile in initComponents, and as the connection's
 * transmitting listener in onAldevoConnected. Both tile clicks and onTransmissionStarted/Ended
 * therefore arrive on this one instance.
 */
public class MeFragment extends BaseFragment implements View.OnClickListener, AldevoConnectionListener {
    private static final String TAG = MeFragment.class.getSimpleName();

    /**
     * Source of the TokenResult whose token and guid feed the dashboard link, the activity title
     * and the guid used for message sends.
     */
    @Inject
    private AldevoConnection connection;
    /**
     * Shared link state read throughout: internet status (1 to 3 are the dialing stages shown by
     * updateTransmitStatus, 4 is the only value treated as usable), signal strength, power mode
     * and the long-send flag.
     */
    @Inject
    private ConnectionStatusProvider connectionStatus;
    @Inject
    private DashboardPublicURL dashboardPublicURL;
    @Inject
    EventBus eventBus;
    @Inject
    private GpsDataProvider gpsProvider;
    @Inject
    private Logger log;
    @Inject
    MessagesApi messagesApi;
    /**
     * Base address of the dashboard page. The token is appended as a query parameter and the guid
     * inside the fragment part.
     */
    @Inject
    @Named("MONITOR_URL")
    String monitorUrl;
    /**
     * initialiseDataServices is called on it each time the view is created.
     */
    @Inject
    private LocalDataService service;
    /**
     * Its listener is replaced in installSatPhoneListeners, which fills the connection, signal and
     * battery texts.
     */
    @Inject
    private ThurayaConnection thurayaConnection;
    /**
     * Mirrors the listener callbacks: true from onTransmissionStarted until onTransmissionEnded.
     */
    private boolean transmitting;

    /**
     * Builds the ImageUploader used by doImageUpload. deleteAll is called on it when an upload is
     * cancelled.
     */
    @Inject
    ImageUploaders imageUploaders;

    List<String> values = new ArrayList<>();

    /**
     * Target of a camera capture or a gallery copy. It is also stored in mActivity.imageUri, and
     * onActivityResult reads the activity's copy back rather than relying on this field alone.
     */
    private Uri imageUri;
    /**
     * The rl_ containers are the clickable tiles wired in initComponents and enabled or disabled
     * by updateUi. The iv_ images inside them are swapped or tinted by updateUi.
     */
    @InjectView(R.id.rl_send_pic)
    RelativeLayout rl_send_pic;
    @InjectView(R.id.rl_text_post_to_dashboard)
    RelativeLayout rl_post_to_dashboard;
    @InjectView(R.id.rl_dashboard)
    RelativeLayout rl_dashboard;
    @InjectView(R.id.rl_social)
    RelativeLayout rl_social;
    @InjectView(R.id.rl_gps)
    RelativeLayout rl_gps;
    @InjectView(R.id.rl_wearables)
    RelativeLayout rl_wearables;
    @InjectView(R.id.rl_messages)
    RelativeLayout rl_messages;
    @InjectView(R.id.rl_sos)
    RelativeLayout rl_sos;
    @InjectView(R.id.rl_faq)
    RelativeLayout rl_faq;
    @InjectView(R.id.rl_shop)
    RelativeLayout rl_shop;
    @InjectView(R.id.rl_connection)
    RelativeLayout rl_connection;
    @InjectView(R.id.rl_signal)
    RelativeLayout rl_signal;
    @InjectView(R.id.rl_battery)
    RelativeLayout rl_battery;
    /**
     * Satellite status panel. setData shows it only while isThurayaActivated is true.
     */
    @InjectView(R.id.ll_satellite_data)
    LinearLayout ll_satellite_data;

    /**
     * Tile that brings the link up or takes it down (see the rl_transmitting case in onClick).
     * updateUi(true) and onTransmissionStarted make it visible.
     */
    @InjectView(R.id.rl_transmitting)
    RelativeLayout rl_transmitting;

    @InjectView(R.id.iv_shop)
    ImageView iv_shop;

    @InjectView(R.id.iv_dashboard)
    ImageView iv_dashboard;
    @InjectView(R.id.iv_faq)
    ImageView iv_faq;
    @InjectView(R.id.iv_text_to_web)
    ImageView iv_text_to_web;
    @InjectView(R.id.iv_social)
    ImageView iv_social;
    @InjectView(R.id.iv_text_messages)
    ImageView iv_text_messages;
    @InjectView(R.id.iv_send_pic)
    ImageView iv_send_pic;
    @InjectView(R.id.iv_sos)
    ImageView iv_sos;
    /**
     * Shows "No Connection", or connectionStatus.currentTime, depending on the mode explanation
     * carried by connect and disconnect events.
     */
    @InjectView(R.id.tv_streaming)
    TextView tv_streaming;
    /**
     * Text and icon are set only by updateTransmitStatus.
     */
    @InjectView(R.id.tv_transmission)
    TextView tv_transmission;

    /**
     * tv_connection, tv_signal and tv_battery are filled only by the thurayaConnection listener
     * callbacks. Their containers get no click listener.
     */
    @InjectView(R.id.tv_connection)
    TextView tv_connection;
    @InjectView(R.id.tv_signal)
    TextView tv_signal;
    @InjectView(R.id.tv_battery)
    TextView tv_battery;


    /**
     * Null until updateUi first finishes. After that it holds the last enable value applied, so a
     * repeat call with the same value returns early.
     */
    private Boolean lastUiState;
    private Map<Providers,Boolean> providersActivated = new HashMap<Providers,Boolean>();
    /**
     * Scale of the upload dialog. With 100 steps the finished fraction of parts maps straight to a
     * percentage: 3 of 8 parts gives (int)(0.375*100) = 37.
     */
    private int MaxProgressSteps=100;
    private Boolean mSetProgressTint= false;
    /**
     * Created on the UI thread by doImageUpload, for non-silent uploads only. setUploadProgress
     * null-checks it before use, and the cancel and completion handlers dismiss it.
     */
    private ProgressDialog uploadProgressDialog;
    private ProgressBar uploadProgressBar;

    @Nullable
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.info("onCreate");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.me_fragment, container, false);

    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActivity.toolbar_header.setVisibility(View.VISIBLE);
        // Attaches click listeners to the tiles, so it runs once the view exists and the rl_
        // fields are filled.
        initComponents();
        service.initialiseDataServices();
        // Hooks the satellite listeners that fill the status texts and show error toasts.
        installSatPhoneListeners();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Copies the stored "inreach_mode" preference into the power mode, or false if it was
        // never saved. The MyThread, tile and updateUi branches read this value later.
        connectionStatus.getPowerModeManager().getPowerMode().setInReachMode(sharedPreferences.getBoolean("inreach_mode", false));
        // Returns at once while mActivity.token is still null. onAldevoConnected sets the token
        // and calls this again.
        setInitialDashboardInfo();
    }


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Every listed tile routes to the single switch in onClick. Tiles not listed here stay display
     * only.
     */
    public void initComponents() {
        rl_send_pic.setOnClickListener(this);
        rl_gps.setOnClickListener(this);
        rl_wearables.setOnClickListener(this);
        rl_dashboard.setOnClickListener(this);
        rl_social.setOnClickListener(this);
        rl_messages.setOnClickListener(this);
        rl_post_to_dashboard.setOnClickListener(this);
        rl_sos.setOnClickListener(this);
        rl_faq.setOnClickListener(this);
        rl_shop.setOnClickListener(this);
        rl_transmitting.setOnClickListener(this);
    }
    /**
     * May be null. installSatPhoneListeners checks it before asking for a connection.
     */
    @Inject
    private SideKickBinding sideKickBinding;
    /**
     * Stays null when there is no binding or the binding returns no connection. In that case no
     * listener is installed for it.
     */
    private SideKickConnection sideKickConnection;

    /**
     * Each callback moves to the UI thread through runOnUiThread before it touches a view or shows
     * a Toast, so the connection can call it from its own thread.
     */
    private void installSatPhoneListeners() {
        thurayaConnection.setListener(new ThurayaConnectionListener() {

            @Override
            public void onError(final String errorMessage) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onConnectionLevel(final ThurayaConnectionListener.ConnectionStatus connectionLevel) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shown through String.valueOf, which gives the enum constant's toString.
                        tv_connection.setText(String.valueOf(connectionLevel));

                    }
                });

            }

            @Override
            public void onBatteryLevel(final ThurayaConnectionListener.Level level) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_battery.setText(level.getDisplayName() + "/5");

                    }
                });

            }

            @Override
            public void onSignalLevel(final ThurayaConnectionListener.Level level) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_signal.setText(level.getDisplayName() + "/5");

                    }
                });

            }
        });
        // The second listener only reports errors. Its onOk callback does nothing.
        if (sideKickBinding != null)
            sideKickConnection = sideKickBinding.getConnection();

        if (sideKickConnection != null) {
            sideKickConnection.setListener(new SideKickConnectionListener() {

                @Override
                public void onOk() {
                }

                @Override
                public void onError(final String errorMessage) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }


    }


    /**
     * Posts to the UI thread, so event and connection threads can call it. The activation check
     * and setData both run inside that single runnable.
     */
    public void refreshSatellitePanel()
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean satPhoneActivated = isThurayaActivated();
                setData(satPhoneActivated);
            }
        });
    }

    /**
     * The footer tabs hide and show this screen without pausing it, so the panel is refreshed
     * when its tab comes back.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshSatellitePanel();
        }
    }
    @Override
    public void onResume() {
        // Re-registers for events first, then resyncs the tiles and the satellite panel, because
        // events posted while paused were not received.
        super.onResume();
        eventBus.register(this);
        updateUi(isAldevoConnected());
        // Either branch just forwards the flag. setData does nothing when the visibility already
        // matches.
        boolean satPhoneActivated = isThurayaActivated();
        if(satPhoneActivated) {
            setData(true);
        } else {
            setData(false);
        }
    }

    /**
     * Returns early when the panel already matches: activated and VISIBLE, or not activated and
     * GONE. INVISIBLE matches neither case, so it is always replaced by VISIBLE or GONE.
     */
    private void setData(boolean satPhoneActivated) {
        int currentVisibility = ll_satellite_data.getVisibility();
        if(satPhoneActivated && currentVisibility==View.VISIBLE || !satPhoneActivated && currentVisibility==View.GONE)
            return;
        if(satPhoneActivated) {
            ll_satellite_data.setVisibility(View.VISIBLE);
        } else {
            ll_satellite_data.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume. Posting a connect event after this reaches no
        // handler here.
        eventBus.unregister(this);
    }

    @Override
    public void onDestroy() {
        log.info("onDestroy");
        super.onDestroy();

    }

    /**
     * Starts at most one queued command per call, and only when the queue has work, nothing is
     * already processing and internet status is 4. Always returns true. The message and picture
     * branches start asynchronous work whose own callbacks call markCommandCompleted. An empty
     * post is completed here, since it produces no record.
     */
    public boolean executeCommand() {
        // Status 4 is the only value that updateTransmitStatus reports as Connected or
        // Transmitting.
        if(CommonMethods.commandQueueIsEmpty() || CommonMethods.commandIsProcessing() || connectionStatus.getInternetStatus() != 4)
            return true;


        // A null result leaves nothing to run. The method still returns true.
        AldevoCommand command = CommonMethods.getQueuedCommands();
        if (command!=null) {

            try {

                if (command.getCommand() == AldevoCommand.CMD.post) {
                    // Looked up from the activity's injector on each post rather than held in a
                    // field.
                    ManualDataProvider dataProvider = RoboGuice.getInjector(mActivity).getInstance(ManualDataProvider.class);
                    String post = command.getData().getString("POST");
                    dataProvider.addText(post);
                    // addText drops a blank post, so no text record will go out to complete it.
                    if (post.isEmpty())
                        CommonMethods.markCommandCompleted();
                } else if (command.getCommand() == AldevoCommand.CMD.sendMessage) {
                    JSONObject obj = command.getData();
                    // No dialog is passed. ON_FAILED is the Runnable that sendMessage stored in
                    // the payload; on a failed send it resets that dialog's countDown.
                    handleSendMessageClicked(null, obj.getString("TEXT"), (Runnable) obj.get("ON_FAILED"));
                } else if (command.getCommand() == AldevoCommand.CMD.sendPicture) {
                    JSONObject obj = command.getData();
                    // FILE, LENGTH and SILENT are read back with the types onActivityResult put
                    // in: the File object itself, a long and a boolean.
                    doImageUpload((File)obj.get("FILE"), obj.getLong("LENGTH"), obj.getBoolean("SILENT"));
                } else  if (command.getCommand() == AldevoCommand.CMD.sendSOS) {
                    JSONObject obj = command.getData();
                    // Sends to a one-element recipient list made from the stored SOS address, with
                    // the sender, subject, body and result texts that sendData prepared.
                    mActivity.callSendMailAPI(Arrays.asList(obj.getString("email")), obj.getString("from"), obj.getString("subject"), obj.getString("text"),
                            obj.getString("success"), obj.getString("failure"));
                }
            } catch (JSONException e)
            {
                // A missing or mistyped key is only printed, and the method still returns true.
                e.printStackTrace();
            }

        }
        return true;
    }

    /**
     * Ignored while the fragment is not visible. executeCommand is started only from here, so
     * queued commands wait for a connect event that arrives while the screen is shown.
     */
    @Subscribe
    public void onAldevoConnected(final ConnectedEvent event) {
        if (!isVisible())
            return;

        // Nothing at all happens until the connection holds a token.
        final TokenResult result = connection.getTokenResult();
        if(result!=null) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUi(isAldevoConnected());
                // The token and guid must be stored before setInitialDashboardInfo runs, because
                // that method returns while mActivity.token is null.
                mActivity.token = result.getToken();
                mActivity.guid = result.getGuid();
                setInitialDashboardInfo();
                // An empty mode explanation leaves the streaming and transmission texts as they
                // were.
                if(!event.getModeExplanation().isEmpty()) {
                    tv_streaming.setText(connectionStatus.currentTime());
                    updateTransmitStatus();
                }
                mActivity.setTitle("User: " + result.getGuid());
            }
        });

            // This and the next calls run on the event's posting thread, not inside the UI
            // runnable. executeCommand can therefore reach doImageUpload off the UI thread.
            refreshSatellitePanel();

            // Makes this fragment receive onTransmissionStarted and onTransmissionEnded from the
            // connection.
            connection.setTransmittingListener(this);
            executeCommand();

        }
    }

    /**
     * False whenever no silent reconnect MyThread is pending. It is read and set by
     * reconnectSatForQueuedCommands.
     */
    boolean connectionPending = false;
    /**
     * Starts one silent MyThread to bring the satellite link up while commands wait and internet
     * status is not 4. Its first function does nothing. The queued command itself is run by
     * executeCommand from onAldevoConnected once the connection is up.
     */
    private void reconnectSatForQueuedCommands() {
        final VoidFunction noBackgroundWork =  new VoidFunction() {
            @Override
            public void Function() {
            }
        };
        // As the UI function, it runs only if the wait ends with doQuery set. onPostExecute clears
        // the flag in every case as well.
        final VoidFunction clearPendingFunction =  new VoidFunction() {
            @Override
            public void Function() {
                connectionPending = false;
            }
        };

        // connectionPending keeps repeated disconnect events from starting overlapping attempts;
        // onPostExecute and clearPendingFunction clear it.
        if(!CommonMethods.commandQueueIsEmpty() && connectionStatus.getInternetStatus()!=4 && connectionPending==false) {

            connectionPending = true;
            // On Honeycomb and later, executeOnExecutor with the thread pool keeps this task from
            // queueing behind other AsyncTasks on the serial default executor. Older releases only
            // offer execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                MyThread t = new MyThread(true);
                t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new VoidFunction[]{noBackgroundWork, clearPendingFunction});
            } else {
                MyThread t = new MyThread(true);
                t.execute(new VoidFunction[]{noBackgroundWork, clearPendingFunction});
            }
        }
    }

    /**
     * Also ignored while not visible. In that case the satellite panel is not refreshed and no
     * reconnect attempt starts.
     */
    @Subscribe
    public void onAldevoDisconnected(final DisconnectedEvent event) {
        if (!isVisible())
            return;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUi(isAldevoConnected());
                // An empty explanation shows "No Connection". Otherwise the current time and the
                // transmit state are shown.
                if(event.getModeExplanation().isEmpty()) {
                    tv_streaming.setText("No Connection");
                } else {
                    tv_streaming.setText(connectionStatus.currentTime());
                    updateTransmitStatus();
                }
            }
        });
        // Both calls run on the posting thread once the UI update has been queued. The reconnect
        // only starts if commands are still waiting.
        refreshSatellitePanel();
        reconnectSatForQueuedCommands();
    }

    /**
     * Touches views, so every caller here invokes it from a UI runnable. Example: status 2 on a
     * satellite network shows "Negotiating" and keeps whatever icon was set before, since only the
     * status 4 branch sets an icon there.
     */
    public void updateTransmitStatus() {
        // On a satellite network the text follows the internet status. 0 or an unlisted value
        // stays "Idle", 1 to 3 name a dialing stage, and 4 shows Transmitting or Connected.
        if(connectionStatus.onSatNetwork()) {
            tv_transmission.setText("Idle");
            // The default "Idle" above is kept whenever the status is 0 or negative.
            if(connectionStatus.getInternetStatus() > 0) {
                switch (connectionStatus.getInternetStatus()) {
                    case 1: tv_transmission.setText("Dialing"); break;
                    case 2: tv_transmission.setText("Negotiating"); break;
                    case 3: tv_transmission.setText("Connecting"); break;
                    case 4:
                        if(connectionStatus.currentState() != 0 && connectionStatus.isTransmitting()) {
                            tv_transmission.setText("Transmitting");
                            tv_transmission.setCompoundDrawablesWithIntrinsicBounds(R.drawable.transmitting, 0, 0, 0);
                        } else {
                            tv_transmission.setText("Connected");
                            tv_transmission.setCompoundDrawablesWithIntrinsicBounds(R.drawable.transmitting, 0, 0, 0);
                        }
                        break;
                }
            }
        } else {
            // Off satellite, Transmitting needs a nonzero state plus either a connected link or
            // active transmission. Anything else is Idle with the disconnected icon.
            if(connectionStatus.currentState() != 0 && (isAldevoConnected() || connectionStatus.isTransmitting())) {
                tv_transmission.setText("Transmitting");
                tv_transmission.setCompoundDrawablesWithIntrinsicBounds(R.drawable.transmitting, 0, 0, 0);

            } else {
                tv_transmission.setText("Idle");
                tv_transmission.setCompoundDrawablesWithIntrinsicBounds(R.drawable.disconnected, 0, 0, 0);

            }

        }
    }

    /**
     * Both buttons share one listener. A fresh output Uri is created before branching, so the
     * gallery path also has a file for onActivityResult to copy the picked image into.
     */
    public void sendPicture() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.Theme_AppCompat_Light_Dialog_Alert);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_picture,null);
        builder.setView(dialogView);
        Button buttonCamera=(Button)dialogView.findViewById(R.id.camera);
        Button buttonGallery = (Button)dialogView.findViewById(R.id.gallery);
        final AlertDialog alertDialog =  builder.create();
        View.OnClickListener dialogButtonListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stored on the activity too, because onActivityResult takes the Uri from
                // mActivity.imageUri.
                imageUri = ImageHelper.getOutputMediaFileUri();
                mActivity.imageUri = imageUri;
                switch (v.getId()) {
                    case R.id.camera:

                        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        mActivity.imageUri = imageUri;
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        // Request code 100 marks a camera capture in onActivityResult. Started
                        // from the fragment, so this fragment's onActivityResult receives it.
                        startActivityForResult(captureIntent, 100);
                        break;
                    case R.id.gallery:

                        Intent pictureActionIntent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        pictureActionIntent.setType("image/*");
                        // Request code 99 marks a gallery pick, whose content Uri comes back in
                        // the result Intent.
                        startActivityForResult(pictureActionIntent, 99);
                        break;
                }
                alertDialog.dismiss();
            }
        };
        buttonCamera.setOnClickListener(dialogButtonListener);
        buttonGallery.setOnClickListener(dialogButtonListener);
        alertDialog.show();
        }

    public void accelerometerGps() {
        mActivity.addFragment(new GpsPositionFragment(), true, true);
    }

    public void devices() {
        mActivity.addFragment(new WearablesFragment(), true, true);
    }

    /**
     * Builds the same link as the dashboard tile but calls DNSHelper on the calling thread, not
     * inside a MyThread.
     */
    public void sendToLink() {
        TokenResult result = connection.getTokenResult();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DNSHelper.getInstance().getIpForUrl(monitorUrl) + "?token=" + result.getToken() +
                "#metrics_fullscreen;guid=" + mActivity.guid));
        startActivity(browserIntent);
    }

    public void sendToLinkFaq() {
        TokenResult result = connection.getTokenResult();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DNSHelper.getInstance().getIpForUrl("https://vendor-site.example/index.php/?option=com_content&view=article&layout=edit&id=62")));
        startActivity(browserIntent);
    }

    public void sendToLinkShop() {
        TokenResult result = connection.getTokenResult();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DNSHelper.getInstance().getIpForUrl("https://shop.vendor-site.example")));
        startActivity(browserIntent);
    }

    /**
     * Reopens the compose dialog when the messages screen is popped, so "View Messages" leads back
     * to composing. It runs only while this fragment is registered between onResume and onPause.
     */
    @Subscribe
    void onFragmentPopped(FragmentPoppedEvent event) {
        if (event.current.getName().equals(MessagesFragment.class.getName()))
            sendMessage();
    }

    /**
     * Queues the post rather than sending it. executeCommand hands it to ManualDataProvider once
     * the link reaches status 4.
     */
    public void sendPost() {

        String email = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("sos", "");
        if(email == null || email.length()<0){
            showSOSEmailDialog(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                }
            });
        }

        View v = mActivity.getLayoutInflater().inflate(R.layout.sendpost_dialog, null);

        final EditText edt_message = (EditText) v.findViewById(R.id.edt_message);

        AlertDialog.Builder messageDialog = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme).
                setView(v).
                setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            JSONObject dataObj = new JSONObject();
                            // The text is trimmed, so a post of only spaces queues as an empty
                            // string, which executeCommand completes at once.
                            dataObj.put("POST", edt_message.getText().toString().trim());
                            CommonMethods.showToast("Queueing Post");
                            CommonMethods.queueCommand(AldevoCommand.CMD.post, dataObj);
                            CommonMethods.logTransaction("Post queued.");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dialogInterface.dismiss();
                    }
                }).
                setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        messageDialog.show();

    }


    /**
     * Opens the compose dialog. Its Send handler only queues a sendMessage command. The actual
     * send happens in handleSendMessageClicked, reached through executeCommand.
     */
    public void sendMessage() {
        String email = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("sos", "");
        if(email == null || email.length()<0){
            showSOSEmailDialog(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                }
            });
        }

        View v = mActivity.getLayoutInflater().inflate(R.layout.sendmessage_dialog, null);

        final EditText edt_message = (EditText) v.findViewById(R.id.edt_message);


        // Send gets a null listener here. onShow then puts its own click handler on the button,
        // which replaces the default dismiss-on-click so the dialog stays open unless a message is
        // queued.
        AlertDialog.Builder messageDialog = new AlertDialog.Builder(mActivity,R.style.AlertDialogTheme).
                setView(v).
                setPositiveButton("Send", null).
                setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).
                setNeutralButton("View Messages", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.addFragment(new MessagesFragment(), true, true);
                    }
                });


        // The dialog must be created rather than shown from the builder, so the show listener can
        // be attached before show.
        final AlertDialog builtMessageDialog = messageDialog.create();
        builtMessageDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            // Starts at 1, so only the first Send tap reaches zero and queues. Two quick taps give
            // 0 then -1, so one message is queued and further taps do nothing until onFailed sets
            // the count back to 1.
            final AtomicInteger countDown = new AtomicInteger(1);

            @Override
            public void onShow(DialogInterface dialog) {

                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                // Placed in the queued payload. handleSendMessageClicked calls it when the API
                // call throws, which resets countDown to 1.
                final Runnable onFailed = new Runnable() {

                    @Override
                    public void run() {
                        countDown.set(1);
                    }

                };

                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // decrementAndGet is atomic, so the check and the decrement cannot
                        // interleave between two taps.
                        if (countDown.decrementAndGet() == 0) {
                            final String messageText = edt_message.getText().toString().trim();
                            JSONObject dataObj = new JSONObject();
                            try {
                                dataObj.put("TEXT", messageText);
                                dataObj.put("ON_FAILED", onFailed);
                                CommonMethods.showToast("Queueing Message");
                                CommonMethods.queueCommand(AldevoCommand.CMD.sendMessage, dataObj);
                                CommonMethods.logTransaction("Message queued.");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            builtMessageDialog.dismiss();
                        }
                    }

                });
            }

        });
        builtMessageDialog.show();

    }

    /**
     * Sends the message through an MtThread pair. threadFunction makes the API call and stores any
     * MessagesApiException, and uiFunction reports the outcome, handles retries and marks the
     * command completed.
     */
    private void handleSendMessageClicked(final AlertDialog builtMessageDialog, final String message,
                                  final Runnable runOnFailed) {

        // Carries a failure from threadFunction to uiFunction. A null value means the send
        // succeeded.
        final AtomicReference<MessagesApi.MessagesApiException> exception = new AtomicReference<MessagesApi.MessagesApiException>();
            final VoidFunction threadFunction = new VoidFunction() {

                @Override
                public void Function() {
                    // The guid is read at send time from the connection's current token result.
                    String guid = connection.getTokenResult().getGuid();
                    try {
                        messagesApi.newSendMessageRequest(guid).setMessage(message).send();
                    } catch (MessagesApi.MessagesApiException e) {
                        exception.set(e);
                        // Called right where the exception is caught, before uiFunction runs.
                        runOnFailed.run();
                    }
                }

            };
            final VoidFunction uiFunction = new VoidFunction() {

                @Override
                public void Function() {
                    // On failure the in-progress command is queued again while attempts is under
                    // 3. Starting from 0, the command is tried up to four times: attempts 0, 1 and
                    // 2 requeue, and at 3 it is dropped with a log line.
                    if (exception.get() != null) {
                        Toast.makeText(mActivity, exception.get().getMessage(), Toast.LENGTH_LONG).show();
                        AldevoCommand commandInProgress = CommonMethods.getCommandInProgress();
                        if(commandInProgress.attempts < 3) {
                            commandInProgress.attempts++;
                            CommonMethods.logTransaction("Message send failed. Queue for retry " + commandInProgress.attempts + ":" + exception.get().getMessage() + ".");
                            CommonMethods.queueCommand(commandInProgress);
                        }else {

                            CommonMethods.logTransaction("Message send failed." + exception.get().getMessage());
                        }

                        // Reached in both failure branches, which ends the current command whether
                        // it was requeued or dropped.
                        CommonMethods.markCommandCompleted();
                    }
                    else {
                        Toast.makeText(mActivity,"Message sent", Toast.LENGTH_LONG).show();
                        CommonMethods.markCommandCompleted();
                        // Logs at most the first 10 characters followed by "...". "Hello there
                        // friend" logs "Hello ther...". Text of 10 characters or fewer is logged
                        // whole.
                        if(message.length() > 10)
                            CommonMethods.logTransaction("Message sent: " + message.substring(0, 10) + "..." );
                        else
                            CommonMethods.logTransaction("Message sent: " + message.substring(0, message.length()));

                    }

                    // MyThread.onPreExecute sets the pause, and it is lifted only when nothing
                    // else is queued. With several queued commands the pause lasts until the last
                    // one finishes.
                    if(CommonMethods.commandQueueIsEmpty())
                        connectionStatus.getPowerModeManager().getPowerMode().setInReachPaused(false);

                }

            };
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){

                MtThread t = new MtThread();
                t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new VoidFunction[]{threadFunction, uiFunction});
            }else{

                MtThread t = new MtThread();
                t.execute(new VoidFunction[]{threadFunction, uiFunction});
            }
        }

    private String getEmail() {

        return PreferenceManager.getDefaultSharedPreferences(mActivity).getString("sos", "");
    }

    /**
     * Queues an SOS mail. If no address is stored, it asks for one and calls itself again on
     * dismiss, but only if an address now exists, so closing the dialog empty ends the flow.
     */
    private void sendSOS() {
        final String email = getEmail();
        // getEmail returns "" when the preference was never stored, so this branch covers both the
        // missing and the empty case.
        if(email == null || email.length() == 0)
        {
            Toast.makeText(mActivity, R.string.validation_sos, Toast.LENGTH_LONG).show();
            showSOSEmailDialog(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                    // Read again after the dialog closes, which picks up an address saved by
                    // showSOSEmailDialog.
                    String email = getEmail();
                    if(email != null && email.length() > 0){
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("sos", email);
                        editor.commit();
                        sendSOS();
                    }

                }
            });
            return;
        }

        // A location counts only when hasLocation is true and neither coordinate equals "---",
        // compared ignoring case.
        if(gpsProvider.hasLocation() && !gpsProvider.getLatitude().equalsIgnoreCase("---") && !gpsProvider.getLongitude().equalsIgnoreCase("---")) {
                    final AtomicReference<DashboardPublicURL.DashboardPublicURLException> lexception = new AtomicReference<DashboardPublicURL.DashboardPublicURLException>();
            // The public dashboard lookup runs on a plain thread. sendData then runs on the UI
            // thread whatever the lookup returned, so the SOS is still queued if the lookup fails,
            // using whatever mActivity.publicURL held before.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DashboardPublicURLResponse dashboardResponse = null;
                    try {
                        dashboardResponse = dashboardPublicURL.getPublicURL(mActivity.token);
                    } catch (DashboardPublicURL.DashboardPublicURLException ex) {
                        lexception.set(ex);
                    }
                    // A successful response updates the same preferences and activity fields as
                    // setInitialDashboardInfo, and it also refreshes the social toggle.
                    if (dashboardResponse != null) {
                        //store  public url in preferences
                        MyPreferences.setPref(mActivity, "public_url", dashboardResponse.getPublicDashboardUrl());
                        MyPreferences.setPref(mActivity, "public_url_enabled", dashboardResponse.isPublic());
                        mActivity.publicURL = dashboardResponse.getPublicDashboardUrl();
                        mActivity.dashboardId = dashboardResponse.getId();
                        mActivity.dashboardIsShared = dashboardResponse.isPublic();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendData(email);
                                mActivity.updateSocial(mActivity.dashboardIsShared);

                            }
                        });
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendData(email);
                            }
                        });
                    }
                }
            }).start();
        } else
        {
            // Without a location the user can still send. "Send Anyway" queues the mail with the
            // "---" coordinates and the no-GPS success text.
            AlertDialog.Builder  builder = new AlertDialog.Builder(getContext());
            builder.setMessage("GPS coordinates are not available.");
            builder.setPositiveButton( "Send Anyway",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendData(email);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Set once the fetch has started and never reset in this class. The fetch therefore runs at
     * most once per fragment instance, even if it fails.
     */
    private boolean dashboardInfoRequested;

    // Fetches the public dashboard info so the social toggle reflects it, once the link's token
    // that finds the dashboards is known.
    private void setInitialDashboardInfo() {
        // The fetch needs the token that identifies the dashboards. With no token it leaves the
        // flag unset, so a later call can still start it.
        if (mActivity.token == null || dashboardInfoRequested)
            return;
        // Set before the thread starts, so a second call made while the first fetch is running
        // returns early.
        dashboardInfoRequested = true;

        final AtomicReference<DashboardPublicURL.DashboardPublicURLException> lexception = new AtomicReference<DashboardPublicURL.DashboardPublicURLException>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                DashboardPublicURLResponse dashboardResponse = null;
                try {
                    dashboardResponse = dashboardPublicURL.getPublicURL(mActivity.token);
                } catch (DashboardPublicURL.DashboardPublicURLException ex) {
                    lexception.set(ex);
                }
                if (dashboardResponse != null) {
                    //store  public url in preferences
                    MyPreferences.setPref(mActivity, "public_url", dashboardResponse.getPublicDashboardUrl());
                    MyPreferences.setPref(mActivity, "public_url_enabled", dashboardResponse.isPublic());
                    mActivity.publicURL = dashboardResponse.getPublicDashboardUrl();
                    mActivity.dashboardId = dashboardResponse.getId();
                    mActivity.dashboardIsShared = dashboardResponse.isPublic();

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            mActivity.updateSocial(mActivity.dashboardIsShared);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Only builds and queues the SOS mail. executeCommand passes these values to callSendMailAPI
     * once the link is at status 4.
     */
    private void sendData(String email)
    {
                // The sender is the activity's user email wrapped in square brackets.
                String fromEmail = "[" + mActivity.userEmail + "]";
                String subject = "SOS-VERY URGENT-AldeVo";

                String text;

                // Uses mActivity.publicURL as it is at this moment. sendSOS runs this after its
                // lookup, so a successful lookup is included.
                if(mActivity.publicURL!=null) {
                    // "hh:mm a" is a 12-hour time with an AM/PM marker in the default locale and
                    // time zone, for example "02:05 PM".
                    text = "I ("+mActivity.firstName+" "+mActivity.lastName+") am in need of help. The current time here is: " +
                            new SimpleDateFormat("hh:mm a").format(new Date(System.currentTimeMillis())) +
                            ". I'm currently located at lat "+ gpsProvider.getLatitude()+" long " + gpsProvider.getLongitude()+ " Public URL: "+mActivity.publicURL;
                } else {
                    text = "I ("+mActivity.firstName+" "+mActivity.lastName+") am in need of help. The current time here is: " +
                            new SimpleDateFormat("hh:mm a").format(new Date(System.currentTimeMillis())) +
                            ". I'm currently located at lat "+ gpsProvider.getLatitude()+" long " + gpsProvider.getLongitude()+" Public URL is not available";

                }

                String success;

                // The success text depends only on whether the latitude equals "---".
                if(!"---".equals(gpsProvider.getLatitude())) {

                    // getText returns a CharSequence. Adding it to "" turns it into a String.
                    success = "" + getText(R.string.sos_success);
                } else {

                    success = "" + getText(R.string.sos_success_nogps);
                }
                String failed = "" + getText(R.string.sos_fail);

        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("email", email);
            dataObj.put("from", fromEmail);
            dataObj.put("subject", subject);
            dataObj.put("text", text);
            dataObj.put("success", success);
            dataObj.put("failure", failed);
            CommonMethods.showToast("Queueing SOS");
            CommonMethods.queueCommand(AldevoCommand.CMD.sendSOS, dataObj);
            CommonMethods.logTransaction("SOS queued.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sleeps for one second. An interruption is only printed.
     */
    private void mySleep(int i)
    {
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

      /**
       * AsyncTask that runs a caller's function pair once the link is usable. On a satellite
       * network it waits for internet status 4 and a login, and off satellite it proceeds at once.
       * The constructor flag chooses whether a blocking progress dialog is shown.
       */
      class MyThread extends AsyncTask<VoidFunction, String, Long> {
          /**
           * Stays null for silent tasks. Every use checks silent first.
           */
          ProgressDialog progressDialog;
          /**
           * Set in doInBackground and run in onPostExecute. AsyncTask makes fields written in
           * doInBackground visible to onPostExecute.
           */
          VoidFunction mUIFunction;
          /**
           * Becomes true when the wait succeeds, or immediately off a satellite network. It also
           * ends the wait loop and decides whether either function runs.
           */
          Boolean doQuery = false;
          boolean silent = false;
          public MyThread(){};
          public MyThread(boolean silent){this.silent = silent;};


        /**
         * When getInReachMode is true, live mode is forced and the pause flag is set for the whole
         * task. Send completion handlers clear the flag only once the queue is empty.
         */
        @Override
        protected void onPreExecute() {
            if(connectionStatus.getPowerModeManager().getPowerMode().getInReachMode())
            {
                connectionStatus.getPowerModeManager().setLiveMode(true);
                connectionStatus.getPowerModeManager().getPowerMode().setInReachPaused(true);
            }
            // Non-silent tasks block the screen with a dialog that cannot be cancelled until the
            // task ends.
            if(silent == false) {
                progressDialog = new ProgressDialog(mActivity);
                progressDialog.setMessage("Please wait...");
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Long doInBackground(VoidFunction... functions) {
                // Waits on the link here. Each pass takes about a second, and there are at most
                // mActivity.connectionWaitTimeout passes.
                if(connectionStatus.onSatNetwork()) {
                    connectionStatus.getPowerModeManager().setLiveMode(true);
                    boolean dialingMessageShown = false;
                    int countSinceStatusChange = 0;
                    // The loop also stops as soon as doQuery is set.
                    for (int i = 0; i < mActivity.connectionWaitTimeout && !doQuery; i++) {
                        // Dialing state: status below 4, signal above 3 and not yet connected. The
                        // connecting message is published only once, and countSinceStatusChange
                        // keeps growing while the state lasts.
                        if (connectionStatus.getInternetStatus() < 4 && connectionStatus.getSignalStrength() > 3 && !connectionStatus.connectedState()) {
                            if (!dialingMessageShown)
                                publishProgress("Connecting sat phone to the Internet.  Please wait... (" + i + ")");
                            dialingMessageShown = true;
                        } else {
                            // Any other state resets the counter and reports why it cannot
                            // proceed: signal of 3 or less, still establishing, or, at status 4,
                            // waiting for login.
                            countSinceStatusChange = 0;
                            if (connectionStatus.getSignalStrength() <= 3) {

                                publishProgress("Signal Strength(" + connectionStatus.getSignalStrength() + ") is too low to connect");
                            } else if (!connectionStatus.connectedState()) {
                                publishProgress("Connection establishing..");
                            } else {
                                // Only status 4 with the activity logged in lets the request go
                                // ahead.
                                if (connectionStatus.getInternetStatus() == 4) {
                                    if (mActivity.loggedIn) {
                                        publishProgress("Processing...");
                                        doQuery = true;
                                    } else {
                                        publishProgress("Waiting for login...");
                                    }
                                }
                            }
                        }
                        // Each pass sleeps one second and then publishes the satellite description
                        // with the pass number.
                        try {
                            TimeUnit.SECONDS.sleep(1);
                            publishProgress(connectionStatus.getSatelliteConnectionDescription() + " (" + i + ")");
                            countSinceStatusChange++;
                            // After more than 10 straight dialing passes with status still 0, live
                            // mode is requested again. Eleven such passes trigger one retry and
                            // restart the count.
                            if (countSinceStatusChange > 10 && connectionStatus.getInternetStatus() == 0) {
                                connectionStatus.getPowerModeManager().setLiveMode(true);
                                Log.d("Satellite:  Trying to connect again");
                                countSinceStatusChange = 0;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The wait ended without status 4. If getInReachMode is true, the live mode
                    // forced earlier is switched back off.
                    if (connectionStatus.getInternetStatus() != 4) {
                        publishProgress("Connection attempt timed out..");
                        if (connectionStatus.getPowerModeManager().getPowerMode().getInReachMode())
                            connectionStatus.getPowerModeManager().setLiveMode(false);
                        mySleep(1);
                    }
                } else
                    doQuery = true;
            // functions[0] runs here on the background thread, and only when doQuery is set.
            // functions[1] is kept and run later in onPostExecute on the UI thread, also only when
            // doQuery is set. Callers therefore pass background work first and UI work second. A
            // timed-out attempt runs neither.
            VoidFunction f = functions[0];
                if(doQuery) {
                    publishProgress("Processing request...");
                    mySleep(1);
                    f.Function();
                } else {
                    if(silent == false)
                        progressDialog.dismiss();
                }
                mUIFunction = functions[1];
                return 0L;
        }

        /**
         * Silent tasks have no dialog, so their progress text is dropped. Only the first string of
         * each update is shown.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            if(silent == false)
                if (progressDialog != null) {
                    progressDialog.setMessage(progress[0]);
                    progressDialog.show();
                }
        }

        /**
         * Runs on the UI thread. The UI function runs only if the wait succeeded.
         */
        @Override
        protected void onPostExecute(Long result) {
            if(silent == false) {
                progressDialog.dismiss();
            }
            if(doQuery)
              mUIFunction.Function();
            // Cleared after every MyThread, including tasks started by tile clicks, so any task
            // ending reopens the reconnect guard.
            connectionPending = false;
        }

    }

    /**
     * The VoidFunctions below are handed to MyThread as background and UI pairs. noBackgroundWork
     * is an empty background step for actions that only need to wait for the connection.
     */
    @Override
    public void onClick(View v) {
        final VoidFunction noBackgroundWork =  new VoidFunction() {
            @Override
            public void Function() {
            }
        };

        // Reads uriString, which the tile case sets before starting the task, and writes
        // resolvedUri for gotoLinkThread.
        final VoidFunction resolveURIThread = new VoidFunction() {
            @Override
            public void Function() {
                resolvedUri = DNSHelper.getInstance().getIpForUrl(uriString);
            }
        };

        // Runs as the UI step after resolveURIThread has finished in the background, so
        // resolvedUri is already set.
        final VoidFunction gotoLinkThread = new VoidFunction() {
            @Override
            public void Function() {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(resolvedUri));
                startActivity(browserIntent);
            }
        };

        final VoidFunction doPictureUIThread = new VoidFunction() {
            @Override
            public void Function() {
                sendPicture();
            }
        };
        final VoidFunction doSocialUIThread = new VoidFunction() {
            @Override
            public void Function() {
                mActivity.addFragment(new SocialFragment(), true, true);
            }
        };
        final VoidFunction doMessageUIThread = new VoidFunction() {
            @Override
            public void Function() {
                sendMessage();
            }
        };

        final VoidFunction doSOSUIThread = new VoidFunction() {
            @Override
            public void Function() {
                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
                alert.setTitle(mActivity.getString(R.string.sos_send));
                alert.setMessage(mActivity.getString(R.string.sos_confirm));
                alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sendSOS();
                    }
                });
                alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        };

        // Dashboard, FAQ, shop and social wait for the link through MyThread. Messages, posts and
        // pictures open their dialogs at once because they only queue commands.
        switch (v.getId()) {


            // When getInReachMode is true, a tap while offline (state 0 or not connected) goes
            // live for the power mode's online period and marks that period to expire. A tap while
            // connected ends it.
            case R.id.rl_transmitting :
                if(connectionStatus.getPowerModeManager().getPowerMode().getInReachMode()) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    // The same offline test is used in both modes: a zero state or a link that
                    // isAldevoConnected does not report as connected.
                    if(connectionStatus.currentState() == 0 || isAldevoConnected()==false) {
                        connectionStatus.getPowerModeManager().setLiveMode(true);
                        connectionStatus.getPowerModeManager().setWaitForOnlineExpiration(true);
                        // The period is shown in whole minutes by integer division: 900 seconds
                        // shows 15 and 90 seconds shows 1.
                        Log.d("Temporarily Connecting to Internet for "+connectionStatus.getPowerModeManager().getPowerMode().getOnlinePeriodSeconds()/60+ " minutes while in messenger mode");
                        Toast.makeText(mActivity, "Temporarily Connecting to Internet for "+connectionStatus.getPowerModeManager().getPowerMode().getOnlinePeriodSeconds()/60+ " minutes while in messenger mode", Toast.LENGTH_LONG).show();
                    } else {
                        connectionStatus.getPowerModeManager().setWaitForOnlineExpiration(false);
                        connectionStatus.getPowerModeManager().setLiveMode(false);
                        Toast.makeText(mActivity, "Disconnecting satphone from the Internet...", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // When getInReachMode is false, the tap does anything only on a satellite
                    // network. Otherwise the tile ignores it.
                    if(connectionStatus.onSatNetwork()) {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        if(connectionStatus.currentState() == 0 || isAldevoConnected()==false) {
                            connectionStatus.getPowerModeManager().setLiveMode(true);
                            // With simulateSatConnections set, the connection status is also
                            // flipped directly to match the request.
                            if(mActivity.simulateSatConnections)
                                connectionStatus.setConnectionStatus(true);
                            Toast.makeText(mActivity, "Initiating connection to the Internet...", Toast.LENGTH_LONG).show();
                        } else {
                            connectionStatus.getPowerModeManager().setLiveMode(false);
                            Toast.makeText(mActivity, "Disconnecting satphone from the Internet...", Toast.LENGTH_LONG).show();
                            if(mActivity.simulateSatConnections)
                                connectionStatus.setConnectionStatus(false);
                        }
                    }
                }
                break;

            case R.id.rl_wearables :
                devices();
                break;

            case R.id.rl_gps :
                accelerometerGps();
                break;


            case R.id.rl_social:
                // Needs a location, using the same test as sendSOS. Unlike SOS there is no
                // send-anyway choice, and the case ends here.
                if (!(gpsProvider.hasLocation() && !gpsProvider.getLatitude().equalsIgnoreCase("---") && !gpsProvider.getLongitude().equalsIgnoreCase("---"))) {

                    AlertDialog.Builder  builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("GPS coordinates are not available.");
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();

                    break;
                }

                // The background step is empty, so the task only waits for the link before opening
                // SocialFragment.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){

                    MyThread t = new MyThread();
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new VoidFunction[]{noBackgroundWork,doSocialUIThread});
                }else{

                    MyThread t = new MyThread();
                    t.execute(new VoidFunction[]{noBackgroundWork,doSocialUIThread});
                }
                break;

            case R.id.rl_messages :
                sendMessage();
                break;

            case R.id.rl_text_post_to_dashboard:
                sendPost();
                break;

            case R.id.rl_send_pic:
                sendPicture();
                break;

            case R.id.rl_sos:
                // The confirmation dialog calls sendSOS, which handles the address prompt, the GPS
                // check and queueing.
                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);

                alert.setTitle(mActivity.getString(R.string.sos_send));
                alert.setMessage(mActivity.getString(R.string.sos_confirm));


                alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sendSOS();
                    }
                });
                alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();

                break;

            case R.id.rl_dashboard :
                // Needs a token result. The URL is built from the raw monitorUrl here and passed
                // through DNSHelper in the background.
                TokenResult result = connection.getTokenResult();
                uriString = monitorUrl + "?token=" + result.getToken() +
                        "#metrics_fullscreen;guid=" + mActivity.guid;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){

                    MyThread t = new MyThread();
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new VoidFunction[]{resolveURIThread,gotoLinkThread});
                }else{

                    MyThread t = new MyThread();
                    t.execute(new VoidFunction[]{resolveURIThread,gotoLinkThread});
                }

                break;

            case R.id.rl_faq :
                // The FAQ and shop cases set only uriString and reuse the same resolve-then-open
                // pair.
                uriString = "http://vendor-site.example/index.php/?option=com_content&view=article&layout=edit&id=62";
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){

                    MyThread t = new MyThread();
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new VoidFunction[]{resolveURIThread,gotoLinkThread});
                }else{

                    MyThread t = new MyThread();
                    t.execute(new VoidFunction[]{resolveURIThread,gotoLinkThread});
                }
                break;

            case R.id.rl_shop :
                uriString = "https://shop.vendor-site.example";

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){

                    MyThread t = new MyThread();
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new VoidFunction[]{resolveURIThread,gotoLinkThread});
                }else{

                    MyThread t = new MyThread();
                    t.execute(new VoidFunction[]{resolveURIThread,gotoLinkThread});
                }
                break;
        }
    }
    /**
     * Hand-off between the onClick switch and the resolve and open functions. The last tile case
     * to set them wins.
     */
    String uriString;
    String resolvedUri;

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // 100: camera capture, 99: gallery pick
        if ((requestCode != 100) && (requestCode != 99))
            return;

        // Read from the activity, where sendPicture stored it when the camera or gallery button
        // was pressed.
        imageUri = mActivity.imageUri;

        // A cancel clears the long-send flag whatever the Uri. A missing Uri reports a failure.
        // Any other non-OK result that still has a Uri returns silently.
        if (resultCode != Activity.RESULT_OK || imageUri == null) {
            if (resultCode == Activity.RESULT_CANCELED)
                connectionStatus.setLongSendInProgress(false);
            else if (imageUri == null)
                Toast.makeText(mActivity, "Image capture failed", Toast.LENGTH_LONG).show();
            return;
        }
        long length = 0;
        switch (requestCode) {
            // Gallery result: the picked content is copied into the file at imageUri, so both
            // request codes continue from the same path. If the stream cannot be opened, a toast
            // is shown and processing goes on.
            case 99:
                try {
                    final InputStream imageStream = mActivity.getContentResolver().openInputStream(
                            data.getData());
                    if (imageStream != null)
                        ImageHelper.copyInputStreamToFile(imageStream, new File(mActivity.imageUri.getPath()));

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    CommonMethods.showToast("Oops Can't find that file");
                }
                break;
        }

        // The camera writes straight to this path, and the gallery case copies into it.
        final File file = new File(imageUri.getPath());
        length = file.length();

        // 2 when getIGoMode is true, otherwise 1 while a satellite phone is active, otherwise 0.
        // The first match wins, so getIGoMode gives 2 even with a satellite phone active.
        int compression=0;
        if(connectionStatus.getIGoMode())
            compression = 2;
        else if (isSatPhoneActivated())
            compression=1;
        // A null result stops here, before anything is queued.
        final File transformedFile = ImageHelper.transformToJpeg(file,compression);
        if(transformedFile==null) {

            CommonMethods.showToast("Oops couldn't transform picture");
            return;
        }

        // The length queued is that of the transformed JPEG, not the original file.
        length = transformedFile.length();

        Log.i("MainActivity", "JPEG length: " + length);
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("FILE", transformedFile);
            dataObj.put("LENGTH", length);
            // Uploads queued from here always show the progress dialog and its cancel button.
            dataObj.put("SILENT", false);
            CommonMethods.showToast("Queueing image send");
            CommonMethods.queueCommand(AldevoCommand.CMD.sendPicture, dataObj);
            CommonMethods.logTransaction("Image send queued.");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Reached from executeCommand. It prepares the uploader and flags a long send, and for
     * non-silent uploads it shows a dialog whose progress comes from the listener of
     * newProgressListener.
     */
    public void doImageUpload(File transformedFile, long length, boolean silently)
    {

        Log.i("MainActivity", "JPEG length: " + length);
        // Chunk size passed to the uploader: 10240, cut tenfold to 1024 when getIGoMode is true.
        int chunksize = 10240;
        if(connectionStatus.getIGoMode()) {
            chunksize = 1024;
        }
        final ImageUploader uploader = imageUploaders.newImageUploader(transformedFile, newProgressListener(silently),chunksize);

        // Cleared again by onComplete, by the cancel button, or by a cancelled activity result.
        connectionStatus.setLongSendInProgress(true);

        // Silent uploads get no dialog and so no cancel button.
        if(silently==false) {
            // The dialog is built on the UI thread because this method is reached from
            // executeCommand, which onAldevoConnected calls from the event's posting thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A new dialog each time, held in the shared field so setUploadProgress and
                    // the completion handler can reach it.
                    uploadProgressDialog = new ProgressDialog(mActivity);
                    uploadProgressDialog.setMessage("Uploading...");
                    uploadProgressDialog.setIndeterminate(false);
                    uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    uploadProgressDialog.setCancelable(false);
                    // The handler keeps this upload's uploader, so a cancel stops the upload this
                    // dialog belongs to.
                    uploadProgressDialog.setButton("CANCEL", new CancelButtonListener(uploader));
                    uploadProgressDialog.setProgress(0);
                    uploadProgressDialog.setSecondaryProgress(0);
                    mSetProgressTint = true;
                    uploadProgressDialog.setMax(MaxProgressSteps);
                            uploadProgressDialog.show();
                }

                // Cancelling cancels the uploader, clears the long-send and pause state like
                // completion does, deletes all uploads and marks the command completed so the
                // queue can move on.
                class CancelButtonListener implements DialogInterface.OnClickListener {
                    private final ImageUploader uploader;

                    public CancelButtonListener(ImageUploader uploader) {
                        this.uploader = uploader;
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                uploader.cancel();
                                connectionStatus.setLongSendInProgress(false);
                                if(CommonMethods.commandQueueIsEmpty())
                                    connectionStatus.getPowerModeManager().getPowerMode().setInReachPaused(false);

                                uploadProgressDialog.dismiss();
                                Toast.makeText(mActivity, "Image send cancelled", Toast.LENGTH_LONG).show();
                                imageUploaders.deleteAll();
                                CommonMethods.logTransaction("Image send cancelled");
                                // Runs last, after the dialog is dismissed and the uploads are
                                // removed.
                                CommonMethods.markCommandCompleted();
                            }

                        });
                    }

                }
            });
        }

    }
    /**
     * Silent uploads skip the progress calls, but onComplete still does its clean-up and marks the
     * command completed.
     */
    private ProgressListener newProgressListener(final boolean silently) {
                return new ProgressListener() {
                    @Override
                    public void onStarted(ImageUploader uploader) {
                        if(silently==false)
                            setUploadProgress(0, 0, 0);
                    }

                    @Override
                    public void onComplete(ImageUploader uploader) {
                        if(silently==false)
                            setUploadProgress(MaxProgressSteps, uploader.getErrorCount(), uploader.getPollCount());
                        // Clears the pause only when nothing else is queued, the same rule used
                        // after message sends.
                        if(CommonMethods.commandQueueIsEmpty())
                            connectionStatus.getPowerModeManager().getPowerMode().setInReachPaused(false);
                        // The dialog, the long-send flag and the command completion are handled
                        // together on the UI thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                uploadProgressDialog.dismiss();
                                connectionStatus.setLongSendInProgress(false);
                                CommonMethods.showToast("Image sent");
                                CommonMethods.logTransaction("Image sent");
                                CommonMethods.markCommandCompleted();
                            }

                        });
                    }

                    @Override
                    public void onPartProgress(ImageUploader uploader,
                                               int partsDone, int totalParts) {
                        if(silently==false)
                        setUploadProgress((int)((partsDone / (double)totalParts) * MaxProgressSteps ), uploader.getErrorCount(), uploader.getPollCount());
                    }
                };
            }
    /**
     * Callable from the uploader's thread, since everything it does is posted to the UI thread.
     */
    public void setUploadProgress(final int uploadProgress, final int errorCount, final int pollCount) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is updated only if one exists. The status line shows the
                        // uploader's poll and error counts.
                        if(uploadProgressDialog != null) {
                            uploadProgressDialog.setProgress(uploadProgress);
                            uploadProgressDialog.setMessage("Status: pkt:"+pollCount+" err:"+errorCount);
                        }
                        // Runs on every progress report, even when there is no dialog.
                        connectionStatus.updateLastSent();
                    }
                });
            }

    private Boolean lastModeWasInreach;

    /**
     * Returns early when detached or when enable equals the last applied state. Enabling restores
     * the normal icons and turns on the picture, message, social, post and SOS tiles. Disabling
     * tints and turns off all tiles unless the fallback below applies.
     */
    public void updateUi(boolean enable) {
        // The lastUiState check makes repeated connect or disconnect events cheap: only a change
        // of state redraws.
        if(getActivity() == null || !isAdded() || ((lastUiState!=null) && (lastUiState.booleanValue() == enable)))
            return;


        if(enable) {
            rl_transmitting.setVisibility(View.VISIBLE);
            iv_send_pic.setImageDrawable(getResources().getDrawable(R.drawable.send_pic_bg));
            // When getIGoMode is true, dashboard, FAQ and shop stay tinted and disabled even while
            // connected.
            if(connectionStatus.getIGoMode()) {
                Drawable dashIcon = mActivity.getResources().getDrawable(R.drawable.dash_bg);
                Drawable o_icon = DrawableCompat.wrap(dashIcon);
                o_icon = o_icon.mutate();
                // The colour string is parsed as #AARRGGBB and applied to the wrapped, mutated
                // copy.
                DrawableCompat.setTint(o_icon, Color.parseColor("#70FF901C"));
                iv_dashboard.setImageDrawable(dashIcon);
                rl_dashboard.setEnabled(false);
                rl_dashboard.setClickable(false);

                Drawable faqIcon = mActivity.getResources().getDrawable(R.drawable.faq_bg);
                Drawable o_icon_f = DrawableCompat.wrap(faqIcon);
                o_icon_f = o_icon_f.mutate();
                DrawableCompat.setTint(o_icon_f, Color.parseColor("#70FF901C"));
                iv_faq.setImageDrawable(faqIcon);
                rl_faq.setEnabled(false);
                rl_faq.setClickable(false);

                Drawable shopIcon = mActivity.getResources().getDrawable(R.drawable.shop_bg);
                Drawable o_icon_s = DrawableCompat.wrap(shopIcon);
                o_icon_s = o_icon_s.mutate();
                DrawableCompat.setTint(o_icon_s, Color.parseColor("#70FF901C"));
                iv_shop.setImageDrawable(shopIcon);
                rl_shop.setEnabled(false);
                rl_shop.setClickable(false);

            } else {
                iv_dashboard.setImageDrawable(getResources().getDrawable(R.drawable.dash_bg));
                rl_dashboard.setEnabled(enable);
                rl_dashboard.setClickable(enable);

                iv_faq.setImageDrawable(getResources().getDrawable(R.drawable.faq_bg));
                rl_faq.setEnabled(enable);
                rl_faq.setClickable(enable);

                iv_shop.setImageDrawable(getResources().getDrawable(R.drawable.shop_bg));
                rl_shop.setEnabled(enable);
                rl_shop.setClickable(enable);
            }
            // These icons are set in both modes, so an earlier disabled pass does not leave them
            // tinted.
            iv_text_to_web.setImageDrawable(getResources().getDrawable(R.drawable.whatsapp));
            iv_social.setImageDrawable(getResources().getDrawable(R.drawable.share));
            iv_text_messages.setImageDrawable(getResources().getDrawable(R.drawable.text_web_bg));
            iv_sos.setImageDrawable(getResources().getDrawable(R.drawable.sos_bg));

            rl_send_pic.setEnabled(enable);
            rl_send_pic.setClickable(enable);

            rl_messages.setEnabled(enable);
            rl_messages.setClickable(enable);

            rl_social.setEnabled(enable);
            rl_social.setClickable(enable);

            rl_post_to_dashboard.setEnabled(enable);
            rl_post_to_dashboard.setClickable(enable);

            rl_sos.setEnabled(enable);
            rl_sos.setClickable(enable);

        } else {
            // Phone type "iGo" or "none" with getInReachMode true counts as usable even without a
            // connection.
            if((connectionStatus.getCurrentPhoneType().equalsIgnoreCase("iGo") ||
                    connectionStatus.getCurrentPhoneType().equalsIgnoreCase("none")) && connectionStatus.getPowerModeManager().getPowerMode().getInReachMode()) {
                lastModeWasInreach=true;
                // Nested call with true, which records true. The outer call then records false at
                // the end, so the next call with either value runs fully again.
                updateUi(true);
            } else {
                lastModeWasInreach=false;
                Drawable dashIcon = mActivity.getResources().getDrawable(R.drawable.dash_bg);
                Drawable o_icon = DrawableCompat.wrap(dashIcon);
                o_icon = o_icon.mutate();
                DrawableCompat.setTint(o_icon, Color.parseColor("#70FF901C"));
                iv_dashboard.setImageDrawable(dashIcon);

                Drawable textDashIcon = mActivity.getResources().getDrawable(R.drawable.text_web_bg);
                Drawable o_icon_tw = DrawableCompat.wrap(textDashIcon);
                o_icon_tw = o_icon_tw.mutate();
                DrawableCompat.setTint(o_icon_tw, Color.parseColor("#70FF901C"));
                iv_text_to_web.setImageDrawable(textDashIcon);

                Drawable sendPicIcon = mActivity.getResources().getDrawable(R.drawable.send_pic_bg);
                Drawable o_icon_sp = DrawableCompat.wrap(sendPicIcon);
                o_icon_sp = o_icon_sp.mutate();
                DrawableCompat.setTint(o_icon_sp, Color.parseColor("#70FF901C"));
                iv_send_pic.setImageDrawable(sendPicIcon);

                Drawable socialIcon = mActivity.getResources().getDrawable(R.drawable.share);
                Drawable o_icon_s = DrawableCompat.wrap(socialIcon);
                o_icon_s = o_icon_s.mutate();
                DrawableCompat.setTint(o_icon_s, Color.parseColor("#70FF901C"));
                iv_social.setImageDrawable(socialIcon);

                Drawable textIcon = mActivity.getResources().getDrawable(R.drawable.whatsapp);
                Drawable o_icon_w = DrawableCompat.wrap(textIcon);
                o_icon_w = o_icon_w.mutate();
                DrawableCompat.setTint(o_icon_w, Color.parseColor("#70FF901C"));
                iv_text_messages.setImageDrawable(textIcon);

                Drawable sosIcon = mActivity.getResources().getDrawable(R.drawable.sos_bg);
                Drawable o_icon_w1 = DrawableCompat.wrap(sosIcon);
                o_icon_w1 = o_icon_w1.mutate();
                DrawableCompat.setTint(o_icon_w1, Color.parseColor("#70FF901C"));
                iv_sos.setImageDrawable(sosIcon);

                Drawable faqIcon = mActivity.getResources().getDrawable(R.drawable.faq_bg);
                Drawable o_icon_f = DrawableCompat.wrap(faqIcon);
                o_icon_f = o_icon_f.mutate();
                DrawableCompat.setTint(o_icon_f, Color.parseColor("#70FF901C"));
                iv_faq.setImageDrawable(faqIcon);

                Drawable shopIcon = mActivity.getResources().getDrawable(R.drawable.shop_bg);
                Drawable o_icon_s1 = DrawableCompat.wrap(shopIcon);
                o_icon_s1 = o_icon_s1.mutate();
                DrawableCompat.setTint(o_icon_s1, Color.parseColor("#70FF901C"));
                iv_shop.setImageDrawable(shopIcon);

                rl_send_pic.setEnabled(enable);
                rl_send_pic.setClickable(enable);

                rl_dashboard.setEnabled(enable);
                rl_dashboard.setClickable(enable);

                rl_messages.setEnabled(enable);
                rl_messages.setClickable(enable);

                rl_social.setEnabled(enable);
                rl_social.setClickable(enable);

                rl_post_to_dashboard.setEnabled(enable);
                rl_post_to_dashboard.setClickable(enable);

                rl_sos.setEnabled(enable);
                rl_sos.setClickable(enable);

                rl_faq.setEnabled(enable);
                rl_faq.setClickable(enable);

                rl_shop.setEnabled(enable);
                rl_shop.setClickable(enable);
            }

        }

        // Recorded only after the branches finish. A nested call's value is replaced by this one.
        lastUiState = enable;

    }

    /**
     * The view work is posted to the UI thread, and the tile and status change only while
     * isAldevoConnected holds.
     */
    @Override
    public void onTransmissionStarted() {
        transmitting = true;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rechecked on the UI thread, since the link may have dropped between the callback
                // and the runnable.
                if(MeFragment.this.isAldevoConnected()) {
                    rl_transmitting.setVisibility(View.VISIBLE);
                    updateTransmitStatus();
                }
            }
        });
    }

    @Override
    public void onTransmissionEnded() {
        // Only the flag changes. The tile and status text stay as they were until the next update.
        transmitting = false;
    }

    /**
     * Both conditions are required, so a network link that has not sent data recently counts as
     * disconnected in updateUi, updateTransmitStatus and the transmit tile.
     */
    private boolean isAldevoConnected() {
        return connectionStatus.isConnectedToNetwork() && connectionStatus.isDataSentRecently();
    }


}
