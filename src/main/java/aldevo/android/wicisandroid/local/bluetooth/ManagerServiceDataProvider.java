/*
 * Links the app to a health manager service over AIDL and tracks the agents it reports. When
 * healthConnection connects, it wraps the binder as an IManagerService, stores it in GlobalStorage
 * under the interface's class-name key, registers clientCallback and passes the agents vector to
 * the service. On disconnect it deletes that entry and drops the reference. clientCallback adds
 * and removes agents as they are plugged and unplugged and prints state changes. The metric
 * helpers only report whether a metric carries a given attribute or measure id.
 */
package aldevo.android.wicisandroid.local.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import es.libresoft.openhealth.android.aidl.IAgent;
import es.libresoft.openhealth.android.aidl.IAgentService;
import es.libresoft.openhealth.android.aidl.IManagerClientCallback;
import es.libresoft.openhealth.android.aidl.IManagerService;
import es.libresoft.openhealth.android.aidl.IState;
import es.libresoft.openhealth.android.aidl.types.IAttribute;
import es.libresoft.openhealth.android.aidl.types.IError;
import es.libresoft.openhealth.android.aidl.types.measures.IAgentMetric;
import es.libresoft.openhealth.android.aidl.types.measures.IMeasure;

import java.util.Vector;
import java.util.logging.Logger;

import aldevo.android.wicisandroid.local.AbstractProvider;
import aldevo.android.wicisandroid.local.ProviderActivationEvent;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.local.bluetooth.hdp.GlobalStorage;

public class ManagerServiceDataProvider extends AbstractProvider implements BluetoothProvider {

	/**
	 * Set by Guice field injection after the constructor has run, so these fields are null inside
	 * the constructor.
	 */
	@Inject
	Logger log;
	@Inject
	Application application;
	private IManagerService managerService;
	/**
	 * Vector is synchronized, so adds from agentPlugged and removals from agentUnplugged, which
	 * arrive on binder threads, do not corrupt it.
	 */
	private Vector<IAgent> agents = new Vector<IAgent>();
	private IManagerClientCallback clientCallback = new IManagerClientCallback.Stub() {
		
		@Override
		public void agentPlugged(IAgent agent) throws RemoteException {
			agents.add(agent);
		}
		
		@Override
		public void agentUnplugged(IAgent agent) throws RemoteException {
			// removeElement drops the first element equal to the agent; if none matches, the
			// vector is unchanged.
			agents.removeElement(agent);
		}
		
		@Override
		public void error(IAgent agent, IError error) throws RemoteException {
			
		}
		
		@Override
		public void agentChangeState(IAgent agent, IState state) throws RemoteException {
			System.out.println("Agent " + agent.getId() + " Change to "
	                + state.getStateName());
			
		}

		@Override
		public void agentNewMeasure(IAgent agent, IAgentMetric metric) throws RemoteException {
			
		}
	};

	@Inject
	public ManagerServiceDataProvider(EventBus eventBus) {
		super(eventBus);
		
	}
	
	private ServiceConnection healthConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			// asInterface returns the local object when the binder lives in this process and a
			// proxy otherwise.
			managerService = IManagerService.Stub.asInterface(service);
			// Class.toString() yields "interface " plus the qualified name, so anyone reading
			// GlobalStorage must build the key the same way, as onActivate does for IAgentService.
			GlobalStorage.getInstance().set(IManagerService.class.toString(), managerService);
			
			try {
				// If either call throws, the exception is only printed and managerService stays
				// set, so the service can be stored without a registered callback.
				managerService.registerApplication(clientCallback);
				managerService.agents(agents);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			System.err.println("Service disconnected ");
			// Undoes the storage and reference set up in onServiceConnected; the agents vector
			// keeps its entries.
			GlobalStorage.getInstance().del(IManagerService.class.toString());
			managerService = null;
		}

	};
	

	
	/**
     * Looks up the type, unit, value and time stamp of a simple agent metric.
     * 
     * @param am
     * @return always false
     */
    private boolean showSimpleAgentMetric(IAgentMetric am) {
        IAttribute typeMeasure = null;
        IAttribute unit = null;
        IMeasure floatValue = null;
        IMeasure timeStamp = null;

        getAgentMetricAttribute(am, 2351, typeMeasure);
        getAgentMetricAttribute(am, 2454, unit);
        getAgentMetricMeasure(am, 2636, floatValue);
        getAgentMetricMeasure(am, 2448, timeStamp);

        return false;
    }

    /**
     * Checks whether the agent metric has an attribute with the given id
     * 
     * @param am
     *            Agent Metric to look the attribute up in
     * @param attrId
     *            Id of the attribute to look for
     */
    private Boolean getAgentMetricAttribute(IAgentMetric am, int attrId,
            IAttribute attr) {
        boolean found = false;

        // Linear scan that stops at the first attribute whose id matches; an empty attribute list
        // gives false.
        for (IAttribute iattr : am.getAttributes()) {
            if (iattr.getAttrId() == attrId) {
                found = true;
                break;
            }
        }

        return found;
    }

    private Boolean getAgentMetricMeasure(IAgentMetric am, int measureType,
            IMeasure measure) {
        boolean found = false;

        // Same search as getAgentMetricAttribute, but over the measures and matched by measure
        // type; no match or an empty list gives false.
        for (IMeasure m : am.getMeasures()) {
            if (m.getMeasureType() == measureType) {
                found = true;
                break;
            }
        }

        return found;
    }
    
    private void showUnknownAgentMetric(IAgentMetric am) {

    }

    
	@Override
	public void update() {
	}

	
	@Override
	public Providers provider() {
		// Tags this provider as HDP_MANAGER, the value ProviderActivationEvents are compared
		// against.
		return Providers.HDP_MANAGER;
	}
	

	@Override
	protected void onActivate() {
		// Uses the same class-name key convention as onServiceConnected, here for IAgentService.
		IAgentService agentService = (IAgentService) GlobalStorage.getInstance().get(IAgentService.class.toString());
	}
	
	@Override
	protected void onDeactivate() {
	}

	
	@Override
	public void startScan(final ScanCallback cb) { 
	}

	
	@Override
	public void stopScan() {
	}

	
	@Override
	public boolean hasDevice(final BluetoothDevice device) {
		// Always false: this provider tracks no Bluetooth devices.
		return false;
	}

	
	@Override
	public void publishKnownDevices() {
	}

	
	@Subscribe
	@Override
	public void onDeviceActivation(final ProviderActivationEvent event) {
	}

}
