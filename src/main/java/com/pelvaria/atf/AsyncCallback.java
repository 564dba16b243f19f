/*
 * Binder interface that carries one call, onSuccess with an array of Test, across processes. Stub
 * receives transactions and dispatches them to the local onSuccess. Proxy packs the array into a
 * Parcel and sends it to the remote binder. Default does nothing. TestPlan callers pass one of
 * these so the service can hand back its Test list.
 */
package com.pelvaria.atf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AsyncCallback extends IInterface
{
  public static abstract class Stub extends Binder implements AsyncCallback
  {
    /**
     * The proxy writes this as the interface token and onTransact checks it with enforceInterface,
     * so both sides must use the same string.
     */
    private static final String DESCRIPTOR = "com.pelvaria.atf.AsyncCallback";
    static final int TRANSACTION_onSuccess = (IBinder.FIRST_CALL_TRANSACTION + 0);

    /**
     * Construct the stub at attach it to the interface.
     */
    public Stub()
    {
      // attachInterface lets queryLocalInterface return this object when the caller is in the same
      // process.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an com.pelvaria.atf.AsyncCallback interface,
     * generating a proxy if needed.
     */
    public static AsyncCallback asInterface(IBinder obj)
    {
      if ((obj == null))
      {
        return null;
      }
      // In the same process the stub itself is found and returned, so calls skip parceling.
      // Otherwise a Proxy wraps the remote binder.
      IInterface iin =obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof AsyncCallback)))
      {
        return ((AsyncCallback)iin);
      }
      return new AsyncCallback.Stub.Proxy(obj);
    }

    @Override
    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Fallback for Proxy calls whose transact returns false. It can be set only once, and a null
     * impl is refused with false.
     */
    public static boolean setDefaultImpl(AsyncCallback impl) {
      if (AsyncCallback.Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        AsyncCallback.Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }

    public static AsyncCallback getDefaultImpl() {
      return AsyncCallback.Stub.Proxy.sDefaultImpl;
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
          // Answers the descriptor query that binder clients use to learn which interface this
          // object implements.
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_onSuccess:
        {
          data.enforceInterface(descriptor);
          Test[] _arg0;
          // Reads the array that Proxy.onSuccess wrote with writeTypedArray, building each element
          // through Test.CREATOR.
          _arg0 = data.createTypedArray(Test.CREATOR);
          this.onSuccess(_arg0);
          // Marks the reply as carrying no exception, which readException on the caller's side
          // expects.
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    private static class Proxy implements AsyncCallback {
      private IBinder mRemote;

      public static AsyncCallback sDefaultImpl;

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
      public void onSuccess(Test[] _arg0) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeTypedArray(_arg0, 0);

          // Flags 0 make the call synchronous: it blocks until the remote onTransact returns.
          boolean _status = mRemote.transact(Stub.TRANSACTION_onSuccess, _data, _reply, 0);
          // A false status means the remote did not handle the code, so the default impl, if one
          // is set, gets the call locally.
          if (!_status && getDefaultImpl() != null)
          {
            getDefaultImpl().onSuccess(_arg0);
            return;
          }

          _reply.readException();
        }
        finally
        {
          // Parcels come from a pool and go back to it here, whether or not the call threw.
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
  /**
   * asBinder returns null, so this implementation has no binder to send to another process.
   */
  public static class Default implements AsyncCallback
  {
    @Override
    public void onSuccess(Test[] tests) throws RemoteException {}

    @Override
    public IBinder asBinder()
    {
      return null;
    }
  }
  public abstract void onSuccess(Test[] tests) throws RemoteException;
}
