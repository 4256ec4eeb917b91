/*
 * Declares one Binder call that reports whether a main service is alive, along with a password
 * string, in the shape AIDL generates. Stub.asInterface turns an IBinder into a RemoteService, and
 * Proxy turns each call into a transaction.
 */
package remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteService extends IInterface {
    void notifyStatus(boolean mainServiceAlive, String childPassword) throws RemoteException;
    static abstract class Stub extends Binder implements RemoteService {
        public static RemoteService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Returns the local object when it implements this interface; otherwise calls go
            // through a Proxy. A null binder gives null.
            IInterface localInterface = binder.queryLocalInterface("com.zendelor.sonprocess.IMyAidlInterface");
            if (localInterface == null || !(localInterface instanceof RemoteService)) {
                return new Proxy(binder);
            }
            return (RemoteService) localInterface;
        }

        public static class Proxy implements RemoteService {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void notifyStatus(boolean alive, String childPassword) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The receiving side checks this descriptor, so both ends must use the same
                    // string. Arguments follow in read order, with the boolean sent as 1 or 0.
                    data.writeInterfaceToken("com.zendelor.sonprocess.IMyAidlInterface");
                    data.writeInt(alive ? 1 : 0);
                    data.writeString(childPassword);
                    // transaction code 2 carries the status call
                    this.remote.transact(2, data, reply, 0);
                    // Flag 0 makes the call wait for the reply, and readException rethrows any
                    // exception the remote side wrote.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
