/*
 * Decodes Binder transactions for the room invalidation service interface and hands them to
 * MultiInstanceInvalidationService$b by casting this, so any other subclass fails the cast. Code 1
 * registers a callback and a string through D and replies with the int it returns. Code 2
 * unregisters a callback and removes an int key. Code 3 passes an int and a string array to r.
 * Each of these checks the interface token first.
 */
package room;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.room.MultiInstanceInvalidationService$b;

public abstract class MultiInstanceInvalidationServiceStub extends Binder implements IInterface {
    public MultiInstanceInvalidationServiceStub() {
        // Registering under the descriptor lets queryLocalInterface on this binder return this
        // object directly to callers in the same process.
        attachInterface(this, "androidx.room.IMultiInstanceInvalidationService");
    }

    @Override // android.os.Binder, android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // Each stays null when the parcel carries a null binder, and that null is passed on.
        Callback callback = null;
        Callback callback2 = null;
        if (i != 1) {
            if (i == 2) {
                parcel.enforceInterface("androidx.room.IMultiInstanceInvalidationService");
                IBinder readStrongBinder = parcel.readStrongBinder();
                if (readStrongBinder != null) {
                    IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("androidx.room.IMultiInstanceInvalidationCallback");
                    // A callback from the same process is used as is; a remote one is wrapped in
                    // CallbackProxy.
                    if (queryLocalInterface == null || !(queryLocalInterface instanceof Callback)) {
                        callback2 = new CallbackProxy(readStrongBinder);
                    } else {
                        callback2 = (Callback) queryLocalInterface;
                    }
                }
                int readInt = parcel.readInt();
                MultiInstanceInvalidationService$b service = (MultiInstanceInvalidationService$b) this;
                // Both changes happen while holding p's monitor, so code that also locks p never
                // sees the callback gone but the id still in o.
                synchronized (service.this$0.p) {
                    service.this$0.p.unregister(callback2);
                    service.this$0.o.remove(Integer.valueOf(readInt));
                }
                parcel2.writeNoException();
                return true;
            } else if (i == 3) {
                parcel.enforceInterface("androidx.room.IMultiInstanceInvalidationService");
                ((MultiInstanceInvalidationService$b) this).r(parcel.readInt(), parcel.createStringArray());
                return true;
            } else if (i != 1598968902) {
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                parcel2.writeString("androidx.room.IMultiInstanceInvalidationService");
                return true;
            }
        } else {
            parcel.enforceInterface("androidx.room.IMultiInstanceInvalidationService");
            IBinder readStrongBinder2 = parcel.readStrongBinder();
            if (readStrongBinder2 != null) {
                IInterface queryLocalInterface2 = readStrongBinder2.queryLocalInterface("androidx.room.IMultiInstanceInvalidationCallback");
                if (queryLocalInterface2 == null || !(queryLocalInterface2 instanceof Callback)) {
                    callback = new CallbackProxy(readStrongBinder2);
                } else {
                    callback = (Callback) queryLocalInterface2;
                }
            }
            int register = ((MultiInstanceInvalidationService$b) this).D(callback, parcel.readString());
            parcel2.writeNoException();
            parcel2.writeInt(register);
            return true;
        }
    }
}
