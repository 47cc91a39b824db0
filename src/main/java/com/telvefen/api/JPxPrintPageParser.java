package com.telvefen.api;

import java.awt.Color;
import java.util.Vector;

//-------------------------------------------------------------
// JPxPrintPageParser  
// 
// Interface to be implemented by an object used to parser the
//    metadata for a TelveFen Print Page.
//
//-------------------------------------------------------------
public interface JPxPrintPageParser 
{
    public static class PxLineBorder
    {
        public PxLineBorder(int iWidth, int iOpacity,
                            int iRed, int iGreen, int iBlue)
        {
            m_width = iWidth;
            m_opacity = iOpacity;
            // new Color throws IllegalArgumentException when any of red, green or blue is outside
            // 0 to 255.
            m_color = new Color(iRed, iGreen, iBlue);
        }
        public int m_width;
        public int m_opacity;
        public Color m_color;
    }
    
    //-----------------------------------------------------------
    // PxFrameInfo :  Information present for all frame types
    //-----------------------------------------------------------
    public static class PxFrameInfo
    {
        public int m_iFrameType;    // image or text frame
        public int m_iLeft;         // Pixel offsets at the scaled frame
        public int m_iTop;          //   resolution (i.e. page size) for where
        public int m_iRight;        //   the image would be placed on a
        public int m_iBottom;       //   scaled displayed page
        /**
         * These flag fields are ints used as booleans: zero means false and any other value means
         * true.
         */
        public int m_iMoveable;     //   True if the user can move this image
        public int m_iResizeable;   //   True if the user can resize this image
        public int m_iFixedAspect;  //   True if aspect ratio must be kept 
                                    //       when resizing (i.e. for auto placing
                                    //       see above)
        public int m_iRotate;       // True if rotation is allowed
        public int m_iStatic;       // True if never editable
        public int m_iShowFrame;    // True if frame is shown (note, in some templates
                                    //   this may be false.  If false, a text frame
                                    //   should not be editable.  However, an image
                                    //   frame is editable if it has some interior frame.
        public int m_iIgnoreMargins;// True if auto fill should ignore margins
                                    //  (i.e. image must fill the frame)
            
    }
    
    //-----------------------------------------------------------
    // PxImageFrameInfo :  Additional information for Images
    //-----------------------------------------------------------
    public static class PxImageFrameInfo extends PxFrameInfo
    {
        public PxImageFrameInfo()
        {
            // Each subclass constructor sets its own frame type, so the plain PxFrameInfo base
            // leaves m_iFrameType at 0.
            m_iFrameType = IMAGE_FRAME;
            // -1 means no related text frame; the field comment treats only values above 0 as a
            // link.
            m_iRelatedTextFrame = -1;
            // Starts as an empty Vector rather than null, so borders can be added straight away.
            m_vBorders = new Vector();
        }
        public String m_strStyle;  // The style of this image frame
        public String m_strImageRef;  // Reference Url of the image displayed (user id included)
        public String m_strEdgeRef;  // Edge effect applied to image
        public int m_iFeather;      // Feathered edge
        public int m_iRotate;    // Degrees of rotation for image
        public int m_iFill;      // Fill algorithm
        public int m_iScale;     // Scale factor (% of fit in frame)
        public int m_iDx;        // x offset for image
        public int m_iDy;        // y offset for image
        /**
         * Index 0 is neither -1 nor above 0, so treat the link as present only when the value is
         * greater than 0.
         */
        public int m_iRelatedTextFrame; //  > 0 If there is a text frame 
										//    associated with this frame
										//    (for title pages).                
        public Vector m_vBorders; // Vector of PxLineBorder   
    }
    
    //-----------------------------------------------------------
    // PxTextFrameInfo :  Additional information for Text 
    //-----------------------------------------------------------
    public static class PxTextFrameInfo extends PxFrameInfo
    {
        public PxTextFrameInfo()
        {
            m_iFrameType = TEXT_FRAME;
            // -1 means no related image frame, the same rule as m_iRelatedTextFrame.
            m_iRelatedImageFrame = -1;
        }

