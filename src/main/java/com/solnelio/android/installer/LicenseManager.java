/*
 * Builds a device description and encrypts it so that only the holder of the matching RSA private
 * key can read it. getEncryptedDeviceSignature collects the device ID and several Build fields as
 * newline-separated key=value text. It hands that text to encrypt, which makes a fresh 128-bit AES
 * key, RSA-encrypts that key's hex text through encryptAESKey, and AES-encrypts the body. The
 * result is the RSA block followed by the AES ciphertext, and any failure yields null.
 */
package com.solnelio.android.installer;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class LicenseManager {
	
	/**
	 * Hex digits of the RSA modulus, parsed base 16 in encryptAESKey together with the exponent
	 * below.
	 */
	private static final String installerPublicKeyModulus = "b3ba0837295b7a3b2312d14ac029b27baae13b431f8326549e464df899717be72d070c09eed835f9bad12227a57ce6732b45642a537525a7f0dce323c3ec639c115a734be122a48f254c32cf0e59f93c46d3ed90db757d331aae41af50cec581acf4544ea423c3195005a81fab777b71b5659d618d80962831637b3cac115e8f";
	
	// RSA public key exponent in hex (0x10001)
	private static final String installerPublicKeyExponent = "10001";
	
    public final static String DEVICE_ID = "device_id";
    
    public static final String getDeviceID(Context context) {    	
		TelephonyManager tman = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return tman.getDeviceId();
    }
    
	public static final byte[] getEncryptedDeviceSignature(Context context) {
		TelephonyManager tman = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		StringBuffer buf = new StringBuffer();
		// StringBuffer.append writes "null" if no device ID is returned, so the text always has
		// the five key=value lines plus the fixed LANGUAGES line.
		buf.append(DEVICE_ID).append("=").append(tman.getDeviceId()).append("\n");
		buf.append("android.os.Build.ID").append("=").append(android.os.Build.ID).append("\n");
		buf.append("android.os.Build.PRODUCT").append("=").append(android.os.Build.PRODUCT).append("\n");
		buf.append("android.os.Build.DEVICE").append("=").append(android.os.Build.DEVICE).append("\n");
		buf.append("android.os.Build.BOARD").append("=").append(android.os.Build.BOARD).append("\n");
		buf.append("LANGUAGES=EnglishUS,French,Italian,German,Spanish");
		return encrypt(buf.toString(),
				installerPublicKeyModulus,
				installerPublicKeyExponent);
	}
	
	public final static byte[] encrypt(String string, String publicKeyModulus, String publicKeyExponent) {
		// The text is converted with the platform default charset before encryption.
		return encrypt(string.getBytes(), publicKeyModulus, publicKeyExponent);
	}
	
	public final static byte[] encrypt(byte [] rawbytes, String publicKeyModulus, String publicKeyExponent) {
	     	try {
	     	    KeyGenerator kgen = KeyGenerator.getInstance("AES");   	
	     	    // A new random key on each call means identical input gives different output each
	     	    // time.
	     	    kgen.init(128);

		        // Generate the secret key.
		        SecretKey skey = kgen.generateKey();

		        // Take the raw key bytes and encrypt their hex form with RSA
		        byte[] raw_aes_key = skey.getEncoded();
		        // The RSA input is the 32-character lowercase hex form of the 16-byte key, not the
		        // raw key bytes.
		        byte []encryptedAESKey = encryptAESKey(bytesToStr(raw_aes_key), publicKeyModulus, publicKeyExponent);  
		        if(encryptedAESKey == null)
		        	return null;
		        
	            SecretKeySpec skeySpec = new SecretKeySpec(raw_aes_key, "AES");	        
			    Cipher cipher = Cipher.getInstance("AES");	       
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                byte[]encryptedBody = cipher.doFinal(rawbytes);
              
                // output is the RSA-encrypted key followed by the AES-encrypted body
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The RSA block comes first and its length equals the modulus size in bytes, so
                // the split point between the two parts is fixed by the key.
                baos.write(encryptedAESKey);
                baos.write(encryptedBody);
                return baos.toByteArray();
	     	}
	     	catch(Exception ex) {
	     		// Every exception is printed and turned into null, so callers must check for null
	     		// rather than catch.
	     		System.out.println(ex.toString());
	     		return null;
	     	}
	}
	
	private final static byte[] encryptAESKey(String aes_key, String publicKeyModulus, String publicKeyExponent) {

        // Both strings must be hex; a non-hex character throws NumberFormatException here, outside
        // the try, so it is not turned into null.
        BigInteger modulus = new BigInteger(publicKeyModulus, 16);       
 
        BigInteger exponent = new BigInteger(publicKeyExponent, 16);

        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
        try {
        	KeyFactory fact = KeyFactory.getInstance("RSA");	
        	PublicKey privKey = fact.generatePublic(keySpec);
	        Cipher cipher = Cipher.getInstance("RSA/ECB/Pkcs1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, privKey);			     
            byte []cipherData = cipher.doFinal((aes_key).getBytes());
            return cipherData;
        }
        catch(Exception ex) {
        	System.out.println(ex.toString());
        	return null;
        }
    }
	
	public static String bytesToStr(byte[] data) {
        StringBuffer hexString = new StringBuffer();
    	for (int i=0;i<data.length;i++) 
            hexString.append(toHex(data[i]&0xFF));
         
        return hexString.toString();
    }

	/**
	 * Pads values below 16 to two digits, for example 10 becomes "0a"; the caller passes bytes
	 * masked to 0..255.
	 */
	public static String toHex(int d) {
        String hex = Integer.toHexString(d);
        if (d<16) hex = "0"+hex;
        return hex;        
	}
}
