/*
 * Binder interface a client uses to ask the service for its two test lists, each delivered through
 * an AsyncCallback rather than as a return value. Proxy writes the interface token and the
 * callback's binder into a Parcel and makes a blocking transact call. Stub.onTransact reads them
 * back, turns the binder into an AsyncCallback and calls the matching method. Default does nothing
 * for both calls.
 */
package com.pelvaria.atf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TestPlan extends IInterface
{
  public static abstract class Stub extends Binder implements TestPlan
  {
    private static final String DESCRIPTOR                  = "com.pelvaria.atf.TestPlan";
    /**
     * Transaction codes are fixed by position, so client and service must agree on them;
     * reordering them breaks a caller built with the other order.
     */
    static final int TRANSACTION_getPerformanceTests        = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_getOpenTests               = (IBinder.FIRST_CALL_TRANSACTION + 1);

    /**
     * Construct the stub at attach it to the interface.
     */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an com.pelvaria.atf.TestPlan interface,
     * generating a proxy if needed.
     */
    public static TestPlan asInterface(IBinder obj)
    {
      if ((obj == null))
      {
        return null;
      }
      // In the same process the stub itself is returned and calls skip parceling; otherwise a
      // Proxy wraps the remote binder.
      IInterface iin =obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof TestPlan)))
      {
        return ((TestPlan)iin);
      }
      return new TestPlan.Stub.Proxy(obj);
    }

    @Override
    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Same one-time rule as in AsyncCallback: a second call throws, and a null impl returns false.
     */
    public static boolean setDefaultImpl(TestPlan impl) {
      if (Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    
    public static TestPlan getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
    {
      String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_getPerformanceTests:
        {
          data.enforceInterface(descriptor);
          AsyncCallback _arg0;
          // The callback arrives as a binder. asInterface returns the local object when the client
          // shares this process, otherwise a Proxy that calls back across processes. A null binder
          // becomes a null callback.
          _arg0 = AsyncCallback.Stub.asInterface(data.readStrongBinder());
          // With CFxATF's implementation, onSuccess runs here, inside this transaction, so the
          // client receives its tests before its own call returns.
          this.getPerformanceTests(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getOpenTests:
        {
          data.enforceInterface(descriptor);
          AsyncCallback _arg0;
          _arg0 = AsyncCallback.Stub.asInterface(data.readStrongBinder());
          this.getOpenTests(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    private static class Proxy implements TestPlan {
      private IBinder mRemote;

      public static TestPlan sDefaultImpl;

      Proxy(IBinder remote)
      {
        mRemote = remote;
      }
      @Override
      public IBinder asBinder()
      {
        return mRemote;
      }
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      @Override
      public void getPerformanceTests(AsyncCallback cb) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Sends the callback's binder, or null when cb is null. The service side rebuilds it
          // with AsyncCallback.Stub.asInterface.
          _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
          // Blocks until the service's onTransact returns.
          boolean _status = mRemote.transact(Stub.TRANSACTION_getPerformanceTests, _data, _reply, 0);
          // A false status means the remote did not handle this code. The call then goes to the
          // default impl if one is set; otherwise it falls through to readException.
          if (!_status && TestPlan.Stub.getDefaultImpl() != null)
          {
            getDefaultImpl().getPerformanceTests(cb);
            return;
          }
          // Rethrows any exception the service wrote into the reply.
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override
      public void getOpenTests(AsyncCallback cb) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_getOpenTests, _data, _reply, 0);
          if (!_status && TestPlan.Stub.getDefaultImpl() != null)
          {
            getDefaultImpl().getOpenTests(cb);
            return;
          }
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
  
  void getPerformanceTests(AsyncCallback cb) throws RemoteException;
  void getOpenTests       (AsyncCallback cb) throws RemoteException;

  /**
   * A class nested in an interface is implicitly static. asBinder returns null and both calls
   * ignore cb, so a caller given this object never gets a callback.
   */
  public class Default implements TestPlan
  {
    @Override
    public void getPerformanceTests(AsyncCallback cb) throws RemoteException {}

    @Override
    public IBinder asBinder()
    {
      return null;
    }

    @Override
    public void getOpenTests(AsyncCallback cb) throws RemoteException
    {
    }
  }
}
