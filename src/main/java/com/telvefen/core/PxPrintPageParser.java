/*
 * Parses a print-page XML description into a header plus an array of frame records, lets callers
 * edit those frames in place, and writes them back out as XML. Initialize and InitializeEx parse a
 * string with a Xerces DOM parser, and InitializeFromDOM checks the root element and version,
 * reads the page attributes, then builds one record per PrintItem through ParseItem and
 * ParseCommonFields. The edit methods index into m_vFrameInfo and check bounds against
 * m_iNumFrames. AddPrintItem, DeleteFrame and ChangeLayout replace that array. GetXMLEx serializes
 * the current state, leaving out attributes that hold their parse defaults. Debug logging happens
 * only when a PxWebContext logger has been attached.
 */
package com.telvefen.core;

import com.telvefen.api.JPxPrintPageParser;

import java.awt.Color;
import java.io.StringReader;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PxPrintPageParser implements JPxPrintPageParser
{
	/**
	 * After a successful parse this holds only "1.0.0" or "1.0.1". GetXMLEx compares it as a
	 * string against "1.0.1" to decide whether Static, ShowFrame and IgnoreMargins are written.
	 */
	public String m_strVersion;
	public String m_strLayoutFile;
	public int m_iPageWidth;
 	public int m_iPageHeight;
	/**
	 * Bounds checks use this count rather than m_vFrameInfo.length. InitializeFromDOM allocates
	 * the array at this size, and AddPrintItem and DeleteFrame change the count and the array
	 * together.
	 */
	public int m_iNumFrames;
	public String m_strBackground;
	public String m_strFontName;
	public String m_strJournal;
	/**
	 * Frames in document order. The array index is what callers pass to the edit methods and what
	 * the RelatedText and RelatedImage numbers point to, as DeleteFrame's renumbering shows.
	 */
	public JPxPrintPageParser.PxFrameInfo[] m_vFrameInfo;
	private PxWebContext m_cLogger = null;

	/**
	 * A border width plus an RGB colour. The java.awt.Color constructor throws
	 * IllegalArgumentException for any component outside 0 to 255.
	 */
	public static class PxLineBorder
	{
		public int m_width;
		public Color m_color;

		PxLineBorder(int width, int r, int g, int b)
		{
			m_width = width;
			m_color = new Color(r, g, b);
		}
	}

	/**
	 * The logger is only kept when oLogger is a PxWebContext. Anything else, including null, means no
	 * logging.
	 */
	public PxPrintPageParser(Object oLogger)
	{
		if (oLogger instanceof PxWebContext)
			m_cLogger = (PxWebContext)oLogger;
	}

	/**
	 * Frame rectangle and integer flags shared by both frame kinds. Each subclass sets
	 * m_iFrameType in its constructor.
	 */
	public static class PxFrameInfo
	{
		public int m_iFrameType;		// Either Image or Text

		public int m_iLeft, m_iTop, m_iRight, m_iBottom;

		public int m_iMoveable;
		public int m_iResizeable;
		public int m_iFixedAspect;

		public int m_iStatic;
		public int m_iShowFrame;
	}

	/**
	 * Factory for a parser with no logger. A logger can still be attached later through
	 * InitializeEx, which fills it in only while none is set.
	 */
	public static JPxPrintPageParser Create() throws Exception
	{
		return new PxPrintPageParser(null);
	}

	/**
	 * Image frame record. The constructor marks type 1, sets no related text frame (-1) and starts
	 * an empty border list.
	 */
	public static class PxImageFrameInfo extends PxFrameInfo
	{
		public String m_strStyle;
		public String m_strImageRef;
		public String m_strEdgeRef;
		public int m_iFeather;
		public int m_iRotate;
		public int m_iFill;
		public int m_iScale;
		public int m_iDx;
		public int m_iDy;
		public int m_iRelatedTextFrame;
		public Vector m_vBorders;

		PxImageFrameInfo()
		{
			m_iFrameType = 1;
			m_iRelatedTextFrame = -1;
			m_vBorders = new Vector();
		}
	}

	// Parser that does not resolve external entities or load external DTDs
	private static DOMParser createParser() throws Exception
	{
		// Each call builds a new parser, so no parsed document is shared between calls.
		DOMParser dp = new DOMParser();
		dp.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dp.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dp.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return dp;
	}

	/**
	 * A null or empty string yields def; anything else must be a decimal integer or
	 * Integer.parseInt throws NumberFormatException. For example, "12" gives 12, "" with def 2
	 * gives 2, and "1.5" throws.
	 */
	private static int parseIntDefault(String str, int def)
		throws NumberFormatException
	{
		if (null == str)
			return def;
		
		if (0 == str.length())
			return def;
		
		return Integer.parseInt(str);
	}

	/**
	 * Since DOM getAttribute returns an empty string for an absent attribute, a missing numeric
	 * attribute reads as 0.
	 */
	private static int parseInt(String str) throws NumberFormatException
	{
		return parseIntDefault(str, 0);
	}
	
	/**
	 * Reads the rectangle and flag attributes from a PrintItem element into pfi. Any non-numeric
	 * value throws NumberFormatException out to the caller.
	 */
	private void ParseCommonFields(Element e, JPxPrintPageParser.PxFrameInfo pfi)
		throws Exception
	{
		pfi.m_iLeft = parseInt(e.getAttribute("Left"));
		pfi.m_iTop = parseInt(e.getAttribute("Top"));
		pfi.m_iRight = parseInt(e.getAttribute("Right"));
		pfi.m_iBottom = parseInt(e.getAttribute("Bottom"));
		pfi.m_iMoveable = parseInt(e.getAttribute("Movable"));
		pfi.m_iResizeable = parseInt(e.getAttribute("Resizable"));
		pfi.m_iFixedAspect = parseInt(e.getAttribute("FixedAspect"));
		// For image frames this Rotate is overwritten by the nested Image element's Rotate when
		// that element exists.
		pfi.m_iRotate = parseInt(e.getAttribute("Rotate"));
		pfi.m_iStatic = parseInt(e.getAttribute("Static"));
		// ShowFrame defaults to 2 rather than 0; GetXMLEx writes it only when it differs from 2,
		// so a round trip keeps the value.
		pfi.m_iShowFrame = parseIntDefault(e.getAttribute("ShowFrame"), 2);
		pfi.m_iIgnoreMargins = parseInt(e.getAttribute("IgnoreMargins"));
	}

	/**
	 * Text frame record: type 2 and no related image (-1). m_strBorderType stays null when the
	 * item has no Border element, and GetXMLEx then writes no Border.
	 */
	public static class PxTextFrameInfo extends PxFrameInfo
	{
		public String m_strText;
		public int m_iJustification;

		public String m_strBorderType;
		public int m_iBorderLeft;
		public int m_iBorderRight;
		public int m_iBorderTop;
		public int m_iBorderBottom;

		public String m_strFontName;
		public int m_iPointSize;
		public int m_iBoldStyle;
		public int m_iItalicStyle;
		public int m_iUnderlineStyle;
		public int m_iStrikeoutStyle;
		public Color m_cTextColor;

		public String m_strClipArtRef;
		public int m_iRelatedImageFrame;

		PxTextFrameInfo()
		{
			m_iFrameType = 2;
			m_iRelatedImageFrame = -1;
		}
	}

	/**
	 * Chooses the record type from the Type attribute. "Text" reads the first Text child and its
	 * optional Border, Font and Color elements. "Image" reads attributes on the item itself, the
	 * optional first Image child and every LineBorder descendant. Any other value, such as
	 * "Shape", throws.
	 */
	private JPxPrintPageParser.PxFrameInfo ParseItem(Element e) throws Exception
	{
		JPxPrintPageParser.PxFrameInfo pfiResult = null;
		String strType = e.getAttribute("Type");

		if (strType.equals("Text"))
		{
			JPxPrintPageParser.PxTextFrameInfo ptfi = new JPxPrintPageParser.PxTextFrameInfo();
			pfiResult = ptfi;

			ParseCommonFields(e, ptfi);

			// A Text element is required: without one item(0) returns null and the next line
			// throws NullPointerException, which InitializeFromDOM reports as invalid XML.
			NodeList nlText = e.getElementsByTagName("Text");
			Element eText = (Element)nlText.item(0);
			ptfi.m_strText = eText.getAttribute("String");
			ptfi.m_iJustification = parseInt(eText.getAttribute("Justification"));
			ptfi.m_iRelatedImageFrame = parseIntDefault(eText.getAttribute("RelatedImage"), -1);

			// getElementsByTagName searches all descendants, not just direct children; only the
			// first match is used.
			NodeList nlBorder = eText.getElementsByTagName("Border");
			Element eBorder = (Element)nlBorder.item(0);
			if (null != eBorder)
			{
				ptfi.m_strBorderType = eBorder.getAttribute("Type");
				ptfi.m_iBorderLeft = parseInt(eBorder.getAttribute("Left"));
				ptfi.m_iBorderTop = parseInt(eBorder.getAttribute("Top"));
				ptfi.m_iBorderRight = parseInt(eBorder.getAttribute("Right"));
				ptfi.m_iBorderBottom = parseInt(eBorder.getAttribute("Bottom"));
				ptfi.m_strClipArtRef = eBorder.getAttribute("ClipArtRef");
			}

			NodeList nlFont = eText.getElementsByTagName("Font");
			Element eFont = (Element)nlFont.item(0);
			if (null != eFont)
			{
				ptfi.m_strFontName = eFont.getAttribute("FontName");
				// An empty FontName falls back to the page default. InitializeFromDOM reads
				// DefFontName before parsing items so this value is ready, and AddPrintItem uses
				// the current page default.
				if (ptfi.m_strFontName.length() == 0)
					ptfi.m_strFontName = m_strFontName;
				ptfi.m_iPointSize = parseInt(eFont.getAttribute("Size"));
				ptfi.m_iBoldStyle = parseInt(eFont.getAttribute("Bold"));
				ptfi.m_iItalicStyle = parseInt(eFont.getAttribute("Italic"));
				ptfi.m_iUnderlineStyle = parseInt(eFont.getAttribute("Underline"));
				ptfi.m_iStrikeoutStyle = parseInt(eFont.getAttribute("Strikeout"));
			}

			// Without a Color element the text colour is left unset on the new record.
			NodeList nlColor = eText.getElementsByTagName("Color");
			Element eColor = (Element)nlColor.item(0);
			if (null != eColor)
			{
				// Missing components read as 0, so a Color with only Red="255" gives pure red.
				int red = parseInt(eColor.getAttribute("Red"));
				int green = parseInt(eColor.getAttribute("Green"));
				int blue = parseInt(eColor.getAttribute("Blue"));
				ptfi.m_cTextColor = new Color(red, green, blue);
			}
		}
		else if (strType.equals("Image"))
		{
			JPxPrintPageParser.PxImageFrameInfo pifi = new JPxPrintPageParser.PxImageFrameInfo();
			pfiResult = pifi;

			ParseCommonFields(e, pifi);

			pifi.m_strStyle = e.getAttribute("Style");
			pifi.m_strImageRef = e.getAttribute("ImageRef");
			// The attribute is named EdgesRef, and GetXMLEx writes the same name back.
			pifi.m_strEdgeRef = e.getAttribute("EdgesRef");
			pifi.m_iFeather = parseInt(e.getAttribute("Feather"));

			NodeList nlImage = e.getElementsByTagName("Image");
			Element eImage = (Element)nlImage.item(0);
			if (null != eImage)
			{
				// Overrides the Rotate taken from the PrintItem attributes in ParseCommonFields.
				pifi.m_iRotate = parseInt(eImage.getAttribute("Rotate"));
				pifi.m_iFill = parseInt(eImage.getAttribute("Fill"));
				pifi.m_iScale = parseInt(eImage.getAttribute("Scale"));
				pifi.m_iDx = parseInt(eImage.getAttribute("dx"));
				pifi.m_iDy = parseInt(eImage.getAttribute("dy"));
				// -1 means no related text frame; GetXMLEx omits RelatedText in that case.
				pifi.m_iRelatedTextFrame = parseIntDefault(eImage.getAttribute("RelatedText"), -1);
			}

			// Collects every LineBorder descendant in document order. Borders with zero or
			// negative width are dropped.
			NodeList nlBorder = e.getElementsByTagName("LineBorder");
			if (null != nlBorder)
			{
				for (int j = 0; j < nlBorder.getLength(); j++)
				{
					Element eBorder = (Element)nlBorder.item(j);
					if (null != eBorder)
					{
						int iWidth = parseInt(eBorder.getAttribute("Width"));
						if (iWidth > 0)
						{
							String strOpacity = eBorder.getAttribute("Opacity");
							// A missing Opacity attribute reads as 100.
							int iOpacity = 100;
							if (0 != strOpacity.length())
								iOpacity = parseInt(strOpacity);

							// A border with no Color child is black.
							int iRed = 0, iGreen = 0, iBlue = 0;

							NodeList nlColor = eBorder.getElementsByTagName("Color");
							if (null != nlColor)
							{
								Element eColor = (Element)nlColor.item(0);
								if (null != eColor)
								{
									iRed = parseInt(eColor.getAttribute("Red"));
									iGreen = parseInt(eColor.getAttribute("Green"));
									iBlue = parseInt(eColor.getAttribute("Blue"));
								}
							}

							pifi.m_vBorders.addElement(new JPxPrintPageParser.PxLineBorder(iWidth, iOpacity, iRed, iGreen, iBlue));
						}
					}
				}
			}
		}
		else
			throw new Exception("Unknown print item type: " + strType);

		return pfiResult;
	}

	/**
	 * Fills the header and frame array from a PrintPageInfo element. The version must match
	 * exactly, and NumItems must equal the number of PrintItem elements, so NumItems="3" with two
	 * items throws.
	 */
	public void InitializeFromDOM(Element elem) throws Exception
	{
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxPrintPageParser.InitializeFromDOM");

		if (!elem.getTagName().equals("PrintPageInfo"))
			throw new Exception("Print page XML document element is not <PrintPageInfo>");

		m_strVersion = elem.getAttribute("Version");

		// Exact string match: "1.0" or "1.0.2" goes to the unsupported-version branch.
		if (m_strVersion.equals("1.0.0") || m_strVersion.equals("1.0.1"))
		{
			// Any failure inside, including NumberFormatException and NullPointerException, is
			// rethrown as a plain Exception that carries only the message. Fields assigned before
			// the failure keep their new values.
			try
			{
				m_strLayoutFile = elem.getAttribute("Layout");
				m_strBackground = elem.getAttribute("Background");
				m_strFontName = elem.getAttribute("DefFontName");
				m_strJournal = elem.getAttribute("Journal");
				m_iPageWidth = parseInt(elem.getAttribute("Width"));
				m_iPageHeight = parseInt(elem.getAttribute("Height"));
				m_iNumFrames = parseInt(elem.getAttribute("NumItems"));

				if (null != m_cLogger)
				{
					m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "iNumFrames = " + m_iNumFrames);
					m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "iPageWidth = " + m_iPageWidth);
					m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "iPageHeight = " + m_iPageHeight);
				}

				// Matches PrintItem elements at any depth below the root, in document order.
				NodeList nlItems = elem.getElementsByTagName("PrintItem");

				if (nlItems.getLength() != m_iNumFrames)
					throw new Exception("Number of <PrintItem> elements doesn't match header");

				// A new array replaces the old one. ChangeLayout keeps its own reference to the
				// old frames before calling in here.
				m_vFrameInfo = new JPxPrintPageParser.PxFrameInfo[m_iNumFrames];
				for (int i = 0; i < m_iNumFrames; i++)
				{
					Element eItem = (Element)nlItems.item(i);
					m_vFrameInfo[i] = ParseItem(eItem);
				}
			}
			catch (Throwable t)
			{
				throw new Exception("Invalid print page XML: " + t.getMessage());
			}
		}
		else
		{
			throw new Exception("Print page XML is of an unsupported version: " + m_strVersion);
		}
	}

	/**
	 * Parses the whole string as one XML document and hands its root to InitializeFromDOM. cLogger
	 * is used only when no logger came from the constructor or an earlier call.
	 */
	public void InitializeEx(String strXML, PxWebContext cLogger) throws Exception
	{
		if (null == m_cLogger)
			m_cLogger = cLogger;

		StringReader rdr = new StringReader(strXML);
		InputSource src = new InputSource(rdr);

		DOMParser dp = createParser();
		dp.parse(src);

		Element elem = dp.getDocument().getDocumentElement();
		InitializeFromDOM(elem);
	}

	/**
	 * Passing null leaves whatever logger is already set.
	 */
	public void Initialize(String strXML) throws Exception	
	{
		InitializeEx(strXML, null);
	}

	/**
	 * The output starts with the XML declaration and DOCTYPE line.
	 */
	public String GetXML() throws Exception
	{
		return GetXMLEx(true);
	}

	/**
	 * Rebuilds the XML from the fields rather than from the parsed text. Attributes whose value
	 * equals what ParseItem assumes for a missing attribute are omitted, so parsing the output
	 * gives back the same values. XMLEscape returns null for null input, which string
	 * concatenation writes as the text null.
	 */
	public String GetXMLEx(boolean bIncludeHeader) throws Exception
	{
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxPrintPageParser.GetXML");

		// The initial capacity is only an estimate of 500 characters per frame; the StringBuffer
		// grows as needed.
		StringBuffer strbResult = new StringBuffer(m_iNumFrames * 500);
		int i, j;

		if (bIncludeHeader)
		{
			strbResult.append("<?xml version=\"1.0\"?>\n");
			strbResult.append("<!DOCTYPE PrintPage>\n");
		}

		strbResult.append(	"<PrintPageInfo Version=\"" + XMLEscape(m_strVersion) + "\"" +
							" Layout=\"" + XMLEscape(m_strLayoutFile) + "\"" +
							" Width=\"" + m_iPageWidth + "\"" +
							" Height=\"" + m_iPageHeight + "\"" +
							" Background=\"" + XMLEscape(m_strBackground) + "\"" +
							" DefFontName=\"" + XMLEscape(m_strFontName) + "\"" +
							" Journal=\"" + XMLEscape(m_strJournal) + "\"" +
							" NumItems=\"" + m_iNumFrames + "\"" +
							">\n");

		for (i = 0; i < m_iNumFrames; i++)
		{
			JPxPrintPageParser.PxFrameInfo pfi = m_vFrameInfo[i];

			strbResult.append(	"  <PrintItem Left=\"" + pfi.m_iLeft + "\"" +
								" Top=\"" + pfi.m_iTop + "\"" +
								" Right=\"" + pfi.m_iRight + "\"" +
								" Bottom=\"" + pfi.m_iBottom + "\"" );
			
			// Zero flags are left out because ParseCommonFields reads a missing attribute as 0.
			if (0 != pfi.m_iMoveable)
				strbResult.append(" Movable=\"" + pfi.m_iMoveable + "\"");
			if (0 != pfi.m_iResizeable)
				strbResult.append(" Resizable=\"" + pfi.m_iResizeable + "\"");
			if (0 != pfi.m_iFixedAspect)
				strbResult.append(" FixedAspect=\"" + pfi.m_iFixedAspect + "\"");
			if (0 != pfi.m_iRotate)
				strbResult.append(" Rotate=\"" + pfi.m_iRotate + "\"");

			// Lexicographic comparison: "1.0.1" gives 0 and is included, while "1.0.0" gives a
			// negative result, so 1.0.0 pages never carry these three attributes.
			if (m_strVersion.compareTo("1.0.1") >= 0)
			{
				if (0 != pfi.m_iStatic)
					strbResult.append(" Static=\"" + pfi.m_iStatic + "\"");
				// 2 is the value ParseCommonFields assigns when ShowFrame is absent.
				if (2 != pfi.m_iShowFrame)
					strbResult.append(" ShowFrame=\"" + pfi.m_iShowFrame + "\"");
				if (0 != pfi.m_iIgnoreMargins)
					strbResult.append(" IgnoreMargins=\"" + pfi.m_iIgnoreMargins + "\"");
			}

			if (pfi instanceof JPxPrintPageParser.PxImageFrameInfo)
			{
				JPxPrintPageParser.PxImageFrameInfo pifi = (JPxPrintPageParser.PxImageFrameInfo)pfi;

				strbResult.append(" Type=\"Image\" Style=\"" + XMLEscape(pifi.m_strStyle) + "\"");
				if (0 != pifi.m_iFeather)
					strbResult.append(" Feather=\"" + pifi.m_iFeather + "\"");
				// Session is always written as "0"; ParseItem does not read it back.
				strbResult.append(
					" EdgesRef=\"" + XMLEscape(pifi.m_strEdgeRef) + "\"" +
					" Session=\"0\"" +
					" ImageRef=\"" + XMLEscape(pifi.m_strImageRef) + "\"" +
					">\n");
				
				int iNumBorders = pifi.m_vBorders.size();
				for (j = 0; j < iNumBorders; j++)
				{
					JPxPrintPageParser.PxLineBorder plb = (JPxPrintPageParser.PxLineBorder)pifi.m_vBorders.elementAt(j);

					// Only positive widths are written, matching the filter applied when borders
					// are parsed.
					if (plb.m_width > 0)
					{
						strbResult.append(		"    <LineBorder Width=\"" + plb.m_width + "\" Opacity=\"" + plb.m_opacity + "\" >" +
											"<Color" +
											" Red=\"" + plb.m_color.getRed() + "\"" +
											" Green=\"" + plb.m_color.getGreen() + "\"" +
											" Blue=\"" + plb.m_color.getBlue() + "\"" +
											" />" +
											"</LineBorder>");
					}
				}

				// The Image element is always written for image frames, and it carries the Rotate
				// that ParseItem reads back from it.
				strbResult.append( "    <Image Rotate=\"" + pifi.m_iRotate + "\"" +
									   " Fill=\"" + pifi.m_iFill + "\"" +
									   " Scale=\"" + pifi.m_iScale + "\"" +
									   " dx=\"" + pifi.m_iDx + "\"" +
									   " dy=\"" + pifi.m_iDy + "\"");
				if (-1 != pifi.m_iRelatedTextFrame)
					strbResult.append(" RelatedText=\"" + pifi.m_iRelatedTextFrame + "\"");
				strbResult.append( "/>\n");
			}
			else if (pfi instanceof JPxPrintPageParser.PxTextFrameInfo)
			{
				JPxPrintPageParser.PxTextFrameInfo ptfi = (JPxPrintPageParser.PxTextFrameInfo)pfi;

				strbResult.append(" Type=\"Text\">\n");
				strbResult.append( "      <Text String=\"" + XMLEscape(ptfi.m_strText) + "\"" + " Justification=\"" + ptfi.m_iJustification + "\"");
				if (-1 != ptfi.m_iRelatedImageFrame)
					strbResult.append(" RelatedImage=\"" + ptfi.m_iRelatedImageFrame + "\"");
				strbResult.append(" >\n");

				// A null border type means the parsed frame had no Border element, so none is
				// written.
				if (ptfi.m_strBorderType != null)
				{
					strbResult.append(
								"        <Border Type=\"" + XMLEscape(ptfi.m_strBorderType) + "\"" +
								" Left=\"" + ptfi.m_iBorderLeft + "\"" +
								" Top=\"" + ptfi.m_iBorderTop + "\"" +
								" Right=\"" + ptfi.m_iBorderRight + "\"" +
								" Bottom=\"" + ptfi.m_iBorderBottom + "\"" +
								" ClipArtRef=\"" + XMLEscape(ptfi.m_strClipArtRef) + "\"" +
								"/>\n");
				}

				strbResult.append(
							"        <Font");

				// FontName is written only when it differs from the page default. On re-parse an
				// empty FontName falls back to that default, so the value survives the round trip.
				if (0 != m_strFontName.compareTo(ptfi.m_strFontName))
					strbResult.append(" FontName=\"" + XMLEscape(ptfi.m_strFontName) + "\"");

				strbResult.append(
								" Size=\"" + ptfi.m_iPointSize + "\"");
				if (0 != ptfi.m_iBoldStyle)
					strbResult.append(" Bold=\"" + ptfi.m_iBoldStyle + "\"");
				if (0 != ptfi.m_iItalicStyle)
					strbResult.append(" Italic=\"" + ptfi.m_iItalicStyle + "\"");
				if (0 != ptfi.m_iUnderlineStyle)
					strbResult.append(" Underline=\"" + ptfi.m_iUnderlineStyle + "\"");
				if (0 != ptfi.m_iStrikeoutStyle)
					strbResult.append(" Strikeout=\"" + ptfi.m_iStrikeoutStyle + "\"");
				strbResult.append(
								"/>\n");

				// The text colour is always written for text frames.
				strbResult.append(
							"        <Color Red=\"" + ptfi.m_cTextColor.getRed() + "\"" +
							" Green=\"" + ptfi.m_cTextColor.getGreen() + "\"" +
							" Blue=\"" + ptfi.m_cTextColor.getBlue() + "\"" +
							"/>\n");
				strbResult.append(
							"      </Text>\n");
			}
			else
			{
				// Only the two frame record types can be serialized.
				throw new Exception("Internal error: unknown frame type.");
			}

			strbResult.append("  </PrintItem>\n");
		}

		strbResult.append("</PrintPageInfo>\n");

		return new String(strbResult);
	}

	public int GetFrameCount()
	{
		return m_iNumFrames;
	}

	/**
	 * Returns the stored record itself, so changes made through it show up in later GetXMLEx
	 * output.
	 */
	public JPxPrintPageParser.PxFrameInfo GetFrameInfo(int iFrame) throws Exception
	{
		if (iFrame >= m_iNumFrames || iFrame < 0)
			throw new ArrayIndexOutOfBoundsException("Invalid frame index: " + iFrame);

		return m_vFrameInfo[iFrame];
	}

	public String GetLayoutId() { return m_strLayoutFile; }
	/**
	 * Changes only the Layout attribute written by GetXMLEx; the frames stay as they are.
	 */
	public void ChangeLayoutId(String id) { m_strLayoutFile = id; }
	public String GetBackground() { return m_strBackground; }
	public String GetFontName() { return m_strFontName; }
	public String GetJournal() { return m_strJournal; }
	public void SetJournal(String strJournal) { m_strJournal = strJournal; }
	public int GetPageHeight() { return m_iPageHeight; }
	public int GetPageWidth() { return m_iPageWidth; }

	/**
	 * Replaces the page with the layout in strLayout. With bMigrateText, image references and
	 * texts from the old frames are copied into matching new frames. With bResetBackground the
	 * background from before the call is put back; otherwise the new layout's background stays.
	 */
	public void ChangeLayout(String strLayout, boolean bResetBackground, boolean bMigrateText)
		throws Exception
	{
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxPrintPageParser.ChangeLayout(\"" + strLayout + "\"," + bResetBackground + "," + bMigrateText + ")");

		int h;
		// Each kind of target frame keeps its own position in the new layout
		int iImage = 0, iTemplate = 0, iUser = 0, iClipArt = 0;

		// These must be saved before Initialize, which overwrites both fields.
		String strOldBackground = m_strBackground;
		JPxPrintPageParser.PxFrameInfo[] vOldFrames = m_vFrameInfo;

		Initialize(strLayout);

		if (bMigrateText)
		{
			// Each old frame goes to the next free new frame of its kind, and each kind has its
			// own cursor. For example, old images A(Alpha), B, C and new images X, Y(Alpha), Z
			// give B to X and C to Z. Old frames left over once a cursor reaches the end are
			// dropped.
			for (h = 0; h < vOldFrames.length; h++)
			{
				JPxPrintPageParser.PxFrameInfo pfiOld = vOldFrames[h];
				if (pfiOld instanceof JPxPrintPageParser.PxImageFrameInfo)				// if image frame
				{
					JPxPrintPageParser.PxImageFrameInfo pifiOld = (JPxPrintPageParser.PxImageFrameInfo)pfiOld;
					// Alpha image frames neither give nor receive an image reference.
					if (pifiOld.m_strStyle.equals("Alpha"))
						continue;

					// The cursor moves past frames that don't match, and this cursor never visits
					// them again.
					while (iImage < m_vFrameInfo.length)
					{
						JPxPrintPageParser.PxFrameInfo pfiNew = m_vFrameInfo[iImage++];
						if (!(pfiNew instanceof JPxPrintPageParser.PxImageFrameInfo))
							continue;
						JPxPrintPageParser.PxImageFrameInfo pifiNew = (JPxPrintPageParser.PxImageFrameInfo)pfiNew;					
						if (pifiNew.m_strStyle.equals("Alpha"))
							continue;
	
						// Only the image reference moves; position, style and borders come from
						// the new layout.
						pifiNew.m_strImageRef = pifiOld.m_strImageRef;
						break;
					}
				}
				else if (pfiOld instanceof JPxPrintPageParser.PxTextFrameInfo)			// if text frame
				{
					JPxPrintPageParser.PxTextFrameInfo ptfiOld = (JPxPrintPageParser.PxTextFrameInfo)pfiOld;
					String strBorderType = ptfiOld.m_strBorderType;
					// A text frame with no Border element is treated like one with a non-ClipArt
					// border, which makes it user text when movable.
					if (null == strBorderType)
						strBorderType = "";

					// Non-movable text goes only to non-movable text frames in the new layout.
					if (0 == pfiOld.m_iMoveable)					// if template text
					{
						while (iTemplate < m_vFrameInfo.length)
						{
							JPxPrintPageParser.PxFrameInfo pfiCur = m_vFrameInfo[iTemplate++];
							if (pfiCur instanceof JPxPrintPageParser.PxTextFrameInfo && 0 == pfiCur.m_iMoveable)
							{
								JPxPrintPageParser.PxTextFrameInfo ptfiNew = (JPxPrintPageParser.PxTextFrameInfo)pfiCur;
								ptfiNew.m_strText = ptfiOld.m_strText;
								break;
							}
						}
					}
					else if (strBorderType.equals("ClipArt"))		// else if user clip art
					{
						// Movable text with a ClipArt border goes only to movable ClipArt text
						// frames.
						while (iClipArt < m_vFrameInfo.length)
						{
							JPxPrintPageParser.PxFrameInfo pfiCur = m_vFrameInfo[iClipArt++];
							if (pfiCur instanceof JPxPrintPageParser.PxTextFrameInfo && 0 != pfiCur.m_iMoveable)
							{
								JPxPrintPageParser.PxTextFrameInfo ptfiNew = (JPxPrintPageParser.PxTextFrameInfo)pfiCur;
								if (null != ptfiNew.m_strBorderType && ptfiNew.m_strBorderType.equals("ClipArt"))
								{
									ptfiNew.m_strText = ptfiOld.m_strText;	
									break;
								}
							}
						}
					}
					else											// else user text
					{
						// Other movable text goes only to movable text frames without a ClipArt
						// border.
						while (iUser < m_vFrameInfo.length)
						{
							JPxPrintPageParser.PxFrameInfo pfiCur = m_vFrameInfo[iUser++];
							if (pfiCur instanceof JPxPrintPageParser.PxTextFrameInfo && 0 != pfiCur.m_iMoveable)
							{
								JPxPrintPageParser.PxTextFrameInfo ptfiNew = (JPxPrintPageParser.PxTextFrameInfo)pfiCur;
								if (null == ptfiNew.m_strBorderType || !ptfiNew.m_strBorderType.equals("ClipArt"))
								{
									ptfiNew.m_strText = ptfiOld.m_strText;
									break;
								}
							}
						}
					}
				}
			}
		}

		if (bResetBackground)
			ChangeBackground(strOldBackground);
	}

	/**
	 * Stores the value with no check; GetXMLEx escapes it on output.
	 */
	public void ChangeBackground(String strBackground) throws Exception
	{
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxPrintPageParser.ChangeBackground(\"" + strBackground + "\"" + ")");

		m_strBackground = strBackground;
	}

	/**
	 * Empties the page: Alpha image frames are deleted, other image frames lose their image
	 * reference, and text frames get empty text.
	 */
	public void RemoveContent() throws Exception
	{
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxPrintPageParser.RemoveContent()");

		for (int i = 0; i < m_iNumFrames; )
		{
			JPxPrintPageParser.PxFrameInfo pfi = m_vFrameInfo[i];

			if (pfi instanceof JPxPrintPageParser.PxImageFrameInfo)
			{
				JPxPrintPageParser.PxImageFrameInfo pifi = (JPxPrintPageParser.PxImageFrameInfo)pfi;
				if (pifi.m_strStyle.equals("Alpha"))
					DeleteFrame(i);
				else
				{
					pifi.m_strImageRef = "";
					++i;
				}
			}
			else if (pfi instanceof JPxPrintPageParser.PxTextFrameInfo)
			{
				JPxPrintPageParser.PxTextFrameInfo ptfi = (JPxPrintPageParser.PxTextFrameInfo)pfi;
				ptfi.m_strText = "";
				++i;
			}
			else
			{
				++i;
			}
		}
	}

	/**
	 * The index must be in range and point at an image frame; otherwise the method throws without
	 * changing anything.
	 */
	public void AddImageToFrame(int iFrameIndex, String strImageRef) throws Exception
	{
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxPrintPageParser.AddImageToFrame(" +
				iFrameIndex + "," + "\"" + strImageRef + "\")");

		if (iFrameIndex >= m_iNumFrames || iFrameIndex < 0)
			throw new ArrayIndexOutOfBoundsException("Invalid frame index: " + iFrameIndex);

		JPxPrintPageParser.PxFrameInfo pfi = m_vFrameInfo[iFrameIndex];
		if (!(pfi instanceof JPxPrintPageParser.PxImageFrameInfo))
			throw new IllegalArgumentException("Frame " + iFrameIndex + " isn't an image frame");

		JPxPrintPageParser.PxImageFrameInfo pifi = (JPxPrintPageParser.PxImageFrameInfo)pfi;
		pifi.m_strImageRef = strImageRef;
	}

	/**
	 * iIndex counts image frames only. With frames [Text, Image, Text, Image], iIndex 1 sets frame
	 * 3. An index with no match throws after the full scan.
	 */
	public void SetImage(String strIdRef, int iIndex) throws Exception
	{
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxPrintPageParser.SetImage(" +
				strIdRef + "," + "\"" + iIndex + "\")");

		for (int i = 0, j = 0; i < m_iNumFrames; ++i)
		{
			JPxPrintPageParser.PxFrameInfo pfi = m_vFrameInfo[i];
			if (pfi instanceof JPxPrintPageParser.PxImageFrameInfo)
			{
				if (j == iIndex)
				{
					JPxPrintPageParser.PxImageFrameInfo pifi = (JPxPrintPageParser.PxImageFrameInfo)pfi;
					pifi.m_strImageRef = strIdRef;
					return;
				}
				
				++j;
			}
		}

		throw new IllegalArgumentException("Invalid image index: " + iIndex);
	}

	/**
	 * The index must be in range and point at a text frame. The new text is stored as given and
	 * escaped only when GetXMLEx writes it.
	 */
	public void AddTextToFrame(int iFrameIndex, String strText) throws Exception
	{
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxPrintPageParser.AddTextToFrame(" +
				iFrameIndex + "," + "\"" + strText + "\"" + ")");

		if (iFrameIndex >= m_iNumFrames || iFrameIndex < 0)
			throw new ArrayIndexOutOfBoundsException("Invalid frame index: " + iFrameIndex);

		JPxPrintPageParser.PxFrameInfo pfi = m_vFrameInfo[iFrameIndex];
		if (!(pfi instanceof JPxPrintPageParser.PxTextFrameInfo))
			throw new IllegalArgumentException("Frame " + iFrameIndex + " isn't a text frame");

		JPxPrintPageParser.PxTextFrameInfo ptfi = (JPxPrintPageParser.PxTextFrameInfo)pfi;
		ptfi.m_strText = strText;
	}

	/**
	 * m_iDx and m_iDy are stored in thousandths of the page width and height. The current offset
	 * is converted to page units, X and Y are added, and the sum is converted back. For example,
	 * page width 2000, dx 100 and X 50 give 200 + 50 = 250, then 250 * 1000 / 2000 = 125.
	 */
	public void RepositionImage(int iFrameIndex, int X, int Y, int iScale) throws Exception
	{
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxPrintPageParser.RepositionImage(" +
				iFrameIndex + "," + X + "," + Y + "," + iScale + ")");

		if (iFrameIndex >= m_iNumFrames || iFrameIndex < 0)
			throw new ArrayIndexOutOfBoundsException("Invalid frame index: " + iFrameIndex);

		JPxPrintPageParser.PxFrameInfo pfi = m_vFrameInfo[iFrameIndex];
		if (!(pfi instanceof JPxPrintPageParser.PxImageFrameInfo))
			throw new IllegalArgumentException("Frame " + iFrameIndex + " isn't an image frame");

		JPxPrintPageParser.PxImageFrameInfo pifi = (JPxPrintPageParser.PxImageFrameInfo)pfi;
		
		// Integer division truncates, so small offsets can drift. With width 1500, dx 1 and X 0, 1
		// * 1500 / 1000 = 1 and 1 * 1000 / 1500 = 0.
		X += (pifi.m_iDx * m_iPageWidth / 1000);
		Y += (pifi.m_iDy * m_iPageHeight / 1000);
	
		pifi.m_iDx = X * 1000 / m_iPageWidth;
		pifi.m_iDy = Y * 1000 / m_iPageHeight;

		// iScale gives only a direction. Below 100 shrinks the scale by 10 to no less than 50,
		// above 100 grows it by 10 to no more than 200, and exactly 100 leaves it unchanged.
		if (iScale < 100)
		{
			pifi.m_iScale -= 10;
			if (pifi.m_iScale < 50)
				pifi.m_iScale = 50;
		}
		else if (iScale > 100)
		{
			pifi.m_iScale += 10;
			if (pifi.m_iScale > 200)
				pifi.m_iScale = 200;
		}
	}

	/**
	 * Feather is always replaced. An empty strEdgeRef leaves style and edge reference alone.
	 * "RECT" and "ELLIP" pick a built-in style and clear the edge reference, and any other value
	 * selects the Edges style with that value as its reference.
	 */
	public void ChangeImageAttributes(int iFrameIndex, String strEdgeRef, int iFeather) throws Exception
	{
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxPrintPageParser.ChangeImageAttributes(" +
				iFrameIndex + "," + "\"" + strEdgeRef + "\"," + iFeather + ")");

		if (iFrameIndex >= m_iNumFrames || iFrameIndex < 0)
			throw new ArrayIndexOutOfBoundsException("Invalid frame index: " + iFrameIndex);

		JPxPrintPageParser.PxFrameInfo pfi = m_vFrameInfo[iFrameIndex];
		if (!(pfi instanceof JPxPrintPageParser.PxImageFrameInfo))
			throw new IllegalArgumentException("Frame " + iFrameIndex + " isn't an image frame");

		JPxPrintPageParser.PxImageFrameInfo pifi = (JPxPrintPageParser.PxImageFrameInfo)pfi;
		pifi.m_iFeather = iFeather;
			
		if (!strEdgeRef.equals(""))
		{
			pifi.m_strEdgeRef = "";
			if (strEdgeRef.equals("RECT"))
				pifi.m_strStyle = "Rectangle";
			else if (strEdgeRef.equals("ELLIP"))
				pifi.m_strStyle = "Ellipse";
			else
			{
				pifi.m_strStyle = "Edges";
				pifi.m_strEdgeRef = strEdgeRef;
			}
		}
	}

	/**
	 * Only the "BORDERS" type does anything; other types pass the index and type checks and return
	 * with no change. For BORDERS, strAttrValue is a fragment of LineBorder elements.
	 */
	public void ChangeFrameAttributes(int iFrameIndex, String strAttrType, String strAttrValue) throws Exception
	{
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxPrintPageParser.ChangeFrameAttributes(" +
				iFrameIndex + "," + "\"" + strAttrType + "\"," + strAttrValue + ")");

		if (iFrameIndex >= m_iNumFrames || iFrameIndex < 0)
			throw new ArrayIndexOutOfBoundsException("Invalid frame index: " + iFrameIndex);

		JPxPrintPageParser.PxFrameInfo pfi = m_vFrameInfo[iFrameIndex];
		if (!(pfi instanceof JPxPrintPageParser.PxImageFrameInfo))
			throw new IllegalArgumentException("Frame " + iFrameIndex + " isn't an image frame");

		JPxPrintPageParser.PxImageFrameInfo pifi = (JPxPrintPageParser.PxImageFrameInfo)pfi;
		
		if (strAttrType.equals("BORDERS"))
		{
			// Wrapping the fragment in one root element lets several sibling LineBorder elements
			// parse as a single document.
			StringBuffer sb = new StringBuffer();
			sb.append("<LineBorders>");
			sb.append(strAttrValue);
			sb.append("</LineBorders>");
			strAttrValue = new String(sb);

			StringReader rdr = new StringReader(strAttrValue);
			InputSource src = new InputSource(rdr);

			DOMParser dp = createParser();
			dp.parse(src);
			// The old borders are cleared only after the parse succeeds, so malformed input throws
			// and leaves them as they were.
			pifi.m_vBorders.removeAllElements();

			NodeList nlBorder = dp.getDocument().getDocumentElement().getElementsByTagName("LineBorder");
			if (null != nlBorder)
			{
				for (int j = 0; j < nlBorder.getLength(); j++)
				{
					Element eBorder = (Element)nlBorder.item(j);
					if (null != eBorder)
					{
						// Uses the same width, opacity and colour defaults as ParseItem.
						int iWidth = parseInt(eBorder.getAttribute("Width"));
						if (iWidth > 0)
						{
							String strOpacity = eBorder.getAttribute("Opacity");
							int iOpacity = 100;
							if (0 != strOpacity.length())
								iOpacity = parseInt(strOpacity);

							int iRed = 0, iGreen = 0, iBlue = 0;
							NodeList nlColor = eBorder.getElementsByTagName("Color");
							if (null != nlColor)
							{
								Element eColor = (Element)nlColor.item(0);
								if (null != eColor)
								{
									iRed = parseInt(eColor.getAttribute("Red"));
									iGreen = parseInt(eColor.getAttribute("Green"));
									iBlue = parseInt(eColor.getAttribute("Blue"));
								}
							}

							pifi.m_vBorders.addElement(new JPxPrintPageParser.PxLineBorder(iWidth, iOpacity, iRed, iGreen, iBlue));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Replaces font, size and colour with no range checks. cTextColor is dereferenced for logging
	 * only when a logger is set.
	 */
	public void ChangeTextAttributes(int iFrameIndex, String strFontName, Color cTextColor, int iPointSize) throws Exception
	{
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxPrintPageParser.ChangeTextAttributes(" +
				iFrameIndex + "," + "\"" + strFontName + "\"," + "{" + cTextColor.getRed() + "," + cTextColor.getGreen() + "," +
				cTextColor.getBlue() + "}," + iPointSize + ")");

		if (iFrameIndex >= m_iNumFrames || iFrameIndex < 0)
			throw new ArrayIndexOutOfBoundsException("Invalid frame index: " + iFrameIndex);

		JPxPrintPageParser.PxFrameInfo pfi = m_vFrameInfo[iFrameIndex];
		if (!(pfi instanceof JPxPrintPageParser.PxTextFrameInfo))
			throw new IllegalArgumentException("Frame " + iFrameIndex + " isn't a text frame");

		JPxPrintPageParser.PxTextFrameInfo ptfi = (JPxPrintPageParser.PxTextFrameInfo)pfi;
		ptfi.m_strFontName = strFontName;
		ptfi.m_iPointSize = iPointSize;
		ptfi.m_cTextColor = cTextColor;
	}

	/**
	 * strAttributes must be a PxTextAttributes element. Each non-empty attribute overrides one
	 * setting, and absent attributes leave the current values alone.
	 */
	public void ChangeTextAttributesEx(int iFrameIndex, String strAttributes) throws Exception
	{
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxPrintPageParser.ChangeTextAttributesEx(" +
				iFrameIndex + "," + "\"" + strAttributes + "\")");

		if (iFrameIndex >= m_iNumFrames || iFrameIndex < 0)
			throw new ArrayIndexOutOfBoundsException("Invalid frame index: " + iFrameIndex);

		JPxPrintPageParser.PxFrameInfo pfi = m_vFrameInfo[iFrameIndex];
		if (!(pfi instanceof JPxPrintPageParser.PxTextFrameInfo))
			throw new IllegalArgumentException("Frame " + iFrameIndex + " isn't a text frame");

		JPxPrintPageParser.PxTextFrameInfo ptfi = (JPxPrintPageParser.PxTextFrameInfo)pfi;

		StringReader rdr = new StringReader(strAttributes);
		InputSource src = new InputSource(rdr);

		DOMParser dp = createParser();
		dp.parse(src);

		Element e = dp.getDocument().getDocumentElement();
		if (!e.getTagName().equals("PxTextAttributes"))
			throw new Exception("Invalid text attributes: " + strAttributes);

		String strFont = e.getAttribute("Font");
		if (0 != strFont.length())
			ptfi.m_strFontName = strFont;

		String strSize = e.getAttribute("Size");
		if (0 != strSize.length())
			ptfi.m_iPointSize = Integer.parseInt(strSize);

		String strRgb = e.getAttribute("Color");
		if (0 != strRgb.length())
		{
			// Color is hexadecimal RRGGBB: "FF8000" gives red 255, green 128 and blue 0.
			int iRgb = Integer.parseInt(strRgb, 16);
			ptfi.m_cTextColor = new Color((iRgb >> 16) & 0xff, (iRgb >> 8) & 0xff, (iRgb >> 0) & 0xff);
		}

		String strStyle = e.getAttribute("Style");
		if (0 != strStyle.length())
		{
			// Style is a bit mask where bit 0 is bold, bit 1 italic, bit 2 underline and bit 3
			// strikeout. "5" sets bold and underline and clears the other two, since all four
			// flags are always rewritten.
			int iStyle = Integer.parseInt(strStyle);
			ptfi.m_iBoldStyle		= (0 != (iStyle & (1 << 0)))? 1 : 0;
			ptfi.m_iItalicStyle		= (0 != (iStyle & (1 << 1)))? 1 : 0;
			ptfi.m_iUnderlineStyle	= (0 != (iStyle & (1 << 2)))? 1 : 0;
			ptfi.m_iStrikeoutStyle	= (0 != (iStyle & (1 << 3)))? 1 : 0;
		}

		String strAlign = e.getAttribute("Alignment");
		if (0 != strAlign.length())
			ptfi.m_iJustification = Integer.parseInt(strAlign);
	}

	/**
	 * Works for either frame kind and checks only the new rectangle against the page.
	 */
	public void MoveFrame(int iFrameIndex, int iLeft, int iTop, int iRight, int iBottom) throws Exception
	{
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxPrintPageParser.MoveFrame(" +
				iFrameIndex + "," + iLeft + "," + iTop + "," + iRight + "," + iBottom + ")");

		if (iFrameIndex >= m_iNumFrames || iFrameIndex < 0)
			throw new ArrayIndexOutOfBoundsException("Invalid frame index: " + iFrameIndex);

		JPxPrintPageParser.PxFrameInfo pfi = m_vFrameInfo[iFrameIndex];
		
		// Requires 0 <= left < width, 0 <= top < height, 0 < right <= width, 0 < bottom <= height,
		// left <= right and top <= bottom. On a 1000 by 800 page, (0,0,1000,800) passes and
		// (0,0,1001,800) throws.
		if 	(
				iLeft > iRight || iLeft < 0 || iLeft >= m_iPageWidth ||
				iTop > iBottom || iTop < 0 || iTop >= m_iPageHeight ||
				iRight <= 0 || iRight > m_iPageWidth ||
				iBottom <= 0 || iBottom > m_iPageHeight
			)
		{
			throw new IllegalArgumentException("Invalid frame position");
		}
		
		pfi.m_iLeft		= iLeft;
		pfi.m_iTop		= iTop;
		pfi.m_iRight	= iRight;
		pfi.m_iBottom   = iBottom;
	}
	
	/**
	 * Parses one PrintItem element and appends the new frame after all existing frames.
	 */
	public void AddPrintItem(int iBeforeItem, String strItemXML) throws Exception
	{
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxPrintPageParser.AddPrintItem(" +
				iBeforeItem + "," + "\"" + strItemXML + "\")");

		// If "<Text" appears with no ">" before it, a ">" is inserted there to close the PrintItem
		// start tag. For example, '<PrintItem Type="Text"<Text .../>' becomes '<PrintItem
		// Type="Text"><Text .../>'.
		int i = strItemXML.indexOf("<Text");
		if (-1 != i)
		{
			String strBeforeText = strItemXML.substring(0, i);
			int j = strBeforeText.lastIndexOf(">");
			if (-1 == j)
			{
				String strText = strItemXML.substring(i);
				strItemXML = strBeforeText + ">" + strText;
				if (null != m_cLogger)
					m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxPrintPageParser: repaired XML: " + strItemXML);
			}
		}

		StringReader rdr = new StringReader(strItemXML);
		InputSource src = new InputSource(rdr);
		DOMParser dp = createParser();
		dp.parse(src);

		Element elem = dp.getDocument().getDocumentElement();
		if (!elem.getTagName().equals("PrintItem"))
			throw new Exception("Print item XML document element is not <PrintItem>");

		// An empty FontName in the item falls back to the current page default font.
		JPxPrintPageParser.PxFrameInfo pfi = ParseItem(elem);

		JPxPrintPageParser.PxFrameInfo[] vNewFrameInfo = new JPxPrintPageParser.PxFrameInfo[m_iNumFrames + 1];
		// Existing frames keep their indices, so related-frame numbers stay valid.
		System.arraycopy(m_vFrameInfo, 0, vNewFrameInfo, 0, m_iNumFrames);
		vNewFrameInfo[m_iNumFrames] = pfi;

		m_iNumFrames++;
		m_vFrameInfo = vNewFrameInfo;
	}

	/**
	 * Removes one frame and renumbers cross-references first. Deleting frame 2 turns a related
	 * index of 2 into -1 and 5 into 4, and leaves 1 unchanged.
	 */
	public void DeleteFrame(int iFrameIndex) throws Exception
	{
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxPrintPageParser.DeleteFrame(" + iFrameIndex + ")");
		
		if (iFrameIndex >= m_iNumFrames || iFrameIndex < 0)
			throw new ArrayIndexOutOfBoundsException("Invalid frame index: " + iFrameIndex);

		for (int i = 0; i < m_iNumFrames; ++i)
		{
			JPxPrintPageParser.PxFrameInfo pfi2 = m_vFrameInfo[i];
			if (pfi2 instanceof JPxPrintPageParser.PxImageFrameInfo)
			{
				JPxPrintPageParser.PxImageFrameInfo pifi2 = (JPxPrintPageParser.PxImageFrameInfo)pfi2;

				if (pifi2.m_iRelatedTextFrame == iFrameIndex)
					pifi2.m_iRelatedTextFrame = -1;
				else if (pifi2.m_iRelatedTextFrame > iFrameIndex)
					--(pifi2.m_iRelatedTextFrame);
			}
			else if (pfi2 instanceof JPxPrintPageParser.PxTextFrameInfo)
			{
				JPxPrintPageParser.PxTextFrameInfo ptfi2 = (JPxPrintPageParser.PxTextFrameInfo)pfi2;

				if (ptfi2.m_iRelatedImageFrame == iFrameIndex)
					ptfi2.m_iRelatedImageFrame = -1;
				else if (ptfi2.m_iRelatedImageFrame > iFrameIndex)
					--(ptfi2.m_iRelatedImageFrame);
			}
		}

		// After the decrement m_iNumFrames is the new length, and the tail copy moves m_iNumFrames
		// - iFrameIndex entries. With 5 frames and index 1, one entry is copied before the gap and
		// three are copied from index 2 into index 1.
		--m_iNumFrames;
		JPxPrintPageParser.PxFrameInfo[] vNewFrameInfo = new JPxPrintPageParser.PxFrameInfo[m_iNumFrames];
		
		if (iFrameIndex > 0)
			System.arraycopy(m_vFrameInfo, 0, vNewFrameInfo, 0, iFrameIndex);

		if (iFrameIndex < m_iNumFrames)
			System.arraycopy(m_vFrameInfo, iFrameIndex + 1, vNewFrameInfo, iFrameIndex, m_iNumFrames - iFrameIndex);

		m_vFrameInfo = vNewFrameInfo;
	}

	/**
	 * Escapes the five XML special characters so the value can go inside a double-quoted
	 * attribute. A string of "a&b" becomes "a&amp;b".
	 */
	private String XMLEscape(String source)
	{
		if (null == source)
			return null;
		
		StringBuffer dest = new StringBuffer(source.length());
		for (int i = 0; i < source.length(); i++)
		{
			char ch = source.charAt(i);
			switch (ch)
			{
				case '&':
					dest.append("&amp;");
					break;
				case '<':
					dest.append("&lt;");
					break;
				case '>':
					dest.append("&gt;");
					break;
				case '\'':
					dest.append("&apos;");
					break;
				case '"':
					dest.append("&quot;");
					break;
				default:
					dest.append(ch);
					break;
			}
		}
		
		return new String(dest);
	}

	/**
	 * True when pfi2's left-right span lies inside pfi1's with 2 units of slack on each side. For
	 * pfi1 spanning 100 to 300, a span of 98 to 302 passes and 97 to 300 fails.
	 */
	private boolean InHorizontalExtent(JPxPrintPageParser.PxFrameInfo pfi1, JPxPrintPageParser.PxFrameInfo pfi2)
	{
		if (pfi2.m_iLeft + 2 >= pfi1.m_iLeft && pfi2.m_iRight - 2 <= pfi1.m_iRight)
			return true;
		else
			return false;
	}

	/**
	 * Same test as InHorizontalExtent on the top-bottom span.
	 */
	private boolean InVerticalExtent(JPxPrintPageParser.PxFrameInfo pfi1, JPxPrintPageParser.PxFrameInfo pfi2)
	{
		if (pfi2.m_iTop + 2 >= pfi1.m_iTop && pfi2.m_iBottom - 2 <= pfi1.m_iBottom)
			return true;
		else
			return false;
	}

	/**
	 * Gap between the facing edges, which is negative when the frames overlap. With frame1
	 * spanning 0 to 100 and frame2 spanning 150 to 200 the result is 50. Equal lefts take the
	 * second branch.
	 */
	private int HorizontalDistance(JPxPrintPageParser.PxFrameInfo frame1, JPxPrintPageParser.PxFrameInfo frame2)
	{
		return (frame1.m_iLeft < frame2.m_iLeft)? frame2.m_iLeft - frame1.m_iRight : frame1.m_iLeft - frame2.m_iRight;
	}

	private int VerticalDistance(JPxPrintPageParser.PxFrameInfo frame1, JPxPrintPageParser.PxFrameInfo frame2)
	{
		return (frame1.m_iTop < frame2.m_iTop)? frame2.m_iTop - frame1.m_iBottom : frame1.m_iTop - frame2.m_iBottom;
	}

	/**
	 * Finds the text frame nearest to an image frame. Text frames inside the image's vertical
	 * extent compete on horizontal gap, and the others inside its horizontal extent compete on
	 * vertical gap. Returns -1 when no text frame qualifies.
	 */
	public int FindAdjacentFrame(int iFrameIndex)
	{
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "PxPrintPageParser.FindAdjacentFrame(" + iFrameIndex + ")");

		if (iFrameIndex >= m_iNumFrames || iFrameIndex < 0)
			throw new ArrayIndexOutOfBoundsException("Invalid frame index: " + iFrameIndex);
		
		JPxPrintPageParser.PxFrameInfo sourceFrame = m_vFrameInfo[iFrameIndex];
		if (!(sourceFrame instanceof JPxPrintPageParser.PxImageFrameInfo))
			throw new IllegalArgumentException("Frame " + iFrameIndex + " isn't an image frame");

		JPxPrintPageParser.PxImageFrameInfo pifiSource = (JPxPrintPageParser.PxImageFrameInfo)sourceFrame;		
		
		int closestHorizontalNeighborIndex = -1;
		int closestHorizontalNeighborDistance = Integer.MAX_VALUE;		
		int closestVerticalNeighborIndex = -1;
		int closestVerticalNeighborDistance = Integer.MAX_VALUE;			
		
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "...Source frame is frame " + iFrameIndex + " at (t,l)x(b,r): (" + sourceFrame.m_iTop + "," + sourceFrame.m_iLeft + ")x(" + sourceFrame.m_iBottom + "," + sourceFrame.m_iRight + ")");

			// For each text frame:
		for (int i = 0; i < m_iNumFrames; ++i)
		{
			JPxPrintPageParser.PxFrameInfo candidateFrame = m_vFrameInfo[i];
			if (!(candidateFrame instanceof JPxPrintPageParser.PxTextFrameInfo))
				continue;
				
			if (null != m_cLogger)
				m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "...Comparing to frame " + i + " at (t,l)x(b,r): (" + candidateFrame.m_iTop + "," + candidateFrame.m_iLeft + ")x(" + candidateFrame.m_iBottom + "," + candidateFrame.m_iRight + ")");

				// If it's in the vertical extent of the source frame:
			if (InVerticalExtent(sourceFrame, candidateFrame))
			{
				if (null != m_cLogger)
					m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "...is within vertical extent");
				
				int dist = HorizontalDistance(sourceFrame, candidateFrame);
				// The strict comparison keeps the lowest index among equal distances.
				if (dist < closestHorizontalNeighborDistance)
				{
					if (null != m_cLogger)
						m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "...is a new closest neighbor at " + dist);
						
					closestHorizontalNeighborDistance = dist;
					closestHorizontalNeighborIndex = i;
				}
			}
			else if (InHorizontalExtent(sourceFrame, candidateFrame))
			{
				if (null != m_cLogger)
					m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "...is within horizontal extent");
				
				int dist =  VerticalDistance(sourceFrame, candidateFrame);
				if (dist < closestVerticalNeighborDistance)
				{
					if (null != m_cLogger)
						m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "...is a new closest neighbor at " + dist);
						
					closestVerticalNeighborDistance = dist;
					closestVerticalNeighborIndex = i;
				}
			}
		}
		
		int closestNeighborIndex = -1;
		if (closestHorizontalNeighborIndex != -1)
		{
			// The horizontal candidate wins only with a strictly smaller gap, so a tie goes to the
			// vertical candidate.
			if (closestVerticalNeighborIndex != -1)
				closestNeighborIndex = (closestHorizontalNeighborDistance < closestVerticalNeighborDistance)? closestHorizontalNeighborIndex : closestVerticalNeighborIndex;
			else
				closestNeighborIndex = closestHorizontalNeighborIndex;
		}
		else
			closestNeighborIndex = closestVerticalNeighborIndex;
			
		if (null != m_cLogger)
			m_cLogger.log(PxUtility.LOG_LEVEL_DEBUG, "...chosen nearest neighbor is " + closestNeighborIndex);
			
		return closestNeighborIndex;
	}
}
