/*
 * Wraps a native IWbemClassObject pointer so one property can be read by name; its lifetime is
 * handled through the inherited Release.
 */
package com.lanvovel.updater.agent.account;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.COM.Unknown;
import com.sun.jna.platform.win32.Variant;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinNT;

class CustomIWbemClassObject extends Unknown {
	public CustomIWbemClassObject(Pointer pvInstance) {
		super(pvInstance);
	}

	/**
	 * Retrieves the value and CIM type of a property.
	 */
	public WinNT.HRESULT Get(WTypes.LPWSTR name, Variant.VARIANT.ByReference pVal) {
		// Invokes vtable slot 4 with flags 0 and null type and flavor outputs, so only pVal is
		// filled in.
		return ((WinNT.HRESULT) this._invokeNativeObject(4,
				new Object[]{ this.getPointer(), name, 0, pVal, null, null }, WinNT.HRESULT.class));
	}
}
