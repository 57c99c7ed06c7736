/*
 * Turns a raw binder into a typed interface by calling an AIDL stub's asInterface through
 * reflection, given the stub's class name.
 */
package com.qihoo.appstore.hideapi;

import android.os.IBinder;

public class ReflectHelper {

    /**
     * Calls the static asInterface(IBinder) of stubClass; failures reach the caller.
     */
    public static Object stubAsInterface(String stubClass, IBinder binder) throws Exception {
        return Class.forName(stubClass).getMethod("asInterface", IBinder.class).invoke(null, binder);
    }
}