        public String m_strText;   // Actual text in printed output
        public int m_iJustification; // Text justification
        public String m_strBorderType; // Type (style) of border
        public int m_iBorderLeft;    // Width (px) of left border
        public int m_iBorderTop;     // Width (px) of top border
        public int m_iBorderRight;   // Width (px) of right border
        public int m_iBorderBottom;  // Width (px) of bottom border
        public String m_strFontName; // Name of font
        public int m_iPointSize;     // Size of font
        /**
         * These style fields use -1 for unchanged, 0 for off and 1 for on.
         */
        public int m_iBoldStyle;     // -1 = unchanged
        public int m_iItalicStyle;   //  0 = off
        public int m_iUnderlineStyle;//  1 = on
        public int m_iStrikeoutStyle;
        public Color m_cTextColor;   // Text color
        public String m_strClipArtRef; // Clip Art (gradient) ref   
		public int m_iRelatedImageFrame;    //  > 0 If there is an image frame 
											//    associated with this frame
											//    (for title pages).                
    }
    
    // Frame type flags
    public static int IMAGE_FRAME = 1;
    public static int TEXT_FRAME = 2;

    /**
     * TYPE_MASK is 3, so masking with it keeps the IMAGE_FRAME and TEXT_FRAME bits and clears
     * FLOATING_FRAME; for example, 8 OR 1 = 9, and 9 AND 3 = 1.
     */
    public static int FLOATING_FRAME = 8;
    public static int TYPE_MASK = 3;
    
    /**
     * Loads the page from XML; the getters and editing calls below work on the page loaded here.
     */
    void Initialize(String strXML) 
    		throws Exception;
    
    String GetXML()
    		throws Exception;

    String GetXMLEx(boolean bIncludeHeader)
    		throws Exception;

    int GetFrameCount();
    String GetLayoutId();
    String GetBackground();
    
    int GetPageHeight();
    int GetPageWidth();
    
    /**
     * Check m_iFrameType before casting the result to PxImageFrameInfo or PxTextFrameInfo.
     */
    PxFrameInfo  GetFrameInfo(int iIndex)
    		throws Exception; /* returns a PxFrameInfo, PxImageFrameInfo, 
    					or PxTextFrameInfo */
    
    //-----------------------------------------------------------
    // Page Editing Functions 
    //-----------------------------------------------------------
    void ChangeLayout(String strLayoutXML, 
                      boolean bKeepBackground, boolean bKeepFrames)
    		throws Exception;

    void ChangeLayoutId(String strNewLayoutId);

    void ChangeBackground(String strBackground)
    		throws Exception;
    void RemoveContent()
    		throws Exception;
    
    void AddImageToFrame(int iFrameIndex, 
                         String strImageRef)
           throws Exception;
    
    void AddTextToFrame(int iFrameIndex,
                        String strText)
           throws Exception;
                        
    void RepositionImage(int iFrameIndex,
                         int iDx, int iDy, int iScale)
           throws Exception;

    void ChangeImageAttributes(int iFrameIndex,
                               String strEdgeEffect,
                               int iFeatherWidth)
           throws Exception;

    void ChangeTextAttributes(int iFrameIndex,
                              String strFont, Color cTextColor, 
                              int iFontSize)
           throws Exception;

    void ChangeTextAttributesEx(int iFrameIndex,
                              String strTextParameterList)
           throws Exception;

    void MoveFrame(int iFrameIndex, int iLeft, int iTop,
                   int iRight, int iBottom)
           throws Exception;

    void AddPrintItem(int iFrameIndex,
                      String strItemXML)
           throws Exception;
           
    void DeleteFrame(int iFrameIndex)
           throws Exception;
           
    void ChangeFrameAttributes(int iFrameIndex,
                              String strParamName,
                              String strParamValue)
           throws Exception;
}
