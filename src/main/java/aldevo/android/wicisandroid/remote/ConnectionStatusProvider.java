/*
 * Decides whether the app may send data, combining Android connectivity, the power mode kept by
 * PowerModeManager, and satellite links through Thuraya, SideKick and iGo bindings. bump advances
 * the power manager one tick and then publishState posts a ConnectedEvent or DisconnectedEvent on
 * the shared EventBus. onDataSent and updateLastSent stamp lastDataSent, and isDataSentRecently
 * compares that stamp with a 15, 30 or 60 second window, which splits the live mode into LIVE and
 * SNOOZE. The smart-mode and Thuraya settings are read from SharedPreferences on each call, so
 * changes apply without a restart.
 */
package aldevo.android.wicisandroid.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.google.common.eventbus.EventBus;

import javax.inject.Inject;
import javax.inject.Singleton;

import trikita.log.Log;

import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.local.satphones.iridiumgo.IGoBinding;
import aldevo.android.wicisandroid.local.satphones.iridiumgo.IGoConnection;
import aldevo.android.wicisandroid.local.satphones.sidekick.SideKickBinding;
import aldevo.android.wicisandroid.local.satphones.sidekick.SideKickConnection;
import aldevo.android.wicisandroid.local.satphones.thuraya.ThurayaBinding;
import aldevo.android.wicisandroid.local.satphones.thuraya.ThurayaConnectionListener;

@Singleton
public class    ConnectionStatusProvider {

    /**
     * State codes from currentState: OFFLINE when the power manager is not in live mode, LIVE when
     * live and data went out recently, SNOOZE when live but stale.
     */
    private static final int OFFLINE = 0;
    private static final int LIVE = 1;
    private static final int SNOOZE = 2;

    /**
     * Starts at 1 ms after the epoch, so isDataSentRecently is false until data is first sent; a
     * live session therefore begins as SNOOZE.
     */
    private long lastDataSent = 1;
    /**
     * Count shown in ConnectedEvent, stored by onDataSent as the reported count minus one.
     */
    private int devicesOnline;
    private boolean gpsStatus=false;
    private int lastState;
    private final PowerModeManager powerModeManager;

    private final EventBus eventBus;
    private final ConnectivityManager connectivity;
    /**
     * Written inside synchronized publishState but read unsynchronized by connectedState();
     * volatile makes the latest write visible to other threads.
     */
    private volatile boolean connectedState = false;
    boolean shouldAbort = false;
    private boolean transmitting = false;
    /**
     * Fetched lazily from iGoBinding by the first method that needs it. getIGoInternetStatus and
     * getIGoSignalStrength use it without fetching, so one of the fetching methods must run before
     * them.
     */
    private IGoConnection iGoConnection = null;
    private final ThurayaBinding thurayaBinding;
    private final SideKickBinding sideKickBinding;
    private final IGoBinding iGoBinding;



    /**
     * Refreshed from the binding by every mode check; getInternetStatus and isConnectedToNetwork
     * read the value that satelliteMode has just stored.
     */
    private SideKickConnection sideKickConnection;

    @Inject
    public ConnectionStatusProvider(EventBus eventBus, ConnectivityManager connectivity, PowerModeManager powerModeManager,
                                    ThurayaBinding thurayaBinding, SideKickBinding sideKickBinding, IGoBinding iGoBinding) {

        this.thurayaBinding=thurayaBinding;
        this.sideKickBinding=sideKickBinding;
        this.iGoBinding=iGoBinding;
        this.connectivity = connectivity;
        this.eventBus = eventBus;
        // Registers this instance as a subscriber so the bus can deliver events to it.
        this.eventBus.register(this);
        this.powerModeManager = powerModeManager;

    }

    /**
     * Also passed to the power manager; while true, canSendDataNow returns false.
     */
    public void setLongSendInProgress(boolean status) {

        this.longSendInProgress = status;
        powerModeManager.setLongSend(longSendInProgress);
    }

    public boolean getLongSendInProgress() {

        return this.longSendInProgress;
    }

    public boolean isTransmitting() {
        return transmitting;
    }

    public void setTransmitting(boolean isTransmitting) {
        transmitting = isTransmitting;

    }

    /**
     * The tick comes first so the published text shows the updated remaining time.
     */
    public void bump() {

        powerModeManager.onTick();
        publishState();


    }

    public void bumpIridium() {
        getIridiumGoStatus();
    }

    /**
     * Null unless Thuraya is activated; no other link reports battery level.
     */
    public ThurayaConnectionListener.Level getBatteryLevel()
    {
        ThurayaConnectionListener.Level batteryLevel=null;
        if (isThurayaActivated())
        {
            batteryLevel=(thurayaBinding.getConnection().getBatteryLevel());
        }
        return batteryLevel;
    }

