// Stand-in for Amazon Device Messaging's com.amazon.device.messaging.ADMMessageHandlerBase (the
// Amazon ADM SDK jar is not served): the base class only, since no ADM message ever arrives here.
package com.amazon.device.messaging;

public abstract class ADMMessageHandlerBase
{
}
