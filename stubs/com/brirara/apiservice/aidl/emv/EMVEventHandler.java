/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl.emv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

/**
 * Callbacks of the EMV kernel, in the order of a transaction.
 */
public interface EMVEventHandler extends IInterface {

    void onInitEMV() throws RemoteException;

    void onWaitCard(int flag) throws RemoteException;

    void onCardChecked(int type) throws RemoteException;

    void onAppSelect(boolean reSelect, List<CandidateAID> list) throws RemoteException;

    void onFinalSelect(FinalData finalData) throws RemoteException;

    void onReadRecord(CardRecord cardRecord) throws RemoteException;

    void onCardHolderVerify(CVMMethod cvm) throws RemoteException;

    void onOnlineProcess(TransData transData) throws RemoteException;

    void onEndProcess(int result, TransData transData) throws RemoteException;

    void onVerifyOfflinePin(int curTryCnts, byte[] modulus, CAPublicKey icMod, OfflinePinVerifyResult result) throws RemoteException;

    void onSendOut(int ins, byte[] data) throws RemoteException;

    void onObtainData(int ins, byte[] data) throws RemoteException;

    /**
     * Binder base of the listeners the project hands to the service.
     */
    abstract static class Stub extends Binder implements EMVEventHandler {

        private static final String DESCRIPTOR = "com.brirara.apiservice.aidl.emv.EMVEventHandler";

        /**
         * Lacking onTransact, unlike an AIDL-generated Stub, it never dispatches calls arriving
         * from another process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
