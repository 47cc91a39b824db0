/*
 * Wraps a native image engine. The private constructor, reached through create, reads site
 * properties to choose an image loader and cache limits. It then hands these, with the path
 * mapper's native address, to the native construct. Nearly all other work goes straight to native
 * methods on this same object: scaling and editing images, print pages, frames, text and cache
 * control. Many of these take a SessionInfo and an IPrintPageDatabase to look up sessions, images
 * and print pages. finalize calls the native destroy, and parseBinaryRequest merges the two native
 * request parsers into one array.
 */
package com.telvefen.core;

import com.telvefen.api.JPxImageFileLoader;

import java.util.Properties;

public class PxImageSupport
{
/**
 * IPrintPageDatabase extends this interface, which extends IImageDatabase, so one db argument
 * gives the native calls all three kinds of lookup.
 */
static public interface ISessionDatabase extends IImageDatabase
{
	public SessionInfo	GetSessionInfo(String strSessionId);
	public boolean		SaveSessionInfo(SessionInfo si);
	};
static public interface IImageDatabase
{
	public String FindOrCreateImageByURL(String strImageRef);
	};
static public interface IPrintPageDatabase extends ISessionDatabase
{
	public String GetPrintPageInfo(String strPageId);
	};
/**
 * Holds fields only and has no behaviour of its own; the native session, edit, frame and texture
 * calls receive it.
 */
static public class SessionInfo
{
	public String	m_strSessionId;
	public byte[]	m_abyJournal;
	public String	m_strImageId;
	public String	m_strImageURL;
	};
/**
 * GetImageFileInfo and ConvertImageFile return this type. The no-argument constructor sets width
 * and height to -1, and leaves m_status at 0 and m_strFormat at null.
 */
static public class ImageInfoEx
{
	public int		m_status;
	public String	m_strFormat;
	public int		m_imageWidth;
	public int		m_imageHeight;

