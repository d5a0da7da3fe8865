/*
 * Binder IPC contract for a serial port: a caller gets a USerialPort from asInterface, and unless
 * the service is in the same process every call goes through Proxy, which writes the interface
 * token and arguments into a Parcel and transacts with a fixed code. On the service side
 * Stub.onTransact checks the token, reads the arguments back in the same order, calls the
 * subclass's implementation and replies with a no-exception header followed by the result. Proxy
 * and onTransact share DESCRIPTOR and the TRANSACTION_ constants, so their parcel layouts must
 * stay in step field by field.
 */
package com.brirara.apiservice.aidl.serialport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The serial port.
 *
 */
public interface USerialPort extends IInterface {

    int open() throws RemoteException;

    int close() throws RemoteException;

    int init(int baudRate, int flowCtrl, int bufSize) throws RemoteException;

    /**
     * buf carries data both ways: across processes the service gets a copy of its contents, and
     * the final contents are copied back into this same array.
     */
    int read(byte[] buf, int timeoutMs) throws RemoteException;

    int write(byte[] buf, int timeoutMs) throws RemoteException;

    int clearInputBuffer() throws RemoteException;

    /**
     * The flag and the result each cross the binder as an int, 1 for true and 0 for false.
     */
    boolean isBufferEmpty(boolean input) throws RemoteException;

    /**
     * Service-side base: a subclass supplies the seven operations, and Binder calls onTransact to
     * route each incoming transaction to them.
     */
    abstract static class Stub extends Binder implements USerialPort {

        /**
         * Written as the interface token by Proxy and checked by enforceInterface in onTransact,
         * so both ends must use this exact string.
         */
        private static final String DESCRIPTOR = "com.brirara.apiservice.aidl.serialport.USerialPort";

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface returns the
            // object itself, which asInterface relies on for same-process calls.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the binder is a Stub in this
         * process (calls then skip parceling), and otherwise a new Proxy that marshals every call.
         */
        public static USerialPort asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            }

            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (null != localInterface && localInterface instanceof USerialPort) {
                return (USerialPort) localInterface;
            }

            return new Proxy(obj);
        }

        /**
         * Each case reads its arguments in exactly the order the matching Proxy method writes them
         * and writes the reply in the order Proxy reads it; returning true marks the transaction
         * as handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            case TRANSACTION_open: {
                // enforceInterface throws SecurityException if the caller's token is not
                // DESCRIPTOR, so such a parcel never reaches open.
                data.enforceInterface(DESCRIPTOR);
                int ret = open();
                // The no-exception header must precede the result, because Proxy calls
                // readException before readInt.
                reply.writeNoException();
                reply.writeInt(ret);
                return true;
            }

            case TRANSACTION_close: {
                data.enforceInterface(DESCRIPTOR);
                int ret = close();
                reply.writeNoException();
                reply.writeInt(ret);
                return true;
            }

            case TRANSACTION_init: {
                data.enforceInterface(DESCRIPTOR);
                // Same order as Proxy.init writes them: baudRate, flowCtrl, bufSize; swapping the
                // reads would silently mix the values.
                int baudRate = data.readInt();
                int flowCtrl = data.readInt();
                int bufSize = data.readInt();

                int ret = init(baudRate, flowCtrl, bufSize);
                reply.writeNoException();
                reply.writeInt(ret);
                return true;
            }

            case TRANSACTION_read: {
                data.enforceInterface(DESCRIPTOR);
                // createByteArray builds a fresh array of the sent length that the implementation
                // can fill in place.
                byte[] buf = data.createByteArray();
                int timeoutMs = data.readInt();

                int ret = read(buf, timeoutMs);
                reply.writeNoException();
                reply.writeInt(ret);
                // Sends the same array object back after the result, so its length always equals
                // the caller's buffer, which Parcel.readByteArray in Proxy needs before copying.
                reply.writeByteArray(buf);
                return true;
            }

            case TRANSACTION_write: {
                data.enforceInterface(DESCRIPTOR);
                byte[] buf = data.createByteArray();
                int timeoutMs = data.readInt();

                int ret = write(buf, timeoutMs);
                reply.writeNoException();
                reply.writeInt(ret);
                return true;
            }

            case TRANSACTION_clearInputBuffer: {
                data.enforceInterface(DESCRIPTOR);
                int ret = clearInputBuffer();
                reply.writeNoException();
                reply.writeInt(ret);
                return true;
            }

            case TRANSACTION_isBufferEmpty: {
                data.enforceInterface(DESCRIPTOR);
                // Any nonzero int counts as true, not only the 1 that Proxy sends.
                boolean input = (data.readInt() != 0x00);
                boolean ret = isBufferEmpty(input);
                reply.writeNoException();
                reply.writeInt(ret ? 1 : 0);
                return true;
            }

            default:
                return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client-side stub around a remote binder; each call obtains two Parcels and recycles both
         * in finally, so they go back to the pool even when transact or readException throws.
         */
        private static class Proxy implements USerialPort {

            private IBinder mRemote;

            Proxy(IBinder obj) {
                mRemote = obj;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
            
            /**
             * Not part of USerialPort; returns the same descriptor string the proxy writes as its
             * token.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int open() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes a blocking call: transact returns only after the service has
                    // filled reply.
                    mRemote.transact(Stub.TRANSACTION_open, data, reply, 0x00);
                    // Rethrows any exception the service wrote into the reply before the result is
                    // read.
                    reply.readException();
                    int ret = reply.readInt();
                    return ret;

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int close() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_close, data, reply, 0x00);
                    reply.readException();
                    int ret = reply.readInt();
                    return ret;

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int init(int baudRate, int flowCtrl, int bufSize) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(baudRate);
                    data.writeInt(flowCtrl);
                    data.writeInt(bufSize);
                    mRemote.transact(Stub.TRANSACTION_init, data, reply, 0x00);
                    reply.readException();
                    int ret = reply.readInt();
                    return ret;

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int read(byte[] buf, int timeoutMs) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The whole buffer is sent, and its length becomes the size of the service's
                    // array.
                    data.writeByteArray(buf);
                    data.writeInt(timeoutMs);

                    mRemote.transact(Stub.TRANSACTION_read, data, reply, 0x00);
                    reply.readException();
                    int ret = reply.readInt();
                    // Copies the returned array into the caller's buf in place, after the int
                    // result, matching the order onTransact writes them.
                    reply.readByteArray(buf);
                    
                    return ret;
                    
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int write(byte[] buf, int timeoutMs) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the outgoing bytes are sent; unlike read, nothing is copied back into
                    // buf.
                    data.writeByteArray(buf);
                    data.writeInt(timeoutMs);

                    mRemote.transact(Stub.TRANSACTION_write, data, reply, 0x00);
                    reply.readException();
                    int ret = reply.readInt();

                    return ret;

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int clearInputBuffer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_clearInputBuffer, data, reply, 0x00);
                    reply.readException();
                    int ret = reply.readInt();
                    return ret;

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isBufferEmpty(boolean input) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(input ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_isBufferEmpty, data, reply, 0x00);
                    reply.readException();
                    int ret = reply.readInt();
                    // Any nonzero reply is true; the Stub sends 1 or 0.
                    return (ret != 0);

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, so read is FIRST_CALL_TRANSACTION +
         * 3; both ends dispatch on these numbers, so a client and service compiled with different
         * values would run the wrong method for a call.
         */
        static final int TRANSACTION_open = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_close = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_init = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_read = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_write = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_clearInputBuffer = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_isBufferEmpty = (IBinder.FIRST_CALL_TRANSACTION + 6);
    }

}
