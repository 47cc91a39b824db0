/*
 * Wraps an int handle to a native crypto object, which a constructor obtains from a native call
 * and finalize releases through destroy. Each public instance method passes that handle to a
 * private static native method. The handle carries string, byte and object encryption, hashing,
 * certificate lists, a partner code and feature checks. Serialized objects and byte arrays are
 * encrypted and then armored into strings, and decryption takes the reverse path.
 */
package com.telvefen.core;

import com.telvefen.exception.PxCryptoException;
import com.telvefen.exception.PxJNIException;
import com.telvefen.exception.PxNullPointerException;
import com.telvefen.exception.PxSiteKeyException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class PxCrypto {
    /**
     * The body is empty, so calling Init has no effect in this class.
     */
    public static void Init(String folder)
    {
    }

    private static native int constructRaw(byte[] key);
    private static native int constructKey(String key);
    public static native void destroy(int body);

    /**
     * Frees the native object when the garbage collector finalizes this wrapper; destroy runs
     * before super.finalize, and m_pBody is not used afterwards.
     */
    public void finalize() throws Throwable {
        destroy(m_pBody);
        super.finalize();
    }

    /**
     * Handle returned by constructRaw or constructKey and passed as the key argument to every
     * native instance call; only the constructors set it.
     */
    protected int m_pBody;

    private PxCrypto (byte[] key) {
        m_pBody = constructRaw(key);
    }

    public PxCrypto(String keyString)
        throws PxNullPointerException, PxJNIException, PxCryptoException
    {
        m_pBody = constructKey(keyString);
    }

    /**
     * Uses Java serialization first, so obj must be Serializable or writeObject throws; the bytes
     * then follow Encrypt(byte[]) and come back as an armored string.
     */
    public String Encrypt(Object obj) throws Exception {
        ByteArrayOutputStream cByteStream = new ByteArrayOutputStream();
        ObjectOutputStream cObjStream = new ObjectOutputStream(cByteStream);
        cObjStream.writeObject(obj);

        return Encrypt(cByteStream.toByteArray());
    }

    /**
     * getBytes and new String in Decrypt both use the platform default charset, so text
     * round-trips only when both sides share that charset.
     */
    public String Encrypt(String val)
    {
        return Encrypt(val.getBytes());
    }

    /**
     * Reverses Encrypt(Object) by unarmoring, decrypting and deserializing; the stored object's
     * class must be loadable here or readObject throws.
     */
    public Object DecryptObject(String ct) throws Exception {
        byte[] pt = DecryptBytes(ct);
        ByteArrayInputStream cByteStream = new ByteArrayInputStream(pt);
        ObjectInputStream cObjStream = new ObjectInputStream(cByteStream);
        return cObjStream.readObject();
    }

    public String Decrypt(String ct)
        throws PxNullPointerException, PxJNIException, PxCryptoException
    {
        byte[] pt = DecryptBytes(ct);
        return new String(pt);
    }


    public String Encrypt(byte[] data)
    {
        // Armoring runs after encryption, and DecryptBytes unarmors before it decrypts; the two
        // orders must stay mirrored.
        return ArmorBytes(EncryptBytes(data));
    }

    public byte[] DecryptBytes(String ct)
        throws PxJNIException, PxCryptoException, PxNullPointerException
    {
        byte[] ctbytes = UnarmorBytes(ct);
        return DecryptBytesPrim(ctbytes, m_pBody);
    }

    public byte[] EncryptBytes(byte[] src)
    {
        // Returns raw ciphertext bytes with no armoring, so its output cannot go straight to
        // DecryptBytes, which expects an armored string.
        return EncryptBytesPrim(src, m_pBody);
    }
    public String EncryptUrl(String src)
        throws PxNullPointerException, PxJNIException, PxCryptoException
    {
        // The URL variants hand the string directly to native code; no armoring is done on the
        // Java side.
        return EncryptUrlPrim(src, m_pBody);
    }
    public String DecryptUrl(String src)
        throws PxNullPointerException, PxJNIException, PxCryptoException
    {
        return DecryptUrlPrim(src, m_pBody);
    }

    private static native byte[] EncryptBytesPrim(byte[] src, int key)
        throws PxNullPointerException;

    private static native byte[] DecryptBytesPrim(byte[] ct, int key)
        throws  PxNullPointerException, PxJNIException, PxCryptoException;

    private static native String EncryptUrlPrim(String src, int key)
        throws PxNullPointerException, PxJNIException, PxCryptoException;

    private static native String DecryptUrlPrim(String ct, int key)
        throws PxNullPointerException, PxJNIException, PxCryptoException;

    public static native String ArmorBytes(byte[] bytes)
        throws PxNullPointerException;

    public static native byte[] UnarmorBytes(String str)
        throws  PxNullPointerException, PxJNIException;

    public static native byte[] GenRandomBlock(int size)
        throws PxJNIException;

    public static String HashString(String src)
    {
        return HashBytes(src.getBytes());
    }

    public static native String HashBytes(byte[] src)
        throws  PxNullPointerException;

    public static String GenHashKey(String src, int size)
    {
        // Keeps at most size characters of the hash: if HashString returns 20 characters and size
        // is 12, the first 12 are returned; with size 30, all 20 are.
        String hash = HashString(src);
        if (hash.length() > size)
             hash = hash.substring(0, size);
        return hash;
    }

    public static final int KEY_SIZE = 16;

    public static final int CTCoreFeatures   = 1;
    public static final int CTServletFeatures= 2;

    /**
     * These values are distinct powers of two, so they can be combined with | into one features
     * mask for CheckEnabled; CTCFEdit | CTCFText gives 17.
     */
    public static final int CTCFEdit           = 1;
    public static final int CTCFKeepsake       = 2;
    public static final int CTCFImageAccess    = 4;
    public static final int CTCFFrames             = 8;
    public static final int CTCFText               = 16;
    public static final int CTSFUpload          = 1;

    /**
     * Holds one certificate; expires is given in milliseconds since the epoch and stored as a
     * Date, which AddCertificate converts back with getTime.
     */
    public static class Certificate {
        public Certificate(long expires, int certType, int certMask) {
            m_expires = new Date(expires);
            m_certType = certType;
            m_certMask = certMask;
        }

        public Date m_expires;
        public int m_certType;
        public int m_certMask;
    }

    private static native int[] GetCertTypes(int key);
    private static native long[] GetExpireTimes(int key);
    private static native int[] GetCertMasks(int key);


    public Certificate[] GetCertificates()
    {
        // The three arrays are read in parallel by index, and the result length comes from
        // expires, so the other two must be at least as long. Empty arrays give an empty result.
        long[] expires = GetExpireTimes(m_pBody);
        int[] certTypes = GetCertTypes(m_pBody);
        int[] certMasks = GetCertMasks(m_pBody);
        Certificate[] certs = new Certificate[expires.length];
        for (int i = 0; i < expires.length; i++)
            certs[i] = new Certificate(expires[i], certTypes[i], certMasks[i]);
        return certs;
    }




    private static native String GetPartnerCode(int key);

    public String GetPartnerCode()
    {
        return GetPartnerCode(m_pBody);
    }

    private static native void SetPartnerCode(String new_code, int key);

    public void SetPartnerCode(String new_code)
    {
        SetPartnerCode(new_code, m_pBody);
    }

    private static native void AddCertificate(long expires, int certType, int certMask, int key);
    public void AddCertificate(Certificate cert)
    {
        // Both cert and cert.m_expires must be non-null, or a NullPointerException is thrown
        // before native code runs.
        AddCertificate(cert.m_expires.getTime(), cert.m_certType, cert.m_certMask, m_pBody);
    }

    private static native void RemoveExpired(int key);

    public void RemoveExpired()
    {
        RemoveExpired(m_pBody);
    }

    private static native void RemoveAllCertificates(int key);

    public void RemoveAllCertificates()
    {
        RemoveAllCertificates(m_pBody);
    }

    private static native void CheckEnabled(int appType, int features, int key);

    public void CheckEnabled(int appType, int features)
        throws PxSiteKeyException
    {
        // Returns nothing, so a disabled feature can only show up as an exception from the native
        // call, declared here as PxSiteKeyException.
        CheckEnabled(appType, features, m_pBody);
    }

    private static native boolean IsLegacyKey(int key);

    public boolean IsLegacyKey()
    {
        return IsLegacyKey(m_pBody);
    }

    private static native String GetInitString(String emailSuffixes, int key);
    public String GetInitString(String emailSuffixes)
    {
        return GetInitString(emailSuffixes, m_pBody);
    }

    public native static String GetLegacyInitString(int key);
    public String GetLegacyInitString()
    {
        return GetLegacyInitString(m_pBody);
    }

    /**
     * Static and takes no handle, so it needs no PxCrypto instance.
     */
    public native static String GetEmptyKeyString(String code);


}
