/*
 * Checks the byte layout of LicenseManager.encrypt by undoing it with the matching private key,
 * and checks Base64 Encode and Decode on padding and on bad input.
 */
package com.solnelio.android.installer;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The rules that licensing rests on: the encrypted device signature and its Base64 form. */
public class LicensingRulesTest {

    @Test
    public void encryptGivesRsaBlockWithAesKeyHexThenAesBody() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key makes RSA blocks of 128 bytes, which is why the output is split at byte
        // 128.
        gen.initialize(1024);
        KeyPair pair = gen.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        String input = "device_id=356938035643809\nLANGUAGES=EnglishUS";

        byte[] out = LicenseManager.encrypt(input, pub.getModulus().toString(16), pub.getPublicExponent().toString(16));

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        String keyHex = new String(rsa.doFinal(Arrays.copyOfRange(out, 0, 128)), "US-ASCII");
        // 32 hex characters decode to 16 bytes, an AES-128 key.
        assertEquals(32, keyHex.length());
        // In the JDK provider, plain "AES" means ECB with PKCS5 padding, so the body decrypts only
        // if it was made that way.
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(keyHex), "AES"));
        assertEquals(input, new String(aes.doFinal(Arrays.copyOfRange(out, 128, out.length))));

        // A modulus as short as abcdef, or one that isn't hex, makes encrypt return null instead
        // of throwing.
        assertNull(LicenseManager.encrypt(input, "abcdef", "10001"));
        assertNull(LicenseManager.encrypt(input, "not hex", "10001"));
    }

    @Test
    public void base64RoundTripsWhateverThePadding() {
        byte[] data = { (byte) 0xfb, (byte) 0xff, 0x00, 0x10, (byte) 0x80 };
        // Five bytes are one full three-byte group, four characters, plus two bytes that give
        // three characters and one '='.
        assertEquals("+/8AEIA=", new String(Base64.Encode(data, 5)));
        // Lengths 0 to 5 cover the remainders 0, 1 and 2 twice each; Encode takes only the first
        // length bytes and still pads to a multiple of four.
        for (int length = 0; length <= 5; length++) {
            char[] encoded = Base64.Encode(data, length);
            assertEquals(0, encoded.length % 4);
            assertArrayEquals(Arrays.copyOf(data, length), Base64.Decode(encoded));
        }
    }

    @Test
    public void base64DecodeRefusesWrongLengthAndForeignCharacters() {
        // Five characters is not a multiple of four, and '*' and é lie outside the alphabet; each
        // gives null.
        assertNull(Base64.Decode("QUJD=".toCharArray()));
        assertNull(Base64.Decode("QU*D".toCharArray()));
        assertNull(Base64.Decode("QU\u00e9D".toCharArray()));
    }
}
