/*
 * Stand-in for the openhealth manager AIDL types (another app, es.libresoft.openhealth), which
 * these machines lack. Plain types with only the members ManagerServiceDataProvider calls.
 */
package es.libresoft.openhealth.android.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import es.libresoft.openhealth.android.aidl.types.IError;
import es.libresoft.openhealth.android.aidl.types.measures.IAgentMetric;

public interface IManagerClientCallback extends IInterface {
    void agentPlugged(IAgent agent) throws RemoteException;

    void agentUnplugged(IAgent agent) throws RemoteException;

    void error(IAgent agent, IError error) throws RemoteException;

    void agentChangeState(IAgent agent, IState state) throws RemoteException;

    void agentNewMeasure(IAgent agent, IAgentMetric metric) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IManagerClientCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
