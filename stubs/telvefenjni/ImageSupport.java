/*
 * Stand-in for the image engine of the TelvefenJNI native library (a renderer), not the real one.
 * TelvefenJNI.c hands each native call of PxImageSupport and PxJournal to the static method of
 * the same name here (instance natives get `this` first). It is a plain engine on ImageIO and
 * Java2D: images come from a path, a URL or a session (sess:<id>), journals are the journal XML
 * held as bytes, and the image cache is a folder (the imgcache mapping).
 */
package telvefenjni;

import com.telvefen.api.JPxImageFileLoader;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxImageSupport.IPrintPageDatabase;
import com.telvefen.core.PxImageSupport.ImageInfo;
import com.telvefen.core.PxImageSupport.ImageInfoEx;
import com.telvefen.core.PxImageSupport.SessionInfo;
import com.telvefen.core.PxUtility;
import com.telvefen.exception.PxEditException;
import com.telvefen.exception.PxJournalXMLException;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.RescaleOp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class ImageSupport {
  /** What construct keeps: the path mapper's table and the cache file limit. */
  static class Engine {
    Map<String, String> m_mapPaths;
    int m_iCacheFiles;
  }

  // The journal item types (those of PxImageServerHandler.expandJournal), each with its values
  private static final String[][] sm_aastrOps = {
    { "cooledges", "EdgesName", "BlendMode", "Opacity", "EdgesRed", "EdgesGreen", "EdgesBlue" },
    { "watermark", "WatermarkFile", "Position" },
    { "rotateCW" }, { "rotateCCW" }, { "autoFix" }, { "convertGray" }, { "mirror" }, { "flip" }, { "sepia" },
    { "crop", "XUnits", "YUnits", "XPosition", "YPosition", "XSize", "YSize" },
    { "toneAdjust", "Brightness", "Contrast" }, { "sharpen", "Sharpness" }, { "blur", "Blurness" } };

  @SuppressWarnings("unchecked")
  public static void construct(PxImageSupport self, int nLoaderType, String strLoader, String strLoaderInitArgs,
    JPxImageFileLoader pLoader, int pPathMapper, int cacheSize, int cacheFiles, int cacheProxy, String strSiteKey)
    throws Exception {
    Engine e = new Engine();
    e.m_mapPaths = (Map<String, String>) TelvefenJNI.sm_handles.get(pPathMapper);
    e.m_iCacheFiles = cacheFiles;
    TelvefenJNI.setHandle(self, PxImageSupport.class, "m_pBody", e);
  }

  public static void destroy(PxImageSupport self) throws Exception {
    TelvefenJNI.dropHandle(self, PxImageSupport.class, "m_pBody");
  }

  /** ImageIO always reads and writes GIF, so there is nothing to add. */
  public static void AddFileFormat(PxImageSupport self, String strType) {
  }

  private static Engine engine(PxImageSupport self) throws Exception {
    return (Engine) TelvefenJNI.getHandle(self, PxImageSupport.class, "m_pBody");
  }

  // Reading, editing, scaling and encoding

  private static boolean isURL(String strRef) {
    return strRef.matches("[A-Za-z][A-Za-z0-9+.-]+:.*");
  }

  /** A relative path is mapped through the default path. */
  private static File file(Engine e, String strPath) {
    return new File(strPath).isAbsolute() ? new File(strPath) : new File(TelvefenJNI.map(e.m_mapPaths, "", strPath));
  }

  static BufferedImage load(String strRef, IPrintPageDatabase db, Engine e) throws Exception {
    if (strRef.startsWith("sess:"))
      return edited(db.GetSessionInfo(strRef.substring(5)), db, e, null);
    if (strRef.startsWith("imglst://")) {
      // an image list "imglst://thumb(w-h)!lowres(w-h)!hires(w-h)" of escaped locators: the last one
      String strHiRes = strRef.substring(Math.max(9, strRef.lastIndexOf('!') + 1));
      if (strHiRes.endsWith(")"))
        strHiRes = strHiRes.substring(0, strHiRes.lastIndexOf('('));
      return load(com.telvefen.core.PxEscStrUtils.unEscape(strHiRes), db, e);
    }
    BufferedImage img = isURL(strRef) ? ImageIO.read(new URL(strRef)) : ImageIO.read(file(e, strRef));
    if (null == img)
      throw new IOException("Not a readable image: " + strRef);
    return img;
  }

  /** The session's image with its journal applied; sizes, if given, gets each step's size. */
  static BufferedImage edited(SessionInfo si, IPrintPageDatabase db, Engine e, List<String> sizes) throws Exception {
    BufferedImage img = load(si.m_strImageURL, db, e);
    NodeList nlItems = parse(MakeJournalXML(si.m_abyJournal, null, false)).getElementsByTagName("JournalItem");
    for (int i = 0; i <= nlItems.getLength(); i++) {
      if (i > 0)
        img = apply(img, (Element) nlItems.item(i - 1));
      if (null != sizes)
        sizes.add(img.getWidth() + "," + img.getHeight());
    }
    return img;
  }

  private static float value(Element item, String strName) {
    return Float.parseFloat(item.getElementsByTagName(strName).item(0).getTextContent().trim());
  }

  /** autoFix, cooledges and watermark leave the image as it is. */
  private static BufferedImage apply(BufferedImage img, Element item) {
    int w = img.getWidth(), h = img.getHeight();
    switch (item.getAttribute("Type")) {
    case "rotateCW":
      return draw(img, h, w, new AffineTransform(0, 1, -1, 0, h, 0), BufferedImage.TYPE_INT_ARGB);
    case "rotateCCW":
      return draw(img, h, w, new AffineTransform(0, -1, 1, 0, 0, w), BufferedImage.TYPE_INT_ARGB);
    case "mirror":
      return draw(img, w, h, new AffineTransform(-1, 0, 0, 1, w, 0), BufferedImage.TYPE_INT_ARGB);
    case "flip":
      return draw(img, w, h, new AffineTransform(1, 0, 0, -1, 0, h), BufferedImage.TYPE_INT_ARGB);
    case "convertGray":
      return draw(img, w, h, new AffineTransform(), BufferedImage.TYPE_BYTE_GRAY);
    case "sepia":
      BufferedImage imgGray = draw(img, w, h, new AffineTransform(), BufferedImage.TYPE_BYTE_GRAY);
      BufferedImage imgSepia = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
          int v = imgGray.getRaster().getSample(x, y, 0);
          imgSepia.setRGB(x, y, Math.min(255, v + 40) << 16 | Math.min(255, v + 20) << 8 | v);
        }
      return imgSepia;
    case "crop":
      int x = Math.min(w - 1, (int) (w * value(item, "XPosition") / value(item, "XUnits")));
      int y = Math.min(h - 1, (int) (h * value(item, "YPosition") / value(item, "YUnits")));
      return img.getSubimage(x, y, Math.max(1, Math.min(w - x, (int) (w * value(item, "XSize") / value(item, "XUnits")))),
        Math.max(1, Math.min(h - y, (int) (h * value(item, "YSize") / value(item, "YUnits")))));
    case "toneAdjust":
      return new RescaleOp(1 + value(item, "Contrast") / 100, value(item, "Brightness") * 2.55f, null)
        .filter(draw(img, w, h, new AffineTransform(), BufferedImage.TYPE_INT_RGB), null);
    case "sharpen":
      return convolve(img, new float[] { 0, -1, 0, -1, 5, -1, 0, -1, 0 });
    case "blur":
      float[] afBlur = new float[9];
      Arrays.fill(afBlur, 1f / 9);
      return convolve(img, afBlur);
    default:
      return img;
    }
  }

  private static BufferedImage convolve(BufferedImage img, float[] afKernel) {
    return new ConvolveOp(new Kernel(3, 3, afKernel), ConvolveOp.EDGE_NO_OP, null)
      .filter(draw(img, img.getWidth(), img.getHeight(), new AffineTransform(), BufferedImage.TYPE_INT_RGB), null);
  }

  private static BufferedImage draw(BufferedImage img, int w, int h, AffineTransform at, int iType) {
    BufferedImage imgOut = new BufferedImage(w, h, iType);
    Graphics2D g = imgOut.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(img, at, null);
    g.dispose();
    return imgOut;
  }

  /** A size of 0 keeps the image's own, -1 keeps the aspect of the other side. */
  static BufferedImage scale(BufferedImage img, int w, int h) {
    int iw = img.getWidth(), ih = img.getHeight();
    int tw = w > 0 ? w : (w < 0 && h > 0 ? Math.max(1, iw * h / ih) : iw);
    int th = h > 0 ? h : (h < 0 && w > 0 ? Math.max(1, ih * w / iw) : ih);
    return draw(img, tw, th, AffineTransform.getScaleInstance(tw / (double) iw, th / (double) ih),
      BufferedImage.TYPE_INT_ARGB);
  }

  /** The ImageIO writer of a format: PNG (PNG8, PNG6D…), GIF, BMP, else JPEG. */
  private static String writer(String strFormat) {
    String strF = null == strFormat ? "" : strFormat.toUpperCase();
    return strF.startsWith("PNG") ? "png" : strF.equals("GIF") ? "gif" : strF.equals("BMP") ? "bmp" : "jpeg";
  }

  static Color color(String strColor, Color cDefault) {
    try {
      return new Color(Integer.parseInt(strColor.substring(strColor.length() - 6), 16));
    } catch (Exception e) {
      return cDefault;
    }
  }

  /** GRAYPEG is a gray JPEG; JPEG and BMP have no alpha, so they get the background colour. */
  static byte[] encode(BufferedImage img, String strFormat, int nQuality, String strBG) throws IOException {
    String strWriter = writer(strFormat);
    int iType = "GRAYPEG".equalsIgnoreCase(strFormat) ? BufferedImage.TYPE_BYTE_GRAY
      : strWriter.equals("png") || strWriter.equals("gif") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
    BufferedImage imgOut = new BufferedImage(img.getWidth(), img.getHeight(), iType);
    Graphics2D g = imgOut.createGraphics();
    if (BufferedImage.TYPE_INT_ARGB != iType) {
      g.setColor(color(strBG, Color.WHITE));
      g.fillRect(0, 0, img.getWidth(), img.getHeight());
    }
    g.drawImage(img, 0, 0, null);
    g.dispose();
    ImageWriter w = ImageIO.getImageWritersByFormatName(strWriter).next();
    ImageWriteParam param = w.getDefaultWriteParam();
    if (strWriter.equals("jpeg") && nQuality > 0 && nQuality <= 100) {
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(nQuality / 100f);
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bos);
    w.setOutput(out);
    w.write(null, new IIOImage(imgOut, null, null), param);
    out.close();
    w.dispose();
    return bos.toByteArray();
  }

  private static ImageInfo info(BufferedImage img, ImageInfo info) {
    if (null != info) {
      info.m_imageWidth = img.getWidth();
      info.m_imageHeight = img.getHeight();
    }
    return info;
  }

  // Images

  public static byte[] getImageFromPath(PxImageSupport self, String strPath, int w, int h, String strFormat,
    int nQuality, String strBG, ImageInfo info) throws Exception {
    BufferedImage img = scale(load(strPath, null, engine(self)), w, h);
    info(img, info);
    return encode(img, strFormat, nQuality, strBG);
  }

  /** The alpha channel as a gray image (white where there is none). */
  public static byte[] getAlphaFromPath(PxImageSupport self, String strPath, int w, int h, String strFormat,
    int nQuality, ImageInfo info) throws Exception {
    BufferedImage img = scale(load(strPath, null, engine(self)), w, h);
    BufferedImage imgAlpha = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
    imgAlpha.setData(img.getAlphaRaster());
    info(imgAlpha, info);
    return encode(imgAlpha, strFormat, nQuality, null);
  }

  public static byte[] getEditedImage(PxImageSupport self, SessionInfo si, int w, int h, String strFormat,
    int nQuality, String strBG, String strEditOptions, IPrintPageDatabase db, ImageInfo info) throws Exception {
    BufferedImage img = scale(edited(si, db, engine(self), null), w, h);
    info(img, info);
    return encode(img, strFormat, nQuality, strBG);
  }

  /** The session's image with the texture laid over it at half opacity, as JPEG. */
  public static byte[] getImageTexture(PxImageSupport self, SessionInfo si, String strTexture, int w, int h,
    String strCixInfo, IPrintPageDatabase db, ImageInfo info) throws Exception {
    Engine e = engine(self);
    BufferedImage img = scale(edited(si, db, e, null), w, h);
    Graphics2D g = img.createGraphics();
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
    g.drawImage(load(strTexture, db, e), 0, 0, img.getWidth(), img.getHeight(), null);
    g.dispose();
    info(img, info);
    return encode(img, "JPEG", 0, null);
  }

  /** The file's modification time, or -1 when it is not a file (or a file: URL) that exists. */
  public static long getModifiedTime(PxImageSupport self, String strRef) throws Exception {
    File f = !isURL(strRef) ? file(engine(self), strRef) : strRef.startsWith("file:") ? new File(new URL(strRef).getPath()) : null;
    return null != f && f.exists() ? f.lastModified() : -1;
  }

  public static ImageInfo GetSessionImageInfo(PxImageSupport self, SessionInfo si, String strFrameStates,
    IPrintPageDatabase db) throws Exception {
    return info(edited(si, db, engine(self), null), new ImageInfo());
  }

  /** The size of the unedited image scaled to the requested size. */
  public static ImageInfo GetPreEditImageInfo(PxImageSupport self, SessionInfo si, int w, int h, String strEditOptions,
    IPrintPageDatabase db) throws Exception {
    return info(scale(load(si.m_strImageURL, db, engine(self)), w, h), new ImageInfo());
  }

  public static ImageInfo GetRenderedImageInfo(PxImageSupport self, SessionInfo si, String strOptions,
    IPrintPageDatabase db) throws Exception {
    return info(edited(si, db, engine(self), null), new ImageInfo());
  }

  /** "w,h" of the image before the journal and after each of its items, joined by ";". */
  public static String GetUndoInfoList(PxImageSupport self, SessionInfo si, String strOptions,
    IPrintPageDatabase db) throws Exception {
    List<String> sizes = new ArrayList<String>();
    edited(si, db, engine(self), sizes);
    return String.join(";", sizes);
  }

  /** "w,h" of the edges image. */
  public static String GetEdgesInfoFromPath(PxImageSupport self, String strPath) throws Exception {
    BufferedImage img = load(strPath, null, engine(self));
    return img.getWidth() + "," + img.getHeight();
  }

  public static boolean IsValidURL(PxImageSupport self, String strURL, String strPartner, String strUser)
    throws Exception {
    if (file(engine(self), strURL).isFile())
      return true;
    try {
      new URL(strURL);
      return true;
    } catch (MalformedURLException e) {
      return false;
    }
  }

  /** Status 0 with the size and format (JPEG, PNG, GIF, BMP…), or status 1 when unreadable. */
  public static ImageInfoEx GetImageFileInfo(PxImageSupport self, String strPath) {
    try (ImageInputStream in = ImageIO.createImageInputStream(new File(strPath))) {
      ImageReader r = ImageIO.getImageReaders(in).next();
      r.setInput(in);
      return new ImageInfoEx(0, r.getWidth(0), r.getHeight(0), r.getFormatName().toUpperCase());
    } catch (Exception e) {
      return new ImageInfoEx(1, -1, -1, null);
    }
  }

  /** Writes the target in the format, shrunk to fit within the size; status 1 on failure. */
  public static ImageInfoEx ConvertImageFile(PxImageSupport self, String strSource, String strTarget,
    String strFormat, int w, int h) {
    try {
      BufferedImage img = ImageIO.read(new File(strSource));
      double dScale = Math.min(1, Math.min(w / (double) img.getWidth(), h / (double) img.getHeight()));
      img = scale(img, Math.max(1, (int) (img.getWidth() * dScale)), Math.max(1, (int) (img.getHeight() * dScale)));
      Files.write(new File(strTarget).toPath(), encode(img, strFormat, 0, null));
      return new ImageInfoEx(0, img.getWidth(), img.getHeight(), writer(strFormat).toUpperCase());
    } catch (Exception e) {
      return new ImageInfoEx(1, -1, -1, null);
    }
  }

  // Text

  private static BufferedImage text(String strText, Font font, int w, int h, int iMaxWidth, Color cText, Color cBG) {
    FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(font);
    if (w <= 0)
      w = Math.max(1, Math.min(iMaxWidth, fm.stringWidth(strText)));
    if (h <= 0)
      h = Math.max(1, fm.getHeight());
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(cBG);
    g.fillRect(0, 0, w, h);
    g.setColor(cText);
    g.setFont(font);
    g.drawString(strText, 0, fm.getAscent());
    g.dispose();
    return img;
  }

  public static String[] GetFontList(PxImageSupport self) {
    return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
  }

  /** White text on black, as BMP; bits 1 and 2 of the flags are bold and italic. */
  public static byte[] GetTextMask(PxImageSupport self, String strText, String strFont, int iSize, int iFlags)
    throws Exception {
    return encode(text(strText, new Font(strFont, iFlags & 3, iSize), 0, 0, Integer.MAX_VALUE, Color.WHITE,
      Color.BLACK), "BMP", 0, null);
  }

  /** The text in its RGB colour on the background; a size of 0 fits the text. */
  public static byte[] GetTextImage(PxImageSupport self, String strText, String strFont, int iSize, int iStyle,
    int w, int h, int iFlags, int iColor, int iBG, String strFormat, int nQuality, int iMaxWidth) throws Exception {
    return encode(text(strText, new Font(strFont, iStyle & 3, iSize), w, h, iMaxWidth, new Color(iColor),
      new Color(iBG)), strFormat, nQuality, null);
  }

  // Print pages (the XML of PxPrintPageParser: PrintPageInfo with PrintItem children)

  /** Malformed XML throws (and is not reported on the console). */
  static Element parse(String strXML) throws Exception {
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    builder.setErrorHandler(new DefaultHandler());
    return builder.parse(new InputSource(new StringReader(strXML))).getDocumentElement();
  }

  private static Element child(Element e, String strTag) {
    NodeList nl = e.getElementsByTagName(strTag);
    return nl.getLength() > 0 ? (Element) nl.item(0) : null;
  }

  private static int num(Element e, String strAttribute) {
    String str = null == e ? "" : e.getAttribute(strAttribute);
    return str.isEmpty() ? 0 : Integer.parseInt(str.trim());
  }

  /**
   * Arguments as the callers pass them: the layout file (read when the XML is empty), the page
   * XML, the full size, the slice offset and size (used when the full size is given), the cache
   * file (written when given), the pad colour, the background colour, the fill colour of empty
   * image frames, the prompt of empty text frames, the format and the quality.
   */
  public static byte[] getPrintPage(PxImageSupport self, String strLayoutFile, String strXML, int w, int h,
    int x, int y, int iSliceWidth, int iSliceHeight, String strCacheFile, String strPad, String strBack,
    String strFill, String strPrompt, String strFormat, int nQuality, String strContextInfo, int iZero, int nFlags,
    String strRenderSpecs, IPrintPageDatabase db) throws Exception {
    Engine e = engine(self);
    Element page = parse(null == strXML || strXML.isEmpty() ? PxUtility.readWholeFile(strLayoutFile) : strXML);
    int pw = Math.max(1, num(page, "Width")), ph = Math.max(1, num(page, "Height"));
    BufferedImage img = scale(new BufferedImage(pw, ph, BufferedImage.TYPE_INT_RGB), w, h);
    Graphics2D g = img.createGraphics();
    g.setColor(color(strPad, color(strBack, Color.WHITE)));
    g.fillRect(0, 0, img.getWidth(), img.getHeight());
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.scale(img.getWidth() / (double) pw, img.getHeight() / (double) ph);
    try {
      g.drawImage(load(page.getAttribute("Background"), db, e), 0, 0, pw, ph, null);
    } catch (Exception ex) { } // no background image
    NodeList nlItems = page.getElementsByTagName("PrintItem");
    for (int i = 0; i < nlItems.getLength(); i++) {
      Element item = (Element) nlItems.item(i);
      int l = num(item, "Left"), t = num(item, "Top"), fw = num(item, "Right") - l, fh = num(item, "Bottom") - t;
      if ("Image".equals(item.getAttribute("Type"))) {
        try {
          g.drawImage(load(item.getAttribute("ImageRef"), db, e), l, t, fw, fh, null);
        } catch (Exception ex) {
          g.setColor(color(strFill, Color.LIGHT_GRAY));
          g.fillRect(l, t, fw, fh);
        }
      } else {
        Element text = child(item, "Text"), font = child(text, "Font"), rgb = child(text, "Color");
        String strText = text.getAttribute("String");
        g.setFont(new Font(null != font ? font.getAttribute("FontName") : page.getAttribute("DefFontName"),
          (0 != num(font, "Bold") ? Font.BOLD : 0) | (0 != num(font, "Italic") ? Font.ITALIC : 0),
          num(font, "Size") > 0 ? num(font, "Size") : Math.max(1, fh / 2)));
        g.setColor(new Color(num(rgb, "Red"), num(rgb, "Green"), num(rgb, "Blue")));
        g.setClip(l, t, fw, fh);
        g.drawString(strText.isEmpty() && null != strPrompt ? strPrompt : strText, l, t + g.getFontMetrics().getAscent());
        g.setClip(null);
      }
    }
    g.dispose();
    if (w > 0 && h > 0)
      img = img.getSubimage(x, y, iSliceWidth, iSliceHeight);
    byte[] abyImage = encode(img, strFormat, nQuality, null);
    if (null != strCacheFile && !strCacheFile.isEmpty()) {
      new File(strCacheFile).getAbsoluteFile().getParentFile().mkdirs();
      Files.write(new File(strCacheFile).toPath(), abyImage);
    }
    return abyImage;
  }

  /** The page XML carries no physical size, so the pixels per inch of its images are unknown. */
  public static String getPrintPageImageRes(PxImageSupport self, String strXML, String strOptions,
    IPrintPageDatabase db) throws Exception {
    parse(strXML);
    return "<PrintPageResInfo MinImageRes=\"unknown\"/>";
  }

  /** "Type,Left,Top,Right,Bottom" of each frame (of one frame if iFrame >= 0), with its image or text if bEx. */
  private static String frames(String strXML, int iFrame, boolean bEx) throws Exception {
    NodeList nlItems = parse(strXML).getElementsByTagName("PrintItem");
    List<String> list = new ArrayList<String>();
    for (int i = 0; i < nlItems.getLength(); i++) {
      Element item = (Element) nlItems.item(i);
      if (iFrame >= 0 && i != iFrame)
        continue;
      String strType = item.getAttribute("Type");
      list.add(strType + "," + num(item, "Left") + "," + num(item, "Top") + "," + num(item, "Right") + ","
        + num(item, "Bottom") + (!bEx ? "" : "," + ("Image".equals(strType) ? item.getAttribute("ImageRef")
        : child(item, "Text").getAttribute("String"))));
    }
    return String.join(";", list);
  }

  public static String GetFrameList(PxImageSupport self, String strImagePath, String strXML) throws Exception {
    return frames(strXML, -1, false);
  }

  public static String GetFrameListEx(PxImageSupport self, String strImagePath, String strXML) throws Exception {
    return frames(strXML, -1, true);
  }

  public static String GetFrameInfo(PxImageSupport self, String strImagePath, String strXML, int iFrame)
    throws Exception {
    return frames(strXML, iFrame, true);
  }

  /** "Width,Height,Background" of the page. */
  public static String GetFrameBase(PxImageSupport self, String strImagePath, String strXML) throws Exception {
    Element page = parse(strXML);
    return num(page, "Width") + "," + num(page, "Height") + "," + page.getAttribute("Background");
  }

  // Journals: the journal XML held as UTF-8 bytes

  public static byte[] ParseJournalXML(String strXML, PxImageSupport obj) throws Exception {
    if (!parse(strXML).getTagName().equals("Journal"))
      throw new PxJournalXMLException("Not a <Journal>: " + strXML);
    return strXML.getBytes(StandardCharsets.UTF_8);
  }

  /** Null or a one-byte journal (a new session's) is the empty journal. */
  public static String MakeJournalXML(byte[] abyJournal, PxImageSupport obj, boolean fFullInfo) {
    return null == abyJournal || abyJournal.length <= 1 ? "<Journal></Journal>"
      : new String(abyJournal, StandardCharsets.UTF_8);
  }

  /**
   * Adds a JournalItem of the operation with the comma-separated arguments as its values, in
   * the order of sm_aastrOps. An unknown operation, a wrong number of values or a journal that
   * is not journal XML throws PxEditException.
   */
  public static byte[] AppendOperation(PxImageSupport self, byte[] abyJournal, String strOp, String strArgs,
    int w, int h, int iRenderWidth, int iRenderHeight) throws Exception {
    String strXML = MakeJournalXML(abyJournal, self, false);
    int iEnd = strXML.lastIndexOf("</Journal>");
    String[] astrArgs = null == strArgs || strArgs.isEmpty() ? new String[0] : strArgs.split(",", -1);
    for (String[] astrOp : sm_aastrOps) {
      if (!astrOp[0].equals(strOp))
        continue;
      if (iEnd < 0 || astrArgs.length != astrOp.length - 1)
        break;
      StringBuilder sb = new StringBuilder(strXML.substring(0, iEnd)).append("<JournalItem Type='" + strOp + "'>");
      for (int i = 0; i < astrArgs.length; i++)
        sb.append("<" + astrOp[i + 1] + ">" + PxUtility.XMLEscape(astrArgs[i]) + "</" + astrOp[i + 1] + ">");
      return sb.append("</JournalItem>").append(strXML.substring(iEnd)).toString().getBytes(StandardCharsets.UTF_8);
    }
    throw new PxEditException("Cannot append " + strOp + "(" + strArgs + ") to the journal");
  }

  // The image cache: a folder (the imgcache mapping), one file per key

  private static File cacheDir(Engine e) {
    return new File(TelvefenJNI.map(e.m_mapPaths, "imgcache", ""));
  }

  private static File cacheFile(Engine e, String strKey) throws Exception {
    return new File(cacheDir(e), "Cache" + TelvefenJNI.HashBytes(strKey.getBytes(StandardCharsets.UTF_8)));
  }

  private static synchronized int put(Engine e, String strKey, byte[] abyImage) throws Exception {
    cacheDir(e).mkdirs();
    File fTemp = File.createTempFile("Cache", ".tmp", cacheDir(e));
    Files.write(fTemp.toPath(), abyImage);
    Files.move(fTemp.toPath(), cacheFile(e, strKey).toPath(), StandardCopyOption.REPLACE_EXISTING);
    return 0;
  }

  /** exact: only a cached image; force: read the source again. */
  public static byte[] getCacheImage(PxImageSupport self, String strURL, int w, int h, String strFormat,
    boolean bExact, boolean bForce, String strContextInfo, IPrintPageDatabase db) throws Exception {
    Engine e = engine(self);
    File f = cacheFile(e, strURL);
    if (bExact && !f.exists())
      return null;
    BufferedImage img = bForce || !f.exists() ? null : ImageIO.read(f);
    if (null == img) {
      img = load(strURL, db, e);
      put(e, strURL, encode(img, "PNG", 0, null));
    }
    return encode(scale(img, w, h), strFormat, 0, null);
  }

  /** 0 with the size filled in, or -1 when the image cannot be read. */
  public static int getCacheImageInfo(PxImageSupport self, String strURL, String strContextInfo,
    IPrintPageDatabase db, ImageInfo info) {
    try {
      Engine e = engine(self);
      File f = cacheFile(e, strURL);
      info(f.exists() ? ImageIO.read(f) : load(strURL, db, e), info);
      return 0;
    } catch (Exception ex) {
      return -1;
    }
  }

  /** The number of cache entries removed (0 or 1). */
  public static int uncacheImage(PxImageSupport self, String strKey) throws Exception {
    return cacheFile(engine(self), strKey).delete() ? 1 : 0;
  }

  public static int putCacheImage(PxImageSupport self, String strKey, boolean bFull, byte[] abyImage)
    throws Exception {
    return put(engine(self), strKey, abyImage);
  }

  /** Deletes the oldest files of the imgcache folder until it holds at most the size in Mb; returns the files deleted. */
  public static synchronized int forceTrimCache(PxImageSupport self, int iMaxMb) throws Exception {
    File[] af = cacheDir(engine(self)).listFiles();
    if (null == af)
      return 0;
    Arrays.sort(af, Comparator.comparingLong(File::lastModified));
    long lTotal = 0;
    for (File f : af)
      lTotal += f.length();
    int iDeleted = 0;
    for (int i = 0; i < af.length && lTotal > iMaxMb * 1048576L; i++) {
      lTotal -= af[i].length();
      if (af[i].delete())
        iDeleted++;
    }
    return iDeleted;
  }

  /** [files in the imgcache folder, their bytes, the cache file limit given to construct] */
  public static int[] getCacheInfo(PxImageSupport self) throws Exception {
    Engine e = engine(self);
    File[] af = cacheDir(e).listFiles();
    long lTotal = 0;
    for (int i = 0; null != af && i < af.length; i++)
      lTotal += af[i].length();
    return new int[] { null == af ? 0 : af.length, (int) Math.min(lTotal, Integer.MAX_VALUE), e.m_iCacheFiles };
  }

  public static String getServerVersion(PxImageSupport self) {
    return "TelvefenJNI stand-in (Java " + System.getProperty("java.version") + ")";
  }

  // zlib, and the binary request of UploadServer.psp: "Cmd\targ1\targ2...\n" (UTF-8), then the body

  public static byte[] compress(PxImageSupport self, byte[] abyData) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (DeflaterOutputStream out = new DeflaterOutputStream(bos)) {
      out.write(abyData);
    }
    return bos.toByteArray();
  }

  public static byte[] decompress(PxImageSupport self, byte[] abyData) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(abyData))) {
      byte[] abyBuffer = new byte[8192];
      for (int n; (n = in.read(abyBuffer)) > 0;)
        bos.write(abyBuffer, 0, n);
    }
    return bos.toByteArray();
  }

  private static int headEnd(byte[] abyRequest) {
    for (int i = 0; i < abyRequest.length; i++)
      if ('\n' == abyRequest[i])
        return i;
    return -1;
  }

  /** The command and its arguments, or null when there is no head line. */
  public static String[] parseHead(PxImageSupport self, byte[] abyRequest) {
    int iEnd = headEnd(abyRequest);
    return iEnd < 0 ? null : new String(abyRequest, 0, iEnd, StandardCharsets.UTF_8).split("\t", -1);
  }

  public static byte[] parseBody(PxImageSupport self, byte[] abyRequest) {
    int iEnd = headEnd(abyRequest);
    return iEnd < 0 ? null : Arrays.copyOfRange(abyRequest, iEnd + 1, abyRequest.length);
  }
}
