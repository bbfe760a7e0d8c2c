/*
 * Encrypts and decrypts chat text with AES-256-GCM. The key comes either from ECDH between P-256
 * key pairs or from a shared 32-byte group key. Every public method first builds a 32-byte key
 * through pairKey or groupKey, then passes it to seal or open, which share one IV-prefixed Base64
 * layout. Encryption reports problems as exceptions, while both decrypt methods turn any failure
 * into the fixed LOCKED text.
 */
package com.privelor.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * End-to-end encryption of chat messages.
 * One-to-one: EC P-256 key pairs (public key Base64 X.509, private key Base64 PKCS#8); both sides
 * derive the same AES-256 key as SHA-256 of the ECDH secret.
 * Groups: the group key is Base64 of 32 random bytes, as the server issues it.
 * Ciphertexts are Base64 of IV (12 bytes) + AES-GCM output. Decryption never throws: a message
 * that can't be read comes back as text starting with the lock glyph.
 */
public final class E2ee {

    /**
     * Returned for any failure, so callers always get a displayable string and cannot tell a wrong
     * key from damaged or malformed data.
     */
    private static final String LOCKED = "🔒 Message illisible";
    /**
     * seal writes the IV as the first 12 bytes and open reads it back from there, so both sides
     * depend on this length.
     */
    private static final int IV_LEN = 12;
    private static final int TAG_BITS = 128;
    /**
     * One shared generator supplies both key pairs and IVs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private E2ee() {}

    public static final class KeyPairResult {
        public final String publicKey;
        public final String privateKey;

        KeyPairResult(String publicKey, String privateKey) {
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }
    }

    /**
     * secp256r1 is P-256; getEncoded gives X.509 for the EC public key and PKCS#8 for the private
     * key, which is what pairKey decodes.
     */
    public static KeyPairResult generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
        KeyPair kp = g.generateKeyPair();
        return new KeyPairResult(b64(kp.getPublic().getEncoded()), b64(kp.getPrivate().getEncoded()));
    }

    public static String encrypt(String myPrivateKey, String theirPublicKey, String plaintext)
            throws GeneralSecurityException {
        // The key is derived again on every call; nothing is cached between messages.
        return seal(pairKey(myPrivateKey, theirPublicKey), plaintext);
    }

    /**
     * Works in both directions: my private key with the other side's public key yields the same
     * ECDH secret the other side gets from its private key and my public key.
     */
    public static String decrypt(String myPrivateKey, String otherPublicKey, String ciphertext) {
        try {
            return open(pairKey(myPrivateKey, otherPublicKey), ciphertext);
        } catch (Exception e) {
            return LOCKED;
        }
    }

    public static String symEncrypt(String groupKey, String plaintext) throws GeneralSecurityException {
        return seal(groupKey(groupKey), plaintext);
    }

    public static String symDecrypt(String groupKey, String ciphertext) {
        try {
            return open(groupKey(groupKey), ciphertext);
        } catch (Exception e) {
            return LOCKED;
        }
    }

    /** SHA-256 of the ECDH secret between my private key and the other side's public key. */
    private static byte[] pairKey(String myPrivateKey, String otherPublicKey) throws GeneralSecurityException {
        KeyFactory kf = KeyFactory.getInstance("EC");
        PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(unb64(myPrivateKey)));
        PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(unb64(otherPublicKey)));
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(priv);
        // true marks the last phase; two-party ECDH needs only one.
        ka.doPhase(pub, true);
        // For P-256 the shared secret is 32 bytes, and hashing it also gives exactly 32 bytes, the
        // AES-256 key length.
        return MessageDigest.getInstance("SHA-256").digest(ka.generateSecret());
    }

    private static byte[] groupKey(String groupKey) throws GeneralSecurityException {
        byte[] k = unb64(groupKey);
        // Rejects 16- or 24-byte keys that AES would otherwise accept as AES-128 or AES-192.
        if (k.length != 32) throw new GeneralSecurityException("group key must be 32 bytes");
        return k;
    }

    private static String seal(byte[] key, String plaintext) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LEN];
        // A fresh random IV per message, because reusing an IV under the same GCM key breaks its
        // security.
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        // The output is the ciphertext followed by a 16-byte tag; a 5-byte text gives 12 + 5 + 16
        // = 33 bytes, which is 44 Base64 characters.
        byte[] ct = c.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[IV_LEN + ct.length];
        System.arraycopy(iv, 0, out, 0, IV_LEN);
        System.arraycopy(ct, 0, out, IV_LEN, ct.length);
        return b64(out);
    }

    private static String open(byte[] key, String ciphertext) throws GeneralSecurityException {
        byte[] in = unb64(ciphertext);
        // Input of 12 bytes or less has no room for any ciphertext and is rejected here;
        // shorter-than-tag remainders fail inside doFinal.
        if (in.length <= IV_LEN) throw new GeneralSecurityException("ciphertext too short");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, in, 0, IV_LEN));
        // doFinal checks the tag before returning; any change to the IV, the ciphertext or the key
        // makes it throw, which the callers turn into LOCKED.
        return new String(c.doFinal(in, IV_LEN, in.length - IV_LEN), StandardCharsets.UTF_8);
    }

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    private static byte[] unb64(String s) throws GeneralSecurityException {
        if (s == null) throw new GeneralSecurityException("missing key or data");
        try {
            // DEFAULT decoding accepts wrapped and unwrapped input alike, so NO_WRAP output from
            // b64 decodes too.
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("not Base64", e);
        }
    }
}