    /**
     * Thuraya takes precedence. Otherwise an iGo reading of 0 to 5 maps to the matching Level, and
     * null is returned while an iGo query is pending, outside iGo mode, or for any other integer.
     */
    public ThurayaConnectionListener.Level getSignalLevel()
    {
        ThurayaConnectionListener.Level signalLevel=null;
        if (isThurayaActivated())
        {
            signalLevel=(thurayaBinding.getConnection().getSignalLevel());
        } else
        {
            if (iGoBinding!=null && iGoConnection==null) iGoConnection=iGoBinding.getConnection();
            if (!iGoConnection.isQueryInProgress())
            {
                boolean iGoMode=getIGoMode();
                if (iGoMode)
                {
                    int levelInt =iGoConnection.signalStrength();
                    switch (levelInt)
                    {
                        case 0:
                            signalLevel=ThurayaConnectionListener.Level.ZERO;
                            break;
                        case 1:
                            signalLevel=ThurayaConnectionListener.Level.ONE;
                            break;
                        case 2:
                            signalLevel=ThurayaConnectionListener.Level.TWO;
                            break;
                        case 3:
                            signalLevel=ThurayaConnectionListener.Level.THREE;
                            break;
                        case 4:
                            signalLevel=ThurayaConnectionListener.Level.FOUR;
                            break;
                        case 5:
                            signalLevel=ThurayaConnectionListener.Level.FIVE;
                            break;
                    }
                }
            }
        }

        return signalLevel;
    }

    /**
     * Asks the iGo for fresh status and signal only when it is idle and iGo mode is active, so
     * requests never overlap.
     */
    void getIridiumGoStatus()
    {
        if (iGoBinding!=null && iGoConnection==null)
        {
            iGoConnection=iGoBinding.getConnection();
        }
        if (!iGoConnection.isQueryInProgress())
        {
            boolean iGoMode=getIGoMode();
            if (iGoMode)
            {
                iGoConnection.getStatusAndSignalStrength();
            }
        }
    }

