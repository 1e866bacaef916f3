package com.elrador.axmolutils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies purchase signatures with an RSA public key.
 */
class S {
	private static final String TAG = "IM/S";
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	/**
	 * Must match the algorithm used to produce the signatures; with any other value, every valid
	 * signature fails.
	 */
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * Verifies the purchase data: whether signature of the purchase data is correct for this particular purchase.
	 * 
	 * @param signedData - signed purchase data
	 * @param signature  - signature for {@param signedData} (encoded by base64)
	 * @param publicKey  - public key used to verify authenticity of the purchase
	 * @return true if purchase is valid and false in other case
	 */
	public static boolean vP(String signedData, String signature, PublicKey publicKey) {

		// Purchase verification requires at least data, public key, and signature
		if (TextUtils.isEmpty(signedData) || publicKey == null || TextUtils.isEmpty(signature)) {
			// Missing input yields false before any crypto runs, so callers get false rather than
			// an exception.
			Log.d(TAG, "Purchase verification failed: missing data.");
			return false;
		}

		return verifySignature(publicKey, signedData, signature);
	}
	
	/**
	 * Decodes a base64 encoded X.509 RSA public key.
	 * 
	 * @param encodedPublicKey - base64 encoded public key
	 * @return the decoded public key
	 * @throws IOException if the key specification is invalid
	 */
	public static PublicKey gPK(String encodedPublicKey) throws IOException {
		try {
			// Flag 0 is Base64.DEFAULT. Malformed Base64 throws IllegalArgumentException, which is
			// not caught here and reaches the caller.
			byte[] decodedKey = Base64.decode(encodedPublicKey, 0);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// A missing RSA provider is treated as unrecoverable rather than as an invalid key.
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			String msg = "Invalid key specification: " + e;
			Log.d(TAG, msg);
			throw new IOException(msg);
		}
	}
	
	/**
	 * Verifies that the signature of purchase using public key.
	 * 
	 * @param publicKey - public key used for verification
	 * @param signedData - signed purchase data
	 * @param signature signature for {@param signedData} (encoded by base64)
	 * @return true if purchase is valid (according to signature) and false in other case
	 */
	private static Boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
		byte[] decodedSignature;
		try {
			decodedSignature = Base64.decode(signature, 0);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Base64 decoding failed.");
			// A signature that cannot be decoded counts as not verified.
			return false;
		}

		try {
			Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
			signatureAlgorithm.initVerify(publicKey);
			// These bytes must equal the ones that were signed; getBytes uses the default charset,
			// which is UTF-8 on Android.
			signatureAlgorithm.update(signedData.getBytes());
			return signatureAlgorithm.verify(decodedSignature);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			Log.e(TAG, "Invalid key specification.");
		} catch (SignatureException e) {
			Log.e(TAG, "Signature exception.");
		}
		// Invalid key and signature errors fall through to false.
		return false;
	}
}
