// Stand-in for Amazon Device Messaging's com.amazon.device.messaging.ADM (the Amazon ADM SDK jar is
// not served): a device without the ADM service, so no registration id is ever issued.
package com.amazon.device.messaging;

import android.content.Context;

public class ADM
{
	public Context context;

	public ADM(Context context)
	{
		this.context = context;
	}

	/**
	 * Null: this device has no ADM registration.
	 */
	public String getRegistrationId()
	{
		return null;
	}

	/**
	 * There is no ADM service here to register with, so no registration follows.
	 */
	public void startRegister()
	{
	}
}
