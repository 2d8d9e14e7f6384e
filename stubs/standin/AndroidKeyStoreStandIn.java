// A host-side stand-in that is not part of the app: the device's "AndroidKeyStore" JCA provider,
// which Robolectric lacks. Tests and the start program call install() before the app runs, the
// way the device has it installed. Keys live in memory for the life of the JVM (per class loader).
package standin;

import android.security.KeyPairGeneratorSpec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AndroidKeyStoreStandIn {

    public static final String PROVIDER_NAME = "AndroidKeyStore";

    private static final int DEFAULT_RSA_KEY_SIZE = 2048;
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /** Every key store instance of this class loader sees the same entries. */
    private static final Map<String, StoredEntry> ENTRIES = new LinkedHashMap<>();

    private AndroidKeyStoreStandIn() {
    }

    /**
     * Adds the provider unless this class's provider is already installed. A provider of the same
     * name from elsewhere (e.g. an earlier Robolectric sandbox's class loader) is replaced.
     */
    public static synchronized void install() {
        Provider existing = Security.getProvider(PROVIDER_NAME);
        if (existing != null && existing.getClass() == StandInProvider.class) {
            return;
        }
        if (existing != null) {
            Security.removeProvider(PROVIDER_NAME);
        }
        Security.addProvider(new StandInProvider());
    }

    /** Removes every stored key and certificate. */
    public static void clear() {
        synchronized (ENTRIES) {
            ENTRIES.clear();
        }
    }

    private static final class StoredEntry {
        final Key key;
        final Certificate[] chain;
        final Certificate trustedCertificate;
        final Date created = new Date();

        StoredEntry(Key key, Certificate[] chain, Certificate trustedCertificate) {
            this.key = key;
            this.chain = chain;
            this.trustedCertificate = trustedCertificate;
        }
    }

    private static StoredEntry lookup(String alias) {
        synchronized (ENTRIES) {
            return ENTRIES.get(alias);
        }
    }

    private static void store(String alias, StoredEntry entry) {
        synchronized (ENTRIES) {
            ENTRIES.put(alias, entry);
        }
    }

    private static final class StandInProvider extends Provider {
        StandInProvider() {
            super(PROVIDER_NAME, "1.0", "Host-side stand-in for the Android key store");
            putService(new Service(this, "KeyStore", PROVIDER_NAME,
                    StandInKeyStore.class.getName(), null, null) {
                @Override
                public Object newInstance(Object constructorParameter) {
                    return new StandInKeyStore();
                }
            });
            putService(new Service(this, "KeyPairGenerator", "RSA",
                    StandInRsaGenerator.class.getName(), null, null) {
                @Override
                public Object newInstance(Object constructorParameter) {
                    return new StandInRsaGenerator();
                }
            });
        }
    }

    /** The key store: a view on the shared in-memory entries. */
    private static final class StandInKeyStore extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            if (stream != null) {
                throw new IllegalArgumentException("InputStream not supported");
            }
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException {
            if (param != null) {
                throw new IllegalArgumentException("LoadStoreParameter not supported");
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
            StoredEntry entry = lookup(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            StoredEntry entry = lookup(alias);
            if (entry == null || entry.chain == null) {
                return null;
            }
            return entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            StoredEntry entry = lookup(alias);
            if (entry == null) {
                return null;
            }
            if (entry.chain != null && entry.chain.length > 0) {
                return entry.chain[0];
            }
            return entry.trustedCertificate;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            StoredEntry entry = lookup(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (alias == null || key == null) {
                throw new KeyStoreException("alias and key are required");
            }
            if (key instanceof PrivateKey && (chain == null || chain.length == 0)) {
                throw new KeyStoreException("A private key needs a certificate chain");
            }
            store(alias, new StoredEntry(key, chain == null ? null : chain.clone(), null));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("Operation not supported because key encoding is unknown");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            if (alias == null || cert == null) {
                throw new KeyStoreException("alias and certificate are required");
            }
            StoredEntry existing = lookup(alias);
            if (existing != null && existing.key != null) {
                throw new KeyStoreException("Entry exists and is not a trusted certificate");
            }
            store(alias, new StoredEntry(null, null, cert));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (ENTRIES) {
                ENTRIES.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return lookup(alias) != null;
        }

        @Override
        public int engineSize() {
            synchronized (ENTRIES) {
                return ENTRIES.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            StoredEntry entry = lookup(alias);
            return entry != null && entry.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            StoredEntry entry = lookup(alias);
            return entry != null && entry.key == null && entry.trustedCertificate != null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            if (cert == null) {
                return null;
            }
            synchronized (ENTRIES) {
                for (Map.Entry<String, StoredEntry> e : ENTRIES.entrySet()) {
                    StoredEntry entry = e.getValue();
                    if (cert.equals(entry.trustedCertificate)
                            || (entry.chain != null && entry.chain.length > 0 && cert.equals(entry.chain[0]))) {
                        return e.getKey();
                    }
                }
            }
            return null;
        }

        /** Like the device's key store, entries need no password. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            StoredEntry entry = lookup(alias);
            if (entry == null) {
                return null;
            }
            if (entry.key instanceof PrivateKey) {
                return new KeyStore.PrivateKeyEntry((PrivateKey) entry.key, entry.chain.clone());
            }
            if (entry.key instanceof javax.crypto.SecretKey) {
                return new KeyStore.SecretKeyEntry((javax.crypto.SecretKey) entry.key);
            }
            if (entry.trustedCertificate != null) {
                return new KeyStore.TrustedCertificateEntry(entry.trustedCertificate);
            }
            return null;
        }
    }

    /** RSA pair generation from a KeyPairGeneratorSpec; the pair is stored under the spec's alias. */
    private static final class StandInRsaGenerator extends KeyPairGeneratorSpi {
        private KeyPairGeneratorSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException(
                    "cannot specify keysize with AndroidKeyStore; use KeyPairGeneratorSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyPairGeneratorSpec)) {
                throw new InvalidAlgorithmParameterException(
                        "Only KeyPairGeneratorSpec is supported, got " + params);
            }
            KeyPairGeneratorSpec candidate = (KeyPairGeneratorSpec) params;
            if (candidate.getKeystoreAlias() == null) {
                throw new InvalidAlgorithmParameterException("KeyPairGeneratorSpec has no alias");
            }
            if (candidate.getKeyType() != null && !"RSA".equalsIgnoreCase(candidate.getKeyType())) {
                throw new InvalidAlgorithmParameterException(
                        "Key type " + candidate.getKeyType() + " does not match RSA");
            }
            this.spec = candidate;
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Must call initialize with a KeyPairGeneratorSpec first");
            }
            try {
                int keySize = spec.getKeySize() > 0 ? spec.getKeySize() : DEFAULT_RSA_KEY_SIZE;
                KeyPairGenerator jdkGenerator = KeyPairGenerator.getInstance("RSA", jdkRsaProvider());
                if (random != null) {
                    jdkGenerator.initialize(keySize, random);
                } else {
                    jdkGenerator.initialize(keySize);
                }
                KeyPair pair = jdkGenerator.generateKeyPair();
                SelfSignedCertificate certificate = SelfSignedCertificate.create(pair,
                        spec.getSubjectDN() == null ? "" : spec.getSubjectDN().getName(),
                        spec.getSerialNumber(), spec.getStartDate(), spec.getEndDate());
                store(spec.getKeystoreAlias(),
                        new StoredEntry(pair.getPrivate(), new Certificate[] {certificate}, null));
                return pair;
            } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
                throw new IllegalStateException("Could not generate the key pair", e);
            }
        }

        /** The JDK's own RSA generator, so this provider is never asked for its own service. */
        private static Provider jdkRsaProvider() throws NoSuchAlgorithmException {
            Provider sunRsa = Security.getProvider("SunRsaSign");
            if (sunRsa != null) {
                return sunRsa;
            }
            for (Provider provider : Security.getProviders("KeyPairGenerator.RSA")) {
                if (!PROVIDER_NAME.equals(provider.getName())) {
                    return provider;
                }
            }
            throw new NoSuchAlgorithmException("No RSA key pair generator available");
        }
    }

    /**
     * A minimal self-signed certificate: subject, serial number, validity and public key, signed
     * with the pair's private key. Not X.509; the key store only needs getPublicKey() and a
     * signature that verify() can check.
     */
    static final class SelfSignedCertificate extends Certificate {
        private static final long serialVersionUID = 1L;

        private final String subject;
        private final BigInteger serialNumber;
        private final Date notBefore;
        private final Date notAfter;
        private final PublicKey publicKey;
        private final byte[] signature;

        private SelfSignedCertificate(String subject, BigInteger serialNumber, Date notBefore,
                                      Date notAfter, PublicKey publicKey, byte[] signature) {
            super("AndroidKeyStoreStandIn");
            this.subject = subject;
            this.serialNumber = serialNumber;
            this.notBefore = notBefore;
            this.notAfter = notAfter;
            this.publicKey = publicKey;
            this.signature = signature;
        }

        static SelfSignedCertificate create(KeyPair pair, String subject, BigInteger serialNumber,
                                            Date notBefore, Date notAfter)
                throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
            BigInteger serial = serialNumber == null ? BigInteger.ONE : serialNumber;
            Date start = notBefore == null ? new Date() : new Date(notBefore.getTime());
            Date end = notAfter == null ? new Date(start.getTime()) : new Date(notAfter.getTime());
            byte[] toBeSigned = encodeBody(subject, serial, start, end, pair.getPublic());
            Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
            signer.initSign(pair.getPrivate());
            signer.update(toBeSigned);
            return new SelfSignedCertificate(subject, serial, start, end, pair.getPublic(), signer.sign());
        }

        private static byte[] encodeBody(String subject, BigInteger serial, Date start, Date end,
                                         PublicKey key) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(subject);
                byte[] serialBytes = serial.toByteArray();
                out.writeInt(serialBytes.length);
                out.write(serialBytes);
                out.writeLong(start.getTime());
                out.writeLong(end.getTime());
                out.writeUTF(key.getAlgorithm());
                byte[] keyBytes = key.getEncoded();
                out.writeInt(keyBytes.length);
                out.write(keyBytes);
                out.flush();
                return bytes.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        private byte[] body() {
            return encodeBody(subject, serialNumber, notBefore, notAfter, publicKey);
        }

        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            byte[] body = body();
            byte[] encoded = new byte[body.length + 4 + signature.length];
            System.arraycopy(body, 0, encoded, 0, body.length);
            encoded[body.length] = (byte) (signature.length >>> 24);
            encoded[body.length + 1] = (byte) (signature.length >>> 16);
            encoded[body.length + 2] = (byte) (signature.length >>> 8);
            encoded[body.length + 3] = (byte) signature.length;
            System.arraycopy(signature, 0, encoded, body.length + 4, signature.length);
            return encoded;
        }

        @Override
        public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
                InvalidKeyException, SignatureException {
            verifyWith(Signature.getInstance(SIGNATURE_ALGORITHM), key);
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws CertificateException,
                NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
                SignatureException {
            verifyWith(Signature.getInstance(SIGNATURE_ALGORITHM, sigProvider), key);
        }

        private void verifyWith(Signature verifier, PublicKey key)
                throws InvalidKeyException, SignatureException {
            verifier.initVerify(key);
            verifier.update(body());
            if (!verifier.verify(signature)) {
                throw new SignatureException("Certificate signature does not match the key");
            }
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public String toString() {
            return "SelfSignedCertificate{subject=" + subject + ", serial=" + serialNumber
                    + ", notBefore=" + notBefore + ", notAfter=" + notAfter
                    + ", key=" + publicKey.getAlgorithm() + "}";
        }
    }
}