	public ImageInfoEx()
	{
	m_imageWidth	= -1;
	m_imageHeight	= -1;
	}
	public ImageInfoEx(int status, int imageWidth, int imageHeight, String strFormat)
	{
	m_status		= status;
	m_strFormat		= strFormat;
	m_imageWidth	= imageWidth;
	m_imageHeight	= imageHeight;
	}
	};
/**
 * Several native calls take this as their last argument, and the GetSessionImageInfo family
 * returns it; both sizes start at -1.
 */
static public class ImageInfo
{
	public int m_imageWidth;
	public int m_imageHeight;
	public ImageInfo()
	{
	m_imageWidth	= -1;
	m_imageHeight	= -1;
	};
	};
protected int				m_pBody;
protected PxPathMapper		m_PathMapper;
/**
 * These loader kinds are passed to construct. The constructor picks one in this order: loaderClass
 * (JAVA), then loaderObject (COM), then loaderLibrary (C), then centralCache (REMOTE), else
 * DEFAULT.
 */
static protected final int	LOADER_TYPE_DEFAULT	= 0;
static protected final int	LOADER_TYPE_JAVA	= 1;
static protected final int	LOADER_TYPE_COM		= 2;
static protected final int	LOADER_TYPE_C		= 3;
static protected final int	LOADER_TYPE_REMOTE	= 4;

/**
 * The method is static and synchronized, so creations, including their native construct calls, run
 * one at a time on the class lock.
 */
static public synchronized PxImageSupport create(String siteName, PxPathMapper mapper, Properties prop, String cacheFolder)
		throws Exception
{
return new PxImageSupport(siteName, mapper, prop, cacheFolder);
}
private PxImageSupport(String siteName, PxPathMapper mapper, Properties prop, String cacheFolder) throws Exception
{
m_PathMapper = mapper;

// centralCache counts only as "1" or "yes", in any case. Any loader property found below overrides
// it, so centralCache=yes together with a loaderClass still yields LOADER_TYPE_JAVA.
int nLoaderType = LOADER_TYPE_DEFAULT;
String strCentralCache = prop.getProperty("telvefen.site.centralCache");
if(null != strCentralCache
 &&(strCentralCache.equalsIgnoreCase("1") || strCentralCache.equalsIgnoreCase("yes")))
	 nLoaderType = LOADER_TYPE_REMOTE;

JPxImageFileLoader pLoader = null;
String strLoaderClass = prop.getProperty("telvefen.site.loaderClass");
String strLoaderInitArgs = prop.getProperty("telvefen.site.loaderInitArgs");
if(null != strLoaderClass)
	{
	nLoaderType = LOADER_TYPE_JAVA;
	// The class needs a public no-argument constructor and must implement JPxImageFileLoader;
	// otherwise reflection or the cast throws and construction fails. Initialize receives
	// loaderInitArgs, which is null if unset.
	pLoader = (JPxImageFileLoader)Class.forName(strLoaderClass).newInstance();
	pLoader.Initialize(strLoaderInitArgs);
	}
else
	{
	// strLoaderClass is reused to carry the object or library name to construct, and pLoader stays
	// null on these paths. If none of the three properties is set, strLoaderClass is null.
	strLoaderClass = prop.getProperty("telvefen.site.loaderObject");
	if(null != strLoaderClass)
		{
		nLoaderType = LOADER_TYPE_COM;
		}
	else
		{
		strLoaderClass = prop.getProperty("telvefen.site.loaderLibrary");
		if(null != strLoaderClass)
			{
			nLoaderType = LOADER_TYPE_C;
			}
		}
	}

// The sizes default to 1024, ten times cacheSize, and 320. cacheFiles is derived after cacheSize
// is read, so setting only cacheSize=500 gives 5000 files. A non-numeric value makes
// Integer.parseInt throw, which aborts construction.
int cacheSize = 1024;
String strValue = prop.getProperty("telvefen.site.cacheSize");
if(null != strValue)
	cacheSize = Integer.parseInt(strValue);
int cacheFiles = cacheSize * 10;
strValue = prop.getProperty("telvefen.site.cacheFiles");
if(null != strValue)
	cacheFiles = Integer.parseInt(strValue);
int cacheProxy = 320;
strValue = prop.getProperty("telvefen.site.proxySize");
if(null != strValue)
	cacheProxy = Integer.parseInt(strValue);

// AddFileFormat below runs only after this native setup has been called.
construct(nLoaderType, strLoaderClass, strLoaderInitArgs, pLoader, m_PathMapper.getNativeAddress(), cacheSize, cacheFiles,
		cacheProxy, cacheFolder);

String strAddGif = prop.getProperty("telvefen.site.fileFormat.addGif");
if(null != strAddGif)
	{
	// Unlike centralCache, only "YES" in any case turns this on; "1" does not.
	if(strAddGif.compareToIgnoreCase("YES") == 0)
		{
		AddFileFormat("GIF");
		}
	}
}
protected native void construct(int nLoaderType, String strLoaderClass, String strLoaderInitArgs, JPxImageFileLoader pLoader,
		int pPathMapper, int cacheSize, int cacheFiles, int cacheProxy, String cacheFolder);

/**
 * destroy, the native counterpart of construct, runs here only when the collector finalizes the
 * object; this class declares no public release method.
 */
public void finalize() throws Throwable
{
destroy();
super.finalize();
}
protected native void destroy();

public PxPathMapper getPathMapper()
{
return m_PathMapper;
}
native public byte[] getImageFromPath(String strPath, int maxWidth, int maxHeight, String strFormat, int nQuality,
		String strBGColor, ImageInfo info);
native public byte[] getAlphaFromPath(String strPath, int nWidth, int nHeight, String strFormat, int nQuality,
		ImageInfo info);
native public byte[] getSessionImage(SessionInfo si, int maxWidth, int maxHeight, String strFormat, int nQuality,
		String imageMap, IPrintPageDatabase db, ImageInfo info);
native public byte[] getEditedImage(SessionInfo si, int maxWidth, int maxHeight, String strFormat, int nQuality,
		String strBGColor, String strEditOptions, IPrintPageDatabase db, ImageInfo info);
native public byte[] getImageTexture(SessionInfo si, String strTexturePath, int imageWidth, int imageHeight,
		String strCixInfo, IPrintPageDatabase db, ImageInfo info);
native public long getModifiedTime(String strPath);
native public byte[] getPrintPage(String strLayoutPath, String strLayoutXML, int nUnscaledWidth, int nUnscaledHeight, int xOffset, int yOffset,
		int targetWidth, int targetHeight, String strCacheFile, String strBG, String strH1, String strH2,
		String strOverlay, String strFormat, int nQuality, String strEditOptions, int hasCropMask, int nFlags,
		String strOptions, IPrintPageDatabase db);
native public String getPrintPageImageRes(String strLayoutXML, String strOptions, IPrintPageDatabase db);
native public byte[] AppendOperation(byte[] journal, String opName, String opParams, int nWidth, int nHeight, int nRenderWidth,
		int nRenderHeight);
native public String GetFrameList(String imagePath, String strLayoutInfo);
native public String GetFrameListEx(String imagePath, String strLayoutInfo);
native public String GetFrameBase(String imagePath, String strLayoutInfo);
native public String GetFrameInfo(String imagePath, String strLayoutInfo, int frameIndex);
native public String GetEdgesInfoFromPath(String strPath);
native public byte[] CreateFrameJournal(SessionInfo session, String strURL, int layoutWidth, int layoutHeight, int frameLeft, int frameRight,
		int frameTop, int frameBottom, int bConstrain, String strFrameId, IPrintPageDatabase db);
native public byte[] GetFramePreview(SessionInfo si, int width, int height, String imageMap, int nQuality, String strFrameId, String strFormat,
		IPrintPageDatabase db);
native public byte[] GetFrameImage(SessionInfo si, int width, int height, String imageMap, int nQuality, String strFormat,
		IPrintPageDatabase db);

native public ImageInfo GetSessionImageInfo(SessionInfo si, String strFrameStates, IPrintPageDatabase db);
native public ImageInfo GetPreEditImageInfo(SessionInfo si, int nWidth, int nHeight, String strEditOptions, IPrintPageDatabase db);
native public ImageInfo GetRenderedImageInfo(SessionInfo si, String strFrameStates, IPrintPageDatabase db);
native public String GetUndoInfoList(SessionInfo si, String strFrameStates, IPrintPageDatabase db);
native public String[] GetFontList();
native public byte[] GetTextMask(String strText, String strFont, int nSize, int nFlags);
native public byte[] GetTextImage(String strText, String strFont, int nSize, int nStyle, int nWidth, int nHeight,
		int nFlags, int nColor, int nBGColor, String strFormat, int nQuality, int nMaxWidth);
native public boolean IsValidURL(String urlToValidate, String strPartner, String strPartnerUserID);
native public ImageInfoEx GetImageFileInfo(String filePath);
native public ImageInfoEx ConvertImageFile(String sourcePath, String targetPath, String targetFormat, int targetWidth, int targetHeight);
native public byte[] getCacheImage(String strURL, int nWidth, int nHeight, String strFormat, boolean fOnlyIfPresent, boolean fDownload, String strContentInfo, IPrintPageDatabase db);
native public int getCacheImageInfo(String strURL, String strContentInfo, IPrintPageDatabase db, ImageInfo info);
native public int uncacheImage(String strImagePath);
native public int putCacheImage(String strURL, boolean bFull, byte[] abyImage);
native public int forceTrimCache(int maxSize);

native public String	 getServerVersion();
native public int[]		  getCacheInfo();
native public int			  GeneratePDF(int quality, int keepSnippet, String strExportPath, String strExportURL);
native public void		 AddFileFormat(String strType);
native public byte[]			compress(byte[] abyData);
native public byte[]			decompress(byte[] abyData);
native protected String[]	   parseHead(byte[] abyRequest);
native protected byte[]	   parseBody(byte[] abyRequest);
/**
 * Head strings come first and the body comes last: a head of {"a","b"} with a body gives [a, b,
 * body]. A null head returns null even if a body was parsed, and so does an empty head with no
 * body.
 */
public Object[] parseBinaryRequest(byte[] abyRequest)
{
String[] astrHead = parseHead(abyRequest);
byte[] abyBody	= parseBody(abyRequest);
if(null == astrHead)
	return null;
int nPopulated = astrHead.length + ((null != abyBody) ? 1 : 0);
if(0 == nPopulated)
	return null;
Object[] aApiReturn = new Object[nPopulated];
for(int i = 0;i < astrHead.length;i++)
	{
	aApiReturn[i] = astrHead[i];
	}
aApiReturn[nPopulated - 1] = abyBody;
return aApiReturn;
}
}
