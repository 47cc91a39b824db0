/*
 * Stand-in for the TelvefenJNI native library (renderer and licence), not the real one.
 * TelvefenJNI.c hands each native call of PxPathMapper, PxStringUtil and PxCrypto to the static
 * method of the same name here (instance natives get `this` first). The site key stays in force:
 * constructKey accepts no key and CheckEnabled enables no feature.
 */
package telvefenjni;

import com.telvefen.core.PxPathMapper;
import com.telvefen.core.PxStringUtil;
import com.telvefen.core.PxUtility;
import com.telvefen.exception.PxCryptoException;
import com.telvefen.exception.PxSiteKeyException;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TelvefenJNI {
  // The objects behind the int handles (m_pBody, m_pStrUtil, PxCrypto's key handles)
  static final Map<Integer, Object> sm_handles = new ConcurrentHashMap<Integer, Object>();
  private static final AtomicInteger sm_iLastHandle = new AtomicInteger();
  private static final SecureRandom sm_random = new SecureRandom();
  private static final Pattern sm_patMeta = Pattern.compile("\\*\\*\\*(\\w+)\\*\\*\\*");

  static int newHandle(Object obj) {
    int iHandle = sm_iLastHandle.incrementAndGet();
    sm_handles.put(iHandle, obj);
    return iHandle;
  }

  private static Field field(Class<?> cls, String strField) throws Exception {
    Field f = cls.getDeclaredField(strField);
    f.setAccessible(true);
    return f;
  }

  static void setHandle(Object self, Class<?> cls, String strField, Object obj) throws Exception {
    field(cls, strField).setInt(self, newHandle(obj));
  }

  static Object getHandle(Object self, Class<?> cls, String strField) throws Exception {
    return sm_handles.get(field(cls, strField).getInt(self));
  }

  /** Frees the handle and sets the field to 0, so a second call does nothing. */
  static void dropHandle(Object self, Class<?> cls, String strField) throws Exception {
    sm_handles.remove(field(cls, strField).getInt(self));
    field(cls, strField).setInt(self, 0);
  }

  // PxPathMapper: a table of category folders, the default path under ""

  @SuppressWarnings("unchecked")
  private static Map<String, String> mapper(PxPathMapper self) throws Exception {
    return (Map<String, String>) getHandle(self, PxPathMapper.class, "m_pBody");
  }

  public static void construct(PxPathMapper self) throws Exception {
    setHandle(self, PxPathMapper.class, "m_pBody", new ConcurrentHashMap<String, String>());
  }

  public static void setDefaultPath(PxPathMapper self, String strPath) throws Exception {
    mapper(self).put("", strPath);
  }

  public static void defineMapping(PxPathMapper self, String strCategory, String strPath) throws Exception {
    mapper(self).put(strCategory, strPath);
  }

  public static String mapPath(PxPathMapper self, String strCategory, String strPath) throws Exception {
    return map(mapper(self), strCategory, strPath);
  }

  /**
   * The category's folder (else the default path), then the rest of a "cat/sub" category, then the
   * path. A relative category folder is under the default path.
   */
  static String map(Map<String, String> mapPaths, String strCategory, String strPath) {
    int iSlash = strCategory.indexOf('/');
    String strBase = mapPaths.get(iSlash < 0 ? strCategory : strCategory.substring(0, iSlash));
    if (null == strBase)
      strBase = mapPaths.get("");
    else if (!new java.io.File(strBase).isAbsolute())
      strBase = mapPaths.get("") + strBase;
    return strBase + (iSlash < 0 ? "" : strCategory.substring(iSlash + 1) + "/") + strPath;
  }

  // PxStringUtil: metas replace ***Name***; an unset or null meta leaves its placeholder

  @SuppressWarnings("unchecked")
  private static Map<String, String> metas(PxStringUtil self) throws Exception {
    return (Map<String, String>) getHandle(self, PxStringUtil.class, "m_pStrUtil");
  }

  public static void nativeConstruct(PxStringUtil self) throws Exception {
    setHandle(self, PxStringUtil.class, "m_pStrUtil", new ConcurrentHashMap<String, String>());
  }

  public static void nativeFinalize(PxStringUtil self) throws Exception {
    dropHandle(self, PxStringUtil.class, "m_pStrUtil");
  }

  public static int SetMeta(PxStringUtil self, String strName, String strValue) throws Exception {
    if (null == strValue)
      metas(self).remove(strName);
    else
      metas(self).put(strName, strValue);
    return 0;
  }

  public static String ExpandString(PxStringUtil self, String strText) throws Exception {
    if (null == strText)
      return null;
    Map<String, String> mapMetas = metas(self);
    Matcher m = sm_patMeta.matcher(strText);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String strValue = mapMetas.get(m.group(1));
      m.appendReplacement(sb, Matcher.quoteReplacement(null != strValue ? strValue : m.group()));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /** Null when the file cannot be read; the browser type changes nothing. */
  public static String ExpandFile(PxStringUtil self, String strFile, String strBrowserType) throws Exception {
    return ExpandString(self, PxUtility.readWholeFile(strFile));
  }

  // PxCrypto: no site key is accepted; raw keys are AES keys, used with AES/GCM

  public static int constructKey(String strKey) throws PxCryptoException {
    throw new PxCryptoException("Site key refused: the TelvefenJNI stand-in accepts no site key");
  }

  public static void CheckEnabled(int iAppType, int iFeatures, int iKey) throws PxSiteKeyException {
    throw new PxSiteKeyException("Feature not licensed: the TelvefenJNI stand-in enables no feature");
  }

  public static int constructRaw(byte[] abyKey) {
    return newHandle(new SecretKeySpec(abyKey, "AES"));
  }

  public static void destroy(int iKey) {
    sm_handles.remove(iKey);
  }

  private static Cipher cipher(int iMode, int iKey, byte[] abyIV) throws Exception {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(iMode, (Key) sm_handles.get(iKey), new GCMParameterSpec(128, abyIV));
    return c;
  }

  /** The result is a 12-byte IV followed by the ciphertext and its tag. */
  public static byte[] EncryptBytesPrim(byte[] abySrc, int iKey) throws Exception {
    byte[] abyIV = GenRandomBlock(12);
    byte[] abyCT = cipher(Cipher.ENCRYPT_MODE, iKey, abyIV).doFinal(abySrc);
    byte[] abyResult = Arrays.copyOf(abyIV, 12 + abyCT.length);
    System.arraycopy(abyCT, 0, abyResult, 12, abyCT.length);
    return abyResult;
  }

  /** A wrong key, a damaged or a missing ciphertext throws PxCryptoException. */
  public static byte[] DecryptBytesPrim(byte[] abyCT, int iKey) throws PxCryptoException {
    try {
      return cipher(Cipher.DECRYPT_MODE, iKey, Arrays.copyOf(abyCT, 12)).doFinal(abyCT, 12, abyCT.length - 12);
    } catch (Exception e) {
      throw new PxCryptoException("Unable to decrypt: " + e);
    }
  }

  public static String EncryptUrlPrim(String strSrc, int iKey) throws Exception {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(
      EncryptBytesPrim(strSrc.getBytes(StandardCharsets.UTF_8), iKey));
  }

  public static String DecryptUrlPrim(String strCT, int iKey) throws PxCryptoException {
    byte[] abyCT = null;
    try {
      abyCT = Base64.getUrlDecoder().decode(strCT);
    } catch (IllegalArgumentException e) { } // invalid text: DecryptBytesPrim throws
    return new String(DecryptBytesPrim(abyCT, iKey), StandardCharsets.UTF_8);
  }

  public static String ArmorBytes(byte[] abyData) {
    return null == abyData ? null : Base64.getEncoder().encodeToString(abyData);
  }

  /** Null for null or invalid Base64. */
  public static byte[] UnarmorBytes(String strText) {
    try {
      return null == strText ? null : Base64.getDecoder().decode(strText);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public static byte[] GenRandomBlock(int iSize) {
    byte[] abyBlock = new byte[iSize];
    sm_random.nextBytes(abyBlock);
    return abyBlock;
  }

  /** The SHA-1 digest as 40 lower-case hex digits. */
  public static String HashBytes(byte[] abyData) throws Exception {
    return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(abyData)));
  }
}
