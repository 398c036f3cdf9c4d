package com.lanvovel.updater.agent.account.wmi;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.COM.Unknown;
import com.sun.jna.platform.win32.Variant;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinNT;

/**
 * Alternative implementation of com.sun.jna.platform.win32.Wbemcli.IWbemClassObject Get, taking an LPWSTR name.
 */
class CustomIWbemClassObject extends Unknown {

    public CustomIWbemClassObject(Pointer pvInstance) {
        super(pvInstance);
    }

    /**
     * @param name Property name
     * @param pVal Receives the property value
     * @return Result code
     */
    public WinNT.HRESULT Get(WTypes.LPWSTR name, Variant.VARIANT.ByReference pVal) {
        // Calls the native method at vtable index 4 with this, name, flags 0 and the value
        // out-parameter. Null is passed for the type and flavor outputs.
        return (WinNT.HRESULT) _invokeNativeObject(4, new Object[]{
                this.getPointer(),
                name,
                0,
                pVal,
                null,
                null
        }, WinNT.HRESULT.class);
    }
}
