package com.zalrirex.epubreader;

import android.content.Context;
import android.util.Base64;

/**
 * Turns the reader's "publicKey" extra into the raw AES key of the book's encrypted entries.
 * The app holds no RSA private key, so nothing is RSA-decrypted here: the extra is taken as the
 * Base64 form of the raw key, and decrypt returns the decoded bytes.
 */
public class RSAWrapper {
	private Context context;

	public RSAWrapper(Context context) {
		this.context = context;
	}

	public byte[] decrypt(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
}
