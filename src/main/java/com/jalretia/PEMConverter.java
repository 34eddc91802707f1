/*
 * Turns a public key into PEM text with the Spongy Castle JcaPEMWriter, and returns an empty
 * string if writing fails.
 */
package com.jalretia;

import java.io.StringWriter;
import java.security.PublicKey;

import org.spongycastle.openssl.jcajce.JcaPEMWriter;

class PEMConverter {
	static String TAG = "PEMConverter";

	public static String toPEM(PublicKey key) {
		String pem = "";

		try {
			StringWriter sw = new StringWriter();
			JcaPEMWriter jcaPEMWriter = new JcaPEMWriter(sw);

			jcaPEMWriter.writeObject(key);
			// Closing flushes the PEM writer into the StringWriter before its text is read.
			jcaPEMWriter.close();
			pem = sw.toString();
		}
		catch (Exception ex) {
			Log.e(TAG, "", ex);
		}

		return pem;
	}
}