    /**
     * Both preferences must be true, and each defaults to false when absent.
     */
    public boolean smartNetworkMode()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AldevoApplication.getContext());
        boolean mode=sharedPreferences.getBoolean("smart_mode", false);
        boolean networkSwitch=sharedPreferences.getBoolean("network_switch",false);
        return mode && networkSwitch;
    }

    /**
     * Checks only smart_mode and ignores network_switch, unlike smartNetworkMode.
     */
    public boolean smartNetworkModeConfigured()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AldevoApplication.getContext());
        return sharedPreferences.getBoolean("smart_mode", false);
    }

    public boolean onSatNetwork() {

        return isThurayaActivated() || satelliteMode() || debugSatNetwork;
    }

    /**
     * True when SideKick reports an active state and a phone type other than "none"
     * (case-insensitive). An iGo link also counts, and so does the empty type left by
     * clearIGoMode.
     */
    public boolean satelliteMode() {
        sideKickConnection = sideKickBinding.getConnection();
        return sideKickConnection.getCurrentState() && !sideKickConnection.getCurrentPhoneType().equalsIgnoreCase("none");

    }

    /**
     * Read from its own preferences file, separate from the default preferences used for smart
     * mode.
     */
    public boolean isThurayaActivated() {
        SharedPreferences sharedPreferences = AldevoApplication.getContext().getSharedPreferences("THURAYA_MODE", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("thuraya_activated", false);
    }

    /**
     * An activated Thuraya overrides whatever type SideKick reports.
     */
    public String getCurrentPhoneType() {

        sideKickConnection = sideKickBinding.getConnection();
        if (isThurayaActivated())
            return "Thuraya";
        return sideKickConnection.getCurrentPhoneType();
    }

    public boolean getIGoMode() {
        sideKickConnection = sideKickBinding.getConnection();

        return sideKickConnection.getCurrentState() && sideKickConnection.getCurrentPhoneType().equalsIgnoreCase("iGo");
    }

    public boolean getGlobalStarMode() {
        sideKickConnection = sideKickBinding.getConnection();
        return sideKickConnection.getCurrentState() && sideKickConnection.getCurrentPhoneType().equalsIgnoreCase("globalstar");
    }

    /**
     * Setting the type to an empty string makes getIGoMode and getGlobalStarMode false, but
     * satelliteMode stays true while the SideKick state is active.
     */
    public void clearIGoMode() {

        sideKickConnection = sideKickBinding.getConnection();
        sideKickConnection.setCurrentPhoneType("");
    }

    /**
     * Only the Thuraya connection receives the state; the iGo and SideKick branches just log it.
     * iGo is checked first, so it wins when several links look active.
     */
    public void setConnectionStatus(boolean state) {
        boolean iGoMode = getIGoMode();
        if (iGoBinding!=null && iGoConnection==null) iGoConnection=iGoBinding.getConnection();
        if (iGoMode) {
            Log.d("Set iGo Internet status = " + state);
        } else if (satelliteMode()) {
            Log.d("Set Sidekick Internet state = " + state);
        } else if (isThurayaActivated()) {
            thurayaBinding.getConnection().setConnectionState(state);
        }
        else
            Log.d("Set Unknown Internet status = " + state);
    }


    public int getIGoInternetStatus() {

        return iGoConnection.internetStatus();
    }

    /**
     * In debug mode this reports full strength 5 without reading the iGo.
     */
    public int getIGoSignalStrength() {

        return debugSatNetwork ? 5 : iGoConnection.signalStrength();
    }

    /**
     * Returns 5 unless smart mode and debug mode are both off and iGo mode is on; only then is the
     * iGo signal strength returned.
     */
    public int getSignalStrength() {
        connectivity.getActiveNetworkInfo();

        boolean iGoMode = getIGoMode();

        if (iGoBinding!=null && iGoConnection==null) iGoConnection=iGoBinding.getConnection();
        int internetStatus;

        int ret;

        if (!smartNetworkMode() && !debugSatNetwork) //set this for normal operation
        {
            if (iGoMode) {
                internetStatus = iGoConnection.internetStatus();
                Log.d("iGo Internet status = " + internetStatus);

                ret = iGoConnection.signalStrength();
            } else {
                ret = 5;
            }
        } else {
            ret = 5;
        }

        return ret;
    }

    /**
     * Status 4 means connected, going by getSatelliteConnectionDescription. Smart mode or having
     * no satellite link also yields 4. Checks run in the order smart mode, iGo, SideKick, Thuraya.
     */
    public int getInternetStatus() {

        connectivity.getActiveNetworkInfo();

        boolean iGoMode = getIGoMode();

        if (iGoBinding!=null && iGoConnection==null) iGoConnection=iGoBinding.getConnection();
        int internetStatus;
        int ret;

        if (smartNetworkMode()) {
            ret = 4;
        } else if ( iGoMode ) {
            internetStatus = iGoConnection.internetStatus();
            Log.d("iGo Internet status = " + internetStatus);

            ret = iGoConnection.internetStatus();
        } else if (satelliteMode()) {
            // sideKickConnection was just refreshed by the satelliteMode call in this condition.
            internetStatus = sideKickConnection.internetStatus();
            Log.d("Sidekick Internet status = " + internetStatus);
            ret = internetStatus;
        } else if (isThurayaActivated()) {
            internetStatus = thurayaBinding.getConnection().getInternetStatus();
            ret = internetStatus;
        }
        else {
            ret = 4;
        }

        return ret;
    }

    /**
     * The Android network must be connected in every case; when a satellite link is in use, its
     * status must also equal 4. With debugSatNetwork on, the iGo branch runs even outside iGo
     * mode.
     */
    public boolean isConnectedToNetwork() {
        NetworkInfo network;


        network = connectivity.getActiveNetworkInfo();

        boolean iGoMode = getIGoMode();

        if (iGoBinding!=null && iGoConnection==null) iGoConnection=iGoBinding.getConnection();
        int internetStatus;
        boolean ret;

        if (smartNetworkMode()) {
            ret = ((network != null) && network.isConnected());
        } else {
            if (iGoMode ||  debugSatNetwork) {
                internetStatus = iGoConnection.internetStatus();
                Log.d("iGo Internet status = " + internetStatus);

                ret = ((network != null) && network.isConnected()) && (internetStatus == 4);
            } else if (satelliteMode()) {
                internetStatus = sideKickConnection.internetStatus();
                Log.d("Sidekick Internet status = " + internetStatus);
                ret = ((network != null) && network.isConnected()) && (internetStatus == 4);
            } else if (isThurayaActivated()) {
                internetStatus = thurayaBinding.getConnection().getInternetStatus();
                ret =((network != null) && network.isConnected()) && (internetStatus== 4);
            } else {
                ret = (network != null) && network.isConnected();
            }
        }

        return ret;
    }

    public boolean connectedState() {

        return connectedState;
    }

    /**
     * Synchronized so state, event and flag stay consistent across threads. Example: LIVE with no
     * active Android network still posts DisconnectedEvent and clears connectedState.
     */
    public synchronized void publishState() {

        final int currentState = currentState();

        if (currentState == OFFLINE || currentState == SNOOZE || !isConnectedToNetwork()) {
            eventBus.post(new DisconnectedEvent(explain()));
            connectedState = false;
        } else {
            eventBus.post(new ConnectedEvent(explain(), devicesOnline));
            connectedState = true;
        }

            lastState =currentState;
    }


    /**
     * The window is 60 s for iGo, 30 s for other satellite links and 15 s otherwise. Example: with
     * the last send 20 s ago, a SideKick link gives true (20000 < 30000), while no satellite link
     * gives false.
     */
    public boolean isDataSentRecently() {
        boolean result=true;
            if (satelliteMode()) {
                if (getIGoMode()) {
                    result = !(System.currentTimeMillis() - 60000 >= lastDataSent);
                }
                else {
                    result = !(System.currentTimeMillis() - 30000 >= lastDataSent);
                }
            } else {
                result = !(System.currentTimeMillis() - 15000 >= lastDataSent);
            }

        return result;
    }

    /**
     * Reuses currentState's reasoning: live with a recent send reads as streaming, live but stale
     * adds "No connection", and anything else reads as offline.
     */
    private String explain() {
        if (powerModeManager.isLiveMode()) {
            if (isDataSentRecently())
                return "Streaming for " + asTime(powerModeManager.ticksRemaining());
            else {
                return "Streaming - No connection " + asTime(powerModeManager.ticksRemaining());
            }
        }
        else return "Offline for " + asTime(powerModeManager.ticksRemaining());
    }

    /**
     * Returns "..." when no satellite link is active or the status is negative. Statuses 0 to 4
     * map to names, and any larger value maps to "Disconnecting".
     */
    public
    String getSatelliteConnectionDescription() {
        String ret = "...";

        if( onSatNetwork() && getInternetStatus()>=0) {
            switch (getInternetStatus()) {
                case 0:
                    ret = "Disconnected";
                    break;
                case 1:
                    ret = "Dialing";
                    break;
                case 2:
                    ret = "Negotiating";
                    break;
                case 3:
                    ret = "Connecting";
                    break;
                case 4:
                    ret = "Connected";
                    // "Transmitting" replaces "Connected" only when the state is not OFFLINE and
                    // the transmitting flag is set.
                    if (currentState() != OFFLINE && isTransmitting()) {
                        ret = "Transmitting";
                    }
                    break;
                default:
                    ret = "Disconnecting";
            }
        }
        return ret;
    }


    public String currentTime() {
        return asTime(powerModeManager.ticksRemaining());
    }

    public int currentState() {
        if (powerModeManager.isLiveMode()) {
            if( isDataSentRecently() )
                return LIVE;
            else
                return SNOOZE;
        }
        else
            return OFFLINE;
    }

    /**
     * Readings that arrive while data is stale are dropped, and the previous value is kept.
     */
    public synchronized void injectGpsState(boolean gps) {
        if (isDataSentRecently()) {
            this.gpsStatus = gps;
        }
    }

    /**
     * Example: 3725 ticks becomes 01:02:05. Integer division already truncates, and hours are not
     * capped, so 360000 ticks gives 100:00:00.
     */
    private String asTime(int ticks) {
        int hours, minutes, seconds;
        hours = (int) Math.floor(ticks / 3600);

        minutes = (ticks / 60) % 60;
        seconds = ticks % 60;
        return prepad(hours) + ':' + prepad(minutes) + ':' + prepad(seconds);
    }

    /**
     * Pads values 0 to 9 to two digits; larger values print as they are.
     */
    private String prepad(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    private boolean longSendInProgress=false;
    /**
     * When true, onSatNetwork is true, getSignalStrength and getIGoSignalStrength return 5, and
     * isConnectedToNetwork takes the iGo branch.
     */
    public boolean debugSatNetwork = false; //for debugging the UI - set to false in normal ops

    /**
     * All three conditions must hold: a usable network, live power mode, and no long send running.
     */
    public boolean canSendDataNow()
    {
        if (!isConnectedToNetwork()) return false;
        if (!powerModeManager.isLiveMode()) return false;
        if (longSendInProgress) return false;

        return true;
    }

    /**
     * Subtracting one leaves out a single device, so 3 reported shows "2 online", and 1 reported
     * gives 0, which drops the suffix.
     */
    public synchronized void onDataSent(int devicesOnline) {
        this.devicesOnline = devicesOnline-1;
        this.lastDataSent = System.currentTimeMillis();
    }

    /**
     * Restarts the recent-send window without changing the online count.
     */
    public void updateLastSent()
    {
        this.lastDataSent = System.currentTimeMillis();
    }

    public PowerModeManager getPowerModeManager() {
        return powerModeManager;
    }

    /**
     * Always returns the fixed value 10000, whatever the state.
     */
    public long attemptReconnectTime() {
        return 10000;
    }
}
