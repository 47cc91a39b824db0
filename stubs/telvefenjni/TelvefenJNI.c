/*
 * Stand-in for the TelvefenJNI native library (renderer and licence), not the real one.
 * Each JNI function below hands its arguments (after `this` for instance natives) to the static
 * method of the same name in telvefenjni.TelvefenJNI (PxPathMapper, PxStringUtil, PxCrypto) or
 * telvefenjni.ImageSupport (PxImageSupport, PxJournal), where the behaviour is written, and
 * returns its result. A Java exception thrown there stays pending and so reaches the caller.
 * Only the natives that Java code calls are here.
 */
#include <jni.h>

#define TJ "telvefenjni/TelvefenJNI"
#define IM "telvefenjni/ImageSupport"

/* JNI descriptors */
#define S  "Ljava/lang/String;"
#define B  "[B"
#define IS "Lcom/telvefen/core/PxImageSupport;"
#define PM "(Lcom/telvefen/core/PxPathMapper;"
#define SU "(Lcom/telvefen/core/PxStringUtil;"
#define SI "Lcom/telvefen/core/PxImageSupport$SessionInfo;"
#define DB "Lcom/telvefen/core/PxImageSupport$IPrintPageDatabase;"
#define II "Lcom/telvefen/core/PxImageSupport$ImageInfo;"
#define IX "Lcom/telvefen/core/PxImageSupport$ImageInfoEx;"

static jmethodID find(JNIEnv *e, jclass *pc, const char *cls, const char *name, const char *sig)
{
  *pc = (*e)->FindClass(e, cls);
  return *pc ? (*e)->GetStaticMethodID(e, *pc, name, sig) : NULL;
}

