/*
 * Turns strings into base64 RSA ciphertext and back with one RSA key pair that the Android key
 * store holds under a fixed alias. The constructor loads the key store and creates the pair if the
 * alias is absent, so encrypt and decrypt can expect the entry to exist. encrypt uses the
 * certificate's public key and decrypt the private key, both with RSA/ECB/PKCS1Padding over UTF-8
 * text, and failures surface as KeyStoreEncrypterException.
 */
package com.zalsavia.inetnowsync;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts and decrypts strings with an RSA key pair held in the Android key store.
 * Encrypted strings are base64 encoded.
 */
class KeyStoreEncrypter {
    private static Logger                   log             = LoggerFactory.getLogger(KeyStoreEncrypter.class);
    /**
     * A new alias gets a freshly generated pair, so text encrypted under the old alias no longer
     * decrypts.
     */
    private static String                   keyStoreAlias   = "iNetNowSync";
    private Context                         context;
    private KeyStore keyStore;

    KeyStoreEncrypter(Context context) throws KeyStoreEncrypterException {
        try {
            this.context = context;
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) initialises the AndroidKeyStore provider; no file or password is read.
            this.keyStore.load(null);
        } catch (Exception ex) {
            throw new KeyStoreEncrypterException("KeyStoreEncrypter.ctor", ex);
        }
        // Runs only after a successful load, since a load failure has already thrown.
        ensureKeyExists();
    }

    private void ensureKeyExists() throws KeyStoreEncrypterException {
        try {
            if (!this.keyStore.containsAlias(keyStoreAlias)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The self-signed certificate is valid for twenty years from creation.
                end.add(Calendar.YEAR, 20);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this.context)
                        .setAlias(keyStoreAlias)
                        .setSubject(new X500Principal("CN=" +
                                keyStoreAlias +
                                ", O=ExampleCompany"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator keyPairGenerator = KeyPairGenerator
                        .getInstance("RSA", "AndroidKeyStore");
                keyPairGenerator.initialize(spec);
                // Generating stores the pair in the key store under the alias; the returned pair
                // is not needed.
                keyPairGenerator.generateKeyPair();
            }
        } catch (Exception ex) {
            log.error("createNewKey", ex);
            throw new KeyStoreEncrypterException("", ex);
        }
    }

    class KeyStoreEncrypterException extends Exception {
        KeyStoreEncrypterException(String message, Throwable ex) {
            super(message, ex);
        }

        /**
         * Shows the cause's text when there is one, since the messages passed in are fixed labels
         * or empty.
         */
        @Override public String toString(){
            return getCause() == null ? super.toString() : getCause().toString();
        }
    }

    String decrypt(String encrypted) throws KeyStoreEncrypterException {
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry =
                    (KeyStore.PrivateKeyEntry)
                    keyStore.getEntry(keyStoreAlias, null);
            // Decrypt the text
            String type = "RSA/ECB/PKCS1Padding";
            Cipher output = Cipher.getInstance(type);
            output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(encrypted, Base64.DEFAULT)), output);
            // The plaintext length is unknown until the stream ends, so bytes are gathered one at
            // a time and then copied into an array.
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte)nextByte);
            }
            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }
            return new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception ex) {
            log.error("decryptString", ex);
            throw new KeyStoreEncrypterException("encryptString", ex);
        }
    }

    String encrypt(String unencrypted) throws KeyStoreEncrypterException {
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry =
                    (KeyStore.PrivateKeyEntry)
                    this.keyStore.getEntry(keyStoreAlias, null);
            // Encrypt the text
            String type = "RSA/ECB/PKCS1Padding";
            Cipher input = Cipher.getInstance(type);

            input.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    outputStream, input);
            // The ciphertext is written out when close runs the cipher's final step, so
            // toByteArray is read only after close.
            cipherOutputStream.write(unencrypted.getBytes("UTF-8"));
            cipherOutputStream.close();

            // Base64.DEFAULT inserts line breaks, which decrypt's Base64.decode with the same flag
            // accepts.
            return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
        } catch (Exception ex) {
            log.error("encryptString", ex);
            throw new KeyStoreEncrypterException("encryptString", ex);
        }
    }
}
