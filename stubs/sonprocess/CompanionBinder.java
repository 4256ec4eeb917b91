/*
 * Stand-in for the companion process (package com.zendelor.sonprocess, another app that can't be
 * had here): a plain Binder that takes RemoteService's status call (transaction 2: interface
 * token, alive flag, child password) and keeps what it got.
 */
package sonprocess;

import android.os.Binder;
import android.os.Parcel;

public class CompanionBinder extends Binder {
    public boolean alive;
    public String childPassword;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 2) {
            return false;
        }
        data.enforceInterface("com.zendelor.sonprocess.IMyAidlInterface");
        alive = data.readInt() != 0;
        childPassword = data.readString();
        reply.writeNoException();
        return true;
    }
}