/* A native N of class C returning R (Call<K>Method) with parameters P, handed to J.N with descriptor D */
#define FN(R, K, C, N, J, D, P, ...) JNIEXPORT R JNICALL Java_com_telvefen_core_##C##_##N P \
  { jclass c_; jmethodID m_ = find(e, &c_, J, #N, D); return m_ ? (*e)->CallStatic##K##Method(e, c_, m_, __VA_ARGS__) : 0; }
#define FV(C, N, J, D, P, ...) JNIEXPORT void JNICALL Java_com_telvefen_core_##C##_##N P \
  { jclass c_; jmethodID m_ = find(e, &c_, J, #N, D); if (m_) (*e)->CallStaticVoidMethod(e, c_, m_, __VA_ARGS__); }
/* Instance natives of PxImageSupport: D is the descriptor after `this` */
#define IF(R, K, N, D, P, ...) FN(R, K, PxImageSupport, N, IM, "(" IS D, P, __VA_ARGS__)

typedef JNIEnv E;
typedef jobject O;
typedef jstring T;
typedef jbyteArray A;
typedef jint I;

/* PxPathMapper */
FV(PxPathMapper, construct, TJ, PM ")V", (E *e, O o), o)
FV(PxPathMapper, setDefaultPath, TJ, PM S ")V", (E *e, O o, T a), o, a)
FV(PxPathMapper, defineMapping, TJ, PM S S ")V", (E *e, O o, T a, T b), o, a, b)
FN(jstring, Object, PxPathMapper, mapPath, TJ, PM S S ")" S, (E *e, O o, T a, T b), o, a, b)

/* PxStringUtil */
FV(PxStringUtil, nativeConstruct, TJ, SU ")V", (E *e, O o), o)
FV(PxStringUtil, nativeFinalize, TJ, SU ")V", (E *e, O o), o)
FN(jint, Int, PxStringUtil, SetMeta, TJ, SU S S ")I", (E *e, O o, T a, T b), o, a, b)
FN(jstring, Object, PxStringUtil, ExpandString, TJ, SU S ")" S, (E *e, O o, T a), o, a)
FN(jstring, Object, PxStringUtil, ExpandFile, TJ, SU S S ")" S, (E *e, O o, T a, T b), o, a, b)

/* PxJournal (static) */
FN(jbyteArray, Object, PxJournal, ParseJournalXML, IM, "(" S IS ")" B, (E *e, jclass k, T a, O b), a, b)
FN(jstring, Object, PxJournal, MakeJournalXML, IM, "(" B IS "Z)" S, (E *e, jclass k, A a, O b, jboolean f), a, b, f)

/* PxCrypto (static) */
FN(jint, Int, PxCrypto, constructRaw, TJ, "(" B ")I", (E *e, jclass k, A a), a)
FN(jint, Int, PxCrypto, constructKey, TJ, "(" S ")I", (E *e, jclass k, T a), a)
FV(PxCrypto, destroy, TJ, "(I)V", (E *e, jclass k, I a), a)
FN(jbyteArray, Object, PxCrypto, EncryptBytesPrim, TJ, "(" B "I)" B, (E *e, jclass k, A a, I b), a, b)
FN(jbyteArray, Object, PxCrypto, DecryptBytesPrim, TJ, "(" B "I)" B, (E *e, jclass k, A a, I b), a, b)
FN(jstring, Object, PxCrypto, EncryptUrlPrim, TJ, "(" S "I)" S, (E *e, jclass k, T a, I b), a, b)
FN(jstring, Object, PxCrypto, DecryptUrlPrim, TJ, "(" S "I)" S, (E *e, jclass k, T a, I b), a, b)
FN(jstring, Object, PxCrypto, ArmorBytes, TJ, "(" B ")" S, (E *e, jclass k, A a), a)
FN(jbyteArray, Object, PxCrypto, UnarmorBytes, TJ, "(" S ")" B, (E *e, jclass k, T a), a)
FN(jbyteArray, Object, PxCrypto, GenRandomBlock, TJ, "(I)" B, (E *e, jclass k, I a), a)
FN(jstring, Object, PxCrypto, HashBytes, TJ, "(" B ")" S, (E *e, jclass k, A a), a)
FV(PxCrypto, CheckEnabled, TJ, "(III)V", (E *e, jclass k, I a, I b, I c), a, b, c)

/* PxImageSupport */
FV(PxImageSupport, construct, IM, "(" IS "I" S S "Lcom/telvefen/api/JPxImageFileLoader;IIII" S ")V",
  (E *e, O o, I a, T b, T c, O d, I f, I g, I h, I i, T j), o, a, b, c, d, f, g, h, i, j)
FV(PxImageSupport, destroy, IM, "(" IS ")V", (E *e, O o), o)
FV(PxImageSupport, AddFileFormat, IM, "(" IS S ")V", (E *e, O o, T a), o, a)
IF(jbyteArray, Object, getImageFromPath, S "II" S "I" S II ")" B,
  (E *e, O o, T a, I b, I c, T d, I f, T g, O h), o, a, b, c, d, f, g, h)
IF(jbyteArray, Object, getAlphaFromPath, S "II" S "I" II ")" B,
  (E *e, O o, T a, I b, I c, T d, I f, O g), o, a, b, c, d, f, g)
IF(jbyteArray, Object, getEditedImage, SI "II" S "I" S S DB II ")" B,
  (E *e, O o, O a, I b, I c, T d, I f, T g, T h, O i, O j), o, a, b, c, d, f, g, h, i, j)
IF(jbyteArray, Object, getImageTexture, SI S "II" S DB II ")" B,
  (E *e, O o, O a, T b, I c, I d, T f, O g, O h), o, a, b, c, d, f, g, h)
IF(jlong, Long, getModifiedTime, S ")J", (E *e, O o, T a), o, a)
IF(jbyteArray, Object, getPrintPage, S S "IIIIII" S S S S S S "I" S "II" S DB ")" B,
  (E *e, O o, T a, T b, I c, I d, I f, I g, I h, I i, T j, T k, T l, T m, T n, T p, I q, T r, I s, I t, T u, O v),
  o, a, b, c, d, f, g, h, i, j, k, l, m, n, p, q, r, s, t, u, v)
IF(jstring, Object, getPrintPageImageRes, S S DB ")" S, (E *e, O o, T a, T b, O c), o, a, b, c)
IF(jbyteArray, Object, AppendOperation, B S S "IIII)" B,
  (E *e, O o, A a, T b, T c, I d, I f, I g, I h), o, a, b, c, d, f, g, h)
IF(jstring, Object, GetFrameList, S S ")" S, (E *e, O o, T a, T b), o, a, b)
IF(jstring, Object, GetFrameListEx, S S ")" S, (E *e, O o, T a, T b), o, a, b)
IF(jstring, Object, GetFrameBase, S S ")" S, (E *e, O o, T a, T b), o, a, b)
IF(jstring, Object, GetFrameInfo, S S "I)" S, (E *e, O o, T a, T b, I c), o, a, b, c)
IF(jstring, Object, GetEdgesInfoFromPath, S ")" S, (E *e, O o, T a), o, a)
IF(jobject, Object, GetSessionImageInfo, SI S DB ")" II, (E *e, O o, O a, T b, O c), o, a, b, c)
IF(jobject, Object, GetPreEditImageInfo, SI "II" S DB ")" II, (E *e, O o, O a, I b, I c, T d, O f), o, a, b, c, d, f)
IF(jobject, Object, GetRenderedImageInfo, SI S DB ")" II, (E *e, O o, O a, T b, O c), o, a, b, c)
IF(jstring, Object, GetUndoInfoList, SI S DB ")" S, (E *e, O o, O a, T b, O c), o, a, b, c)
IF(jobjectArray, Object, GetFontList, ")[" S, (E *e, O o), o)
IF(jbyteArray, Object, GetTextMask, S S "II)" B, (E *e, O o, T a, T b, I c, I d), o, a, b, c, d)
IF(jbyteArray, Object, GetTextImage, S S "IIIIIII" S "II)" B,
  (E *e, O o, T a, T b, I c, I d, I f, I g, I h, I i, I j, T k, I l, I m), o, a, b, c, d, f, g, h, i, j, k, l, m)
IF(jboolean, Boolean, IsValidURL, S S S ")Z", (E *e, O o, T a, T b, T c), o, a, b, c)
IF(jobject, Object, GetImageFileInfo, S ")" IX, (E *e, O o, T a), o, a)
IF(jobject, Object, ConvertImageFile, S S S "II)" IX, (E *e, O o, T a, T b, T c, I d, I f), o, a, b, c, d, f)
IF(jbyteArray, Object, getCacheImage, S "II" S "ZZ" S DB ")" B,
  (E *e, O o, T a, I b, I c, T d, jboolean f, jboolean g, T h, O i), o, a, b, c, d, f, g, h, i)
IF(jint, Int, getCacheImageInfo, S S DB II ")I", (E *e, O o, T a, T b, O c, O d), o, a, b, c, d)
IF(jint, Int, uncacheImage, S ")I", (E *e, O o, T a), o, a)
IF(jint, Int, putCacheImage, S "Z" B ")I", (E *e, O o, T a, jboolean b, A c), o, a, b, c)
IF(jint, Int, forceTrimCache, "I)I", (E *e, O o, I a), o, a)
IF(jstring, Object, getServerVersion, ")" S, (E *e, O o), o)
IF(jintArray, Object, getCacheInfo, ")[I", (E *e, O o), o)
IF(jbyteArray, Object, compress, B ")" B, (E *e, O o, A a), o, a)
IF(jbyteArray, Object, decompress, B ")" B, (E *e, O o, A a), o, a)
IF(jobjectArray, Object, parseHead, B ")[" S, (E *e, O o, A a), o, a)
IF(jbyteArray, Object, parseBody, B ")" B, (E *e, O o, A a), o, a)
