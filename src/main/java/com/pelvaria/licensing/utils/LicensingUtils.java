/*
 * Singleton helper for license handling. It parses a whitespace-separated license string into a
 * LicensingInformationModel, checks it against this app's product number, version and host id, and
 * verifies its RSA signature with an embedded public key. It also generates RSA key pairs, stores
 * them as serialized modulus/exponent files and reads the private one back. It encrypts and
 * decrypts strings with AES keys derived from a passphrase and posts export events on the shared
 * bus. verifySignature with a model relies on the sig and license fields that analyse sets.
 */
package com.pelvaria.licensing.utils;

import android.util.Base64;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.GetExportsEvent;
import com.pelvaria.licensing.api.bus.events.LogExportsEvent;
import com.pelvaria.licensing.api.bus.events.SetExportsEvent;
import com.pelvaria.licensing.model.LicensingInformationModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LicensingUtils {
    /**
     * Eagerly created single instance; the private constructor leaves getInstance as the way to
     * obtain it.
     */
    private static final LicensingUtils instance = new LicensingUtils();
    public static final int oldLicenseInfoLength = 14;
    public boolean mKudoMessageLocked = false;

    private LicensingUtils() {
        // Private constructor to avoid instantiation
    }

    public static LicensingUtils getInstance() {
        return instance;
    }

    /**
     * Rebuilds the verification key on every call from the embedded modulus and exponent 65537;
     * returns null if RSA is unavailable or the spec is rejected.
     */
    public PublicKey getPublicKey() {

        BigInteger modulus = new BigInteger("128873726443871878015552096346421363844395339607270214319502048050471636234772610014486230903539244457099890750565341777963113734667301224975093844581126242456151778472825022467713667178046922870310171049902282449159129582142526850984365037196717141285683073171738398827022258926467098929422089293204380794901");
        BigInteger publicExponent = new BigInteger("65537");
        KeyFactory keyFactory = null;
        PublicKey key = null;
        RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, publicExponent);
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            key = keyFactory.generatePublic(spec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Reads the key file named by hostUtils: two serialized BigIntegers, modulus then exponent, in
     * the order saveToFile writes them. Returns null if the file cannot be opened or its contents
     * are not a usable RSA key; other read errors are thrown after the stream is closed.
     */
    public PrivateKey getPrivateKey() throws IOException {
        String privateKeyPath = CFxApplication.GetApplication().hostUtils().getPrivateKeyPath();
        String vPrivPath = privateKeyPath;
        ObjectInputStream oin = null;
        try {
            FileInputStream file = new FileInputStream(vPrivPath);
            oin = new ObjectInputStream(new BufferedInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Opening failed, so there is nothing to read or close.
        if (oin == null) return null;

        try {
            BigInteger modulus = (BigInteger) oin.readObject();
            // The second object becomes the exponent of the private key spec; in a private.key
            // written by generateKeys, it is the private exponent.
            BigInteger publicExponent = (BigInteger) oin.readObject();
            RSAPrivateKeySpec spec = new RSAPrivateKeySpec(modulus, publicExponent);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey key = keyFactory.generatePrivate(spec);
            return key;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } finally {
            try {
                oin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Creates a 1024-bit RSA pair and writes public.key and private.key into the given directory.
     * Throws if the path is not a directory. Returns false without writing if either file already
     * exists, and returns false on generation or write errors. A failure after public.key is saved
     * leaves that file behind, so later calls return false.
     */
    public boolean generateKeys(File path_to_save_keys) throws IOException {
        if (path_to_save_keys.isDirectory() == false) {
            throw new IOException("Is no directory.");
        }

        File publicKeyFile = new File(path_to_save_keys, "public.key");
        File privateKeyFile = new File(path_to_save_keys, "private.key");
        if (publicKeyFile.exists() || privateKeyFile.exists()) {
            return false;
        }
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(1024);

            KeyPair kp = kpg.genKeyPair();
            KeyFactory fact = KeyFactory.getInstance("RSA");
            // The key specs expose the modulus and exponents as BigIntegers, so each can be
            // serialized on its own.
            RSAPublicKeySpec pub = fact.getKeySpec(kp.getPublic(), RSAPublicKeySpec.class);
            RSAPrivateKeySpec priv = fact.getKeySpec(kp.getPrivate(), RSAPrivateKeySpec.class);

            saveToFile(path_to_save_keys, "public.key", pub.getModulus(), pub.getPublicExponent());
            saveToFile(path_to_save_keys, "private.key", priv.getModulus(), priv.getPrivateExponent());
            return true;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Writes the modulus and then the exponent as serialized objects. Returns false and writes
     * nothing if the file already exists or cannot be created. Any write error is rethrown as an
     * IOException, and the stream is closed either way.
     */
    private boolean saveToFile(File rootPath, String fileName, BigInteger mod, BigInteger exp) throws IOException {
        File publicKeyFile = new File(rootPath, fileName);
        boolean create = false;
        if (!publicKeyFile.exists()) {
            create = publicKeyFile.createNewFile();
        }

        if (create == false) {
            return create;
        }
        FileOutputStream file_out = new FileOutputStream(publicKeyFile);
        ObjectOutputStream object_out = new ObjectOutputStream(new BufferedOutputStream(file_out));
        try {
            String modStr = mod.toString();
            String expStr = exp.toString();
            BigInteger modR = new BigInteger(modStr);
            BigInteger expR = new BigInteger(expStr);
            mod.compareTo(modR);
            exp.compareTo(expR);

            object_out.writeObject(mod);
            object_out.writeObject(exp);
            object_out.flush();
        } catch (Exception e) {
            throw new IOException("Unexpected error", e);
        } finally {
            object_out.close();
        }
        return true;

    }

    /**
     * A null model gives false. Base64 flag 2 is NO_WRAP. Malformed Base64 in sig throws
     * IllegalArgumentException to the caller, because decoding is not inside a try.
     */
    public boolean verifySignature(LicensingInformationModel licensingInformationModel) {
        if (licensingInformationModel == null) {
            return false;
        }

        byte[] sig = Base64.decode(licensingInformationModel.sig, 2);
        // The signed content is the license text with the signature token removed.
        String content = licensingInformationModel.generateLicenseWithoutSignature();
        return verifySignature(content, sig);
    }

    /**
     * Runs a SHA1withRSA check against the embedded public key, hashing the data in the platform
     * default charset. Any algorithm, key or signature error returns false, the same as a
     * mismatch.
     */
    public boolean verifySignature(String data, byte[] sig) {
        try {
            Signature privateSignature = null;
            privateSignature = java.security.Signature.getInstance("SHA1withRSA");
            privateSignature.initVerify(getPublicKey());
            privateSignature.update(data.getBytes());
            boolean t = privateSignature.verify(sig);
            return t;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Splits on runs of whitespace and maps tokens by position; tokens 0 and 1 are not read.
     * Product 5 expects 14 tokens with three platform tokens (8 to 10); other products expect 12
     * tokens with one platform token. So options, disable and sig sit at 11, 12 and 13, or at 9,
     * 10 and 11. Returns null if there are too few tokens, any index or substring fails, or the
     * product number, version or host id differ from this app.
     */
    public LicensingInformationModel analyse(String aLicenseString) {
        String[] tokens = aLicenseString.split("\\s+");
        int expectedSize;
        if (CFxApplication.GetApplication().getProduct() == 5)
            expectedSize = 15 - 1;
        else
            expectedSize = 13 - 1;

        if (tokens.length >= expectedSize) {
            LicensingInformationModel licensingInformationModel = null;
            try {
                licensingInformationModel = new LicensingInformationModel();
                licensingInformationModel.productNr = tokens[2];
                licensingInformationModel.versionNr = tokens[3];
                licensingInformationModel.expireDate = tokens[4];
                // Fixed-length prefixes are cut off: 4 characters here, 7 for the host id, and 8
                // for options and disable.
                licensingInformationModel.expireSubsciptDate = tokens[5].substring(4);
                licensingInformationModel.maxInstalls = tokens[6];
                licensingInformationModel.hostId = tokens[7].substring(7);
                if (CFxApplication.GetApplication().getProduct() == 5)
                    licensingInformationModel.platforms = tokens[8] + " " + tokens[9] + " " + tokens[10];
                else
                    licensingInformationModel.platforms = tokens[8];
                licensingInformationModel.options = tokens[expectedSize - 3].substring(8);
                licensingInformationModel.disable = tokens[expectedSize - 2].substring(8);
                // Drops a 5-character prefix and the final character; with the separator, these
                // make the 7 characters that generateLicenseWithoutSignature strips.
                licensingInformationModel.sig = tokens[expectedSize - 1].substring(5, tokens[expectedSize - 1].length() - 1);
                licensingInformationModel.license = aLicenseString;

                // The expected product number is "gde_" plus the octal form of the LicenseGde
                // integer; for example, 8 gives "gde_10", while the request models send it in
                // decimal.
                String productNr = "gde_" + Integer.toOctalString(CFxApplication.GetApplication().getResources().getInteger(R.integer.LicenseGde));
                if (licensingInformationModel.productNr.compareTo(productNr) != 0)
                    return null;

                // Only version "11.0" is accepted, the same value the request models send as
                // productVersion.
                if (licensingInformationModel.versionNr.compareTo("11.0") != 0) return null;

                String hostId = CFxApplication.GetApplication().hostUtils().getHostId();
                if (licensingInformationModel.hostId.compareTo(hostId) != 0) return null;

            } catch (Exception e) {
                Log.e("LicensingUtils", "LicensingInformationModel analyse(String license)", e);
                return null;
            }
            return licensingInformationModel;
        }

        return null;
    }

    /**
     * Encrypts the default-charset bytes of secret with the cipher's default AES transformation
     * and returns Base64 without line breaks. Any failure, including a null argument, returns
     * null. decrypt reverses it when given the same secretKey.
     */
    public static String encrypt(final String secret, final String secretKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES");

            cipher.init(Cipher.ENCRYPT_MODE, getKey(secretKey));
            byte[] encryptedData = cipher.doFinal(secret.getBytes());

            return Base64.encodeToString(encryptedData, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null input is returned as null; a decryption that fails, for example with a different
     * secretKey, also returns null.
     */
    public static String decrypt(String encrypted_string, final String secretKey) {
        if (encrypted_string == null) {
            return encrypted_string;
        }

        // Decoding runs before the try, so malformed Base64 throws instead of returning null.
        byte[] encrypted = Base64.decode(encrypted_string, 2);

        try {
            Cipher cipher = Cipher.getInstance("AES");

            cipher.init(Cipher.DECRYPT_MODE, getKey(secretKey));
            byte[] decryptedData = cipher.doFinal(encrypted);

            return new String(decryptedData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * SHA-256 of the UTF-8 passphrase gives 32 bytes; keeping the first 16 makes an AES-128 key,
     * so the same passphrase always yields the same key.
     */
    public static SecretKeySpec getKey(final String secretKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest sha = null;

        byte[] key = secretKey.getBytes("UTF-8");
        sha = MessageDigest.getInstance("SHA-256");
        key = sha.digest(key);
        key = Arrays.copyOf(key, 16);

        SecretKeySpec encryptionKey = new SecretKeySpec(key, "AES");
        return encryptionKey;
    }

    /*
     * Check exports
     * */
    public void checkExports() {
        // Only posts the event; the bus subscribers do the work.
        BusProvider.getInstance().post(new GetExportsEvent());
    }

    /*
     * Set allowed export types
     * */
    public void updateExports() {
        BusProvider.getInstance().post(new SetExportsEvent());
    }

    public void logExports() {
        // Posts the event only when the "logged_exports" entry in the app's ".LICENSE" preferences
        // is non-empty; a missing entry counts as empty.
        SharedPreferences preferences = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
        String exportations = preferences.getString("logged_exports", "");
        if (!exportations.isEmpty())
            BusProvider.getInstance().post(new LogExportsEvent());
    }

    public static boolean isCustomerPortalUser() {
        Context appContext = CFxApplication.GetApplication();
        // True only when the FeatureSSO string resource is non-empty and the native
        // "FeatureSSO/domain" resource is empty.
        return !appContext.getString(R.string.FeatureSSO).isEmpty() && CFxJNIEntryPoint.GetResource("FeatureSSO/domain").isEmpty();
    }
}
