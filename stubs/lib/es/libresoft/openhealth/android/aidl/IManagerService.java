/*
 * Stand-in for the openhealth manager AIDL types (another app, es.libresoft.openhealth), which
 * these machines lack. Plain types with only the members ManagerServiceDataProvider calls.
 */
package es.libresoft.openhealth.android.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IManagerService extends IInterface {

    void registerApplication(IManagerClientCallback callback) throws RemoteException;

    void agents(List<IAgent> agents) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IManagerService {
        /** Returns the service the binder carries, or null when it carries none. */
        public static IManagerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(IManagerService.class.getName());
            return local instanceof IManagerService ? (IManagerService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
