package lib.net.ssl;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Proxy;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.junit.Test;

public class HostVerifierTest
{
	/**
	 * A session whose peer presents no verified certificate for the host is refused.
	 */
	@Test
	public void refusesHostWithoutMatchingCertificate()
	{
		SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { SSLSession.class }, (proxy, method, args) -> {
				if (method.getName().equals("getPeerHost")) {
					return "127.0.0.1";
				}
				throw new SSLPeerUnverifiedException("no peer certificate");
			});
		assertFalse(new HostVerifier().verify("api.example.org", session));
	}
}
