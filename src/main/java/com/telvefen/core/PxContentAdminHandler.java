/*
 * Runs the content administration pages: a menu, a layout setup page and a partner property page,
 * each written as HTML through m_con, plus the form handlers those pages post to. Each form
 * carries a hidden Cmd value that matches one of the on-methods here (UpdateLayout, DeleteLayout,
 * CreateLayout, NewProperty, UpdateProperty, DeleteProperty, SetupPartner). Most forms also carry
 * ZZHandler and ZZCmd fields, and the handlers finish with returnBounce after a successful change.
 * onSetupLayouts compares the layout rows from the database with the .XDF files in the mapped
 * layouts directory. Each layout row's preview image links back to onGetLayoutImage, which renders
 * it through m_cImageSupport.
 */
package com.telvefen.core;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletContext;

/**
 * Class PxContentAdminHandler carries out the content administration commands:
 * setting up layouts and partner properties
 */

public class PxContentAdminHandler extends PxCommandHandler
{
        
                                        /**
                                         * Class Constructor
                                         * @param context the ServletContext object for this servlet
                                         * @param con The PxWebContext object for the current client
                                         * @param db The database connection
                                         * @param cImageSupport The ImageSupport object to use
                                         */
                            public      PxContentAdminHandler   (       ServletContext context,
                                                                        PxWebContext con,Connection db,
                                                                        PxImageSupport cImageSupport)
                                        throws Exception
                                        { super(context,con,db,cImageSupport); }

                                        /**
                                         * Called by PxCommandHandler to receive control after the constructor
                                         * @exception Exception
                                         */
                            public void onCommand()
                                        throws Exception
                                        {
                                            // The default entry point does no work of its own and
                                            // shows the same links as onMenu.
                                            onMenu();
                                        }

                                        /**
                                         * Called by PxCommandHandler when it receives a "Menu"
                                         * @exception Exception
                                         */
                            public void onMenu()
                                        throws Exception
                                        {
                                            // Both links go to ContentAdmin.psp with a Cmd value
                                            // naming one of the two setup pages below.
                                            m_con.printString("<CENTER><H2>Content Administration Menu</h2>\n"
                                                            + "<A HREF=\"ContentAdmin.psp?Cmd=SetupLayouts\">Setup Layouts</A></BR>\n"
                                                            + "<A HREF=\"ContentAdmin.psp?Cmd=SetupPartner\">Setup Partner Properties</A><BR>\n"
                                                            + "</CENTER>");
                                        }

                                        /**
                                         * Get a preview of a layout
                                         * @exception Exception
                                         * @exception SQLException
                                         */
                            public final
                            void        onGetLayoutImage        ()
                                        throws Exception, SQLException
                                        {
                                            // Lyt names the layout file, as onSetupLayouts puts a
                                            // layout's path into the preview URL; width and height
                                            // come from the same URL, which always asks for 96 by
                                            // 96.
                                            String strLyt = getStrParam("Lyt");
                                            int width = getIntParam("width");
                                            int height = getIntParam("height");
                                            String strFmt = getStrParam("fmt");
                                            
                                            // A request with no fmt renders as JPEG, and the same
                                            // string later selects the response content type.
                                            if(null == strFmt)
                                                strFmt = "JPEG";
                                                
                                            // The empty string marks "no padding requested"; the
                                            // small-size check below depends on this exact value.
                                            String strPad = getStrParam("Pad");
                                            if(null == strPad)
                                                strPad = "";
                                                
                                            // Back has no default and may reach getPrintPage as
                                            // null.
                                            String strBack = getStrParam("Back");
                                            
                                            // The fill colour defaults to a grey given as a
                                            // six-digit hex string.
                                            String strFill = getStrParam("Fill");
                                            if(null == strFill)
                                                strFill = "C0C0C0";
                                            String strPrompt = getStrParam("Prompt");
                                            if(null == strPrompt)
                                                strPrompt = "Click to add text";
                                                
                                            // Resolves the layout name under the "layouts"
                                            // mapping; onSetupLayouts maps an empty name the same
                                            // way to get the directory it lists.
                                            String strLayout = m_cMapper.mapPath("layouts",strLyt);
                                            // If either supplied dimension is 96 or less and no padding was given,
                                            // pad with the default fill color
                                            if( (width<=96 && width !=-1 || (height <= 96 && height !=-1)) && strPad.compareTo("")==0 )
                                                strPad = "c0c0c0";
                                                
                                            // The requested width and height are passed twice,
                                            // once on each side of the 0,0 pair. Q and CI come
                                            // straight from the request, and this handler is
                                            // passed as the last argument.
                                            byte[] img = m_cImageSupport.getPrintPage(strLayout,
                                                                                        "",
                                                                                        width,height,
                                                                                        0,0,
                                                                                        width,height,
                                                                                        "",
                                                                                        strPad,
                                                                                        strBack,
                                                                                        strFill,
                                                                                        strPrompt,
                                                                                        strFmt,
                                                                                        getIntParam("Q"),
                                                                                        getStrParam("CI"),
                                                                                        0,-1,
                                                                                        null,
                                                                                        this
                                                                                        );
                                                                        
                                            // A null result means nothing was rendered; the
                                            // exception stops the request before any content type
                                            // is set.
                                            if(null != img)
                                            {
                                                // Sets the content type before writing the bytes, so
                                                // the image is labelled with the format it was asked
                                                // to render in.
                                                m_con.setContentType(getContentType(strFmt));
                                                m_con.returnArray(img);
                                            }
                                            else
                                                throw new Exception("getPrintPage failed");
                                        }

                                            
                            /**
                             * Builds a one-line SELECT with one OPTION per product in vProducts,
                             * in vector order. Only an option whose id equals sel is marked
                             * SELECTED. With sel 0 (new rows) nothing is preselected unless some
                             * product has id 0. An empty vector gives a SELECT with no options.
                             */
                            private
                            String      getProductSelection     (   String strSelectName,
                                                                    Vector vProducts,
                                                                    int sel)
                                        {
                                            // strSelectName goes into the markup unescaped; both
                                            // callers here pass the fixed name "ProductID".
                                            String s = "<SELECT NAME=\"" + strSelectName + "\" SIZE=1>\n";
                                            for(int i=0;i<vProducts.size();i++)
                                            {
                                                PxPrintProduct product = (PxPrintProduct)vProducts.elementAt(i);
                                                // The option value is the numeric product id, so it
                                                // needs no quoting. The description is escaped
                                                // because it is database text shown in the page.
                                                s += "<OPTION VALUE=" + product.getId()
                                                        + (   sel == product.getId()
                                                            ? " SELECTED"
                                                            : ""
                                                          )
                                                        + ">"
                                                        + htmlEscape(product.m_strDescription)
                                                        + "\n";
                                            }
                                            s+= "</SELECT>\n";
                                            return s;
                                        }

                                        /**
                                         * Escape the HTML special characters of a request value before echoing it
                                         */
                            private static
                            String      htmlEscape              (   String s)
                                        {
                                            // A null input comes back as null instead of the text
                                            // "null", so callers that concatenate it still see
                                            // what was stored.
                                            if(null == s)
                                                return s;
                                            // Rebuilds the string one character at a time; any
                                            // character not in the five cases is copied unchanged.
                                            StringBuffer sb = new StringBuffer();
                                            for(int i=0;i<s.length();i++)
                                            {
                                                char c = s.charAt(i);
                                                // Example: a<"b' becomes a&lt;&quot;b&#39;. Escaping
                                                // both quote kinds lets the result sit inside either
                                                // kind of attribute quote.
                                                switch(c)
                                                {
                                                    case '&':  sb.append("&amp;");  break;
                                                    case '<':  sb.append("&lt;");   break;
                                                    case '>':  sb.append("&gt;");   break;
                                                    case '"':  sb.append("&quot;"); break;
                                                    case '\'': sb.append("&#39;");  break;
                                                    default:   sb.append(c);
                                                }
                                            }
                                            return sb.toString();
                                        }
                                        
                                        /**
                                         * Create a new install layout
                                         * @exception Exception
                                         */
                            public void onCreateLayout()
                                        throws Exception
                                        {
                                            // All six values come from the form that
                                            // onSetupLayouts writes for each unused file.
                                            // Description and Path may be null when a field is
                                            // left out.
                                            String strLayoutId = (String)m_con.getParam("LayoutID");
                                            String strPath = (String)m_con.getParam("Path");
                                            String strDesc = (String)m_con.getParam("Description");
                                            String strProduct = (String)m_con.getParam("ProductID");
                                            String w = (String)m_con.getParam("Width");
                                            String h = (String)m_con.getParam("Height");
                                            
                                            // Only a missing LayoutID is caught here. A
                                            // non-numeric LayoutID, ProductID, Width or Height
                                            // makes Integer.parseInt throw NumberFormatException,
                                            // which leaves this method through its throws clause.
                                            if(null != strLayoutId)
                                            {
                                                // A lookup that finds a row means the id is already
                                                // taken, so nothing is created and the admin is told
                                                // to go back.
                                                if(    null
                                                    != PxPrintLayout.getPrintLayoutByLayoutID(
                                                                                m_cDb,
                                                                                Integer.parseInt(strLayoutId)
                                                                                             )
                                                  )
                                                  m_con.printString("That LayoutID is not unique -- it is already used.  Go back and try again.");
                                                else
                                                {  
                                                    // The id is parsed a second time here. ProductID,
                                                    // Width and Height are parsed only now, so a bad one
                                                    // fails after the uniqueness check but before
                                                    // anything is created.
                                                    PxPrintLayout.createNewLayout(m_cDb,
                                                                                  Integer.parseInt(strLayoutId),
                                                                                  strPath,
                                                                                  strDesc,
                                                                                  Integer.parseInt(strProduct),
                                                                                  Integer.parseInt(w),
                                                                                  Integer.parseInt(h));
                                                    // Runs only after a successful create; the error
                                                    // branches print text instead.
                                                    returnBounce();
                                                }
                                            }
                                            else
                                                m_con.printString("LayoutID not supplied for new Layout.  Go back and try again.");
                                        }
                                        
                                        /**
                                         * Delete an installed layout
                                         * @exception Exception
                                         */
                            public void onDeleteLayout()
                                        throws Exception
                                        {
                                            // Comes from the hidden LayoutID field in the Delete
                                            // form of a layout row.
                                            String strLayoutId = (String)m_con.getParam("LayoutID");
                                            if(null != strLayoutId)
                                            {
                                                // The text is parsed as an int before lookup, so a
                                                // non-numeric value throws NumberFormatException
                                                // instead of reaching the "not found" message.
                                                PxPrintLayout layout =  PxPrintLayout.getPrintLayoutByLayoutID(
                                                                                m_cDb,
                                                                                Integer.parseInt(strLayoutId)
                                                                                             );
                                                // At this point strLayoutId has parsed as an int, so
                                                // the not-found message echoes only a number.
                                                if(null != layout)
                                                {
                                                    // returnBounce runs only after delete() returns
                                                    // without an exception.
                                                    layout.delete();
                                                    returnBounce();
                                                }
                                                else
                                                    m_con.printString("LayoutID " + strLayoutId + " not found.");
                                             }
                                             else
                                                m_con.printString("No Layout ID specified.");
                                        }

                                        /**
                                         * Update the information for an exisiting Layout
                                         * @exception Exception
                                         */
                            public void onUpdateLayout()
                                        throws Exception
                                        {
                                            // Comes from the hidden LayoutID field in the Update
                                            // form of a layout row; the other fields come from the
                                            // visible inputs of the same row.
                                            String strLayoutId = (String)m_con.getParam("LayoutID");
                                            if(null != strLayoutId)
                                            {
                                                PxPrintLayout layout =  PxPrintLayout.getPrintLayoutByLayoutID(
                                                                                m_cDb,
                                                                                Integer.parseInt(strLayoutId)
                                                                                             );
                                                // The row must already exist; unlike onCreateLayout,
                                                // nothing is created when the lookup returns null.
                                                if(null != layout)
                                                {
                                                    // Description and Path are copied as given, so a
                                                    // field missing from the request sets that field to
                                                    // null on the loaded object.
                                                    layout.m_strDescription = (String)m_con.getParam("Description");
                                                    layout.m_strPath        = (String)m_con.getParam("Path");
                                                    // The string fields are assigned before these
                                                    // parses. If any number fails, the exception comes
                                                    // before update(), so update() is never called and
                                                    // only the in-memory object holds the new text.
                                                    layout.m_iProductId     = Integer.parseInt((String)m_con.getParam("ProductID"));
                                                    layout.m_iPixelWidth    = Integer.parseInt((String)m_con.getParam("Width"));
                                                    layout.m_iPixelHeight   = Integer.parseInt((String)m_con.getParam("Height"));
                                                    // Every editable field is replaced, not just the
                                                    // ones the admin changed, because the form always
                                                    // posts all of them.
                                                    layout.update();
                                                    returnBounce();
                                                }
                                                else
                                                    m_con.printString("LayoutID " + strLayoutId + " not found.");
                                             }
                                             else
                                                m_con.printString("No Layout ID specified.");
                                        }

                                        /**
                                         * Menu to setup the layouts for this server
                                         * @exception Exception
                                         */
                            public void onSetupLayouts()
                                        throws Exception
                                        {
                                            // The installed layouts come from the database; below
                                            // they are matched against the .XDF files in the
                                            // directory mapped here.
                                            Vector vInstalled = PxPrintLayout.getPrintLayouts(m_cDb);
                                            // An empty name under the "layouts" mapping gives the
                                            // directory itself, which is also shown in the
                                            // headings further down.
                                            String strLayoutPath = m_cMapper.mapPath("layouts","");
                                            File dirLayouts = new File(strLayoutPath);
                                            // File.list returns null when the path is not a
                                            // readable directory, so this page needs the mapped
                                            // layouts path to be a listable directory.
                                            String[] arrFileNames = dirLayouts.list();
                                            // The product list is loaded once and reused for every
                                            // row's selection box, both installed and unused.
                                            Vector vProducts = PxPrintProduct.getPrintProducts(m_cDb,null);
                                            
                                            // The whole page is built in one buffer and written
                                            // with a single printString at the end.
                                            StringBuffer sb = new StringBuffer();
                                            
                                            sb.append("<P ALIGN=RIGHT><A HREF=\"ContentAdmin.psp\">Content Admin Menu</A></P><CENTER><h2>Installed layouts</h2><FONT SIZE=-2>(see bottom of page for XDF files that exist but don't have database entries)</FONT>\n");

                                            sb.append("<TABLE BORDER=1 WIDTH=\"100%\" CELLPADDING=5><TR><TH ALIGN=LEFT>ID</TH><TH ALIGN=LEFT>Preview</TH>\n");
                                            sb.append("<TH ALIGN=LEFT>Description</TH><TH ALIGN=LEFT>Path</TH><TH ALIGN=LEFT>Product</TH><TH ALIGN=LEFT>Width</TH><TH ALIGN=LEFT>Height</TH><TD></TD></TR>\n");
                                            

                                            // Starts with every file whose name ends in .XDF in
                                            // any letter case. Files claimed by an installed
                                            // layout are removed below, so what remains at the end
                                            // are files with no database row.
                                            Vector vLeftovers = new Vector();
                                            // Example: files a.xdf, B.XDF and readme.txt give
                                            // leftovers a.xdf and B.XDF; readme.txt is skipped.
                                            for(int i=0;i<arrFileNames.length;i++)
                                            {
                                                if(arrFileNames[i].toUpperCase().endsWith(".XDF"))
                                                    vLeftovers.addElement(arrFileNames[i]);
                                            }
                                            // Holds the path of each layout that has already
                                            // claimed a file. A later layout with the same path
                                            // then finds no leftover and is labelled a duplicate
                                            // instead of a missing file.
                                            Vector vDups = new Vector();
                                            for(int i=0;i<vInstalled.size();i++)
                                            {
                                                PxPrintLayout layout = (PxPrintLayout)vInstalled.elementAt(i);
                                                sb.append("<TR>");
                                                // The update FORM opens inside the ID cell and stays
                                                // open across the following cells, so the inputs in
                                                // the row are submitted together.
                                                sb.append("<TD ALIGN=LEFT VALIGN=TOP><FORM>" + layout.getId() + "</TD>"); // LayoutID
                                                // The preview is fetched from onGetLayoutImage at 96
                                                // by 96, which meets its small-size test and gets
                                                // the default padding.
                                                sb.append("<TD ALIGN=LEFT VALIGN=TOP><IMG BORDER=1 SRC=\"ContentAdmin.psp?Cmd=GetLayoutImage&Lyt="+htmlEscape(layout.m_strPath)+"&width=96&height=96\"></TD>");
                                                
                                                // These hidden fields belong to the open update
                                                // form. The ZZ pair names this page and command
                                                // again, and is posted along with the update.
                                                sb.append("<INPUT TYPE=HIDDEN NAME=Cmd VALUE=UpdateLayout>");         // Hidden Command
                                                sb.append("<INPUT TYPE=HIDDEN NAME=ZZCmd VALUE=SetupLayouts>");        // Internal redirect
                                                sb.append("<INPUT TYPE=HIDDEN NAME=ZZHandler VALUE=ContentAdmin.psp>"); // redirect to this handler
                                                
                                                // The id is an int from the database, so it is
                                                // written without quotes or escaping.
                                                sb.append("<INPUT TYPE=HIDDEN NAME=LayoutID VALUE=" + layout.getId() + ">"); // hidden LayoutID parameter value
                                                sb.append("<TD ALIGN=LEFT VALIGN=TOP><INPUT TYPE=TEXT NAME=\"Description\" SIZE=20 MAXLENGTH=50 VALUE=\"" + htmlEscape(layout.m_strDescription) + "\"></TD>");
                                                sb.append("<TD ALIGN=LEFT VALIGN=TOP><INPUT TYPE=TEXT NAME=\"Path\" SIZE=30 MAXLENGTH=50 VALUE=\"" + htmlEscape(layout.m_strPath) + "\">");
                                                // strFound holds the matched leftover file name with
                                                // the case it has on disk, or stays null when no
                                                // leftover file has this path.
                                                String strFound = null;
                                                for(int ii=0;ii<vLeftovers.size();ii++)
                                                {
                                                    String s = (String)vLeftovers.elementAt(ii);
                                                    // The match ignores case, so path a.xdf claims the
                                                    // file A.XDF, and the case difference is reported
                                                    // below.
                                                    if(s.equalsIgnoreCase(layout.m_strPath))
                                                    {
                                                        strFound = s;
                                                        // The exact-case database path is recorded, not the
                                                        // file name; the duplicate check below uses
                                                        // contains, which is case-sensitive.
                                                        vDups.add(layout.m_strPath);
                                                        break;
                                                    }
                                                }
                                                // The matched file is removed from the leftovers so
                                                // it is not offered again in the unused-files table
                                                // or claimed by a later layout.
                                                if(null != strFound)
                                                {
                                                    vLeftovers.remove(strFound);
                                                    // Example: path a.xdf matched file A.XDF, so the row
                                                    // shows the on-disk name A.XDF in red.
                                                    if(!(strFound.equals(layout.m_strPath)))
                                                    {
                                                        // strFound is the leftover file name taken from the
                                                        // directory listing.
                                                        sb.append(" <FONT COLOR=\"#ff0000\">(Incorrect case -- db entry is " + htmlEscape(strFound) + ")</FONT>");
                                                    }
                                                }
                                                else
                                                {
                                                    // Example: two layouts both with path a.xdf and a
                                                    // file a.xdf. The first claims the file; the second
                                                    // finds no leftover but its path is in vDups, so it
                                                    // shows "Duplicate entry". A second path differing
                                                    // only in case, such as A.xdf, fails the contains
                                                    // test and shows "File Missing".
                                                    if(vDups.contains(layout.m_strPath))
                                                        sb.append(" <FONT COLOR=\"#ff0000\">(Duplicate entry)</FONT>");
                                                    else
                                                        sb.append(" <FONT COLOR=\"#ff0000\">(File Missing)</FONT>");
                                                }
                                                sb.append("</TD>\n");
                                                // The layout's current product id preselects its
                                                // option.
                                                sb.append("<TD ALIGN=LEFT VALIGN=TOP>" + getProductSelection("ProductID",vProducts,layout.m_iProductId) + "</TD>\n");
                                                sb.append("<TD ALIGN=LEFT VALIGN=TOP><INPUT TYPE=TEXT SIZE=3 NAME=Width VALUE=\"" + layout.m_iPixelWidth + "\"></TD>"); // Width
                                                sb.append("<TD ALIGN=LEFT VALIGN=TOP><INPUT TYPE=TEXT SIZE=3 NAME=Height VALUE=\"" + layout.m_iPixelHeight + "\"></TD>"); // Height

                                                sb.append("<TD ALIGN=LEFT VALIGN=TOP>");
                                                // The update form closes after its Submit cell,
                                                // inside a nested table, so that the Delete button
                                                // can have its own form.
                                                sb.append("<TABLE><TR><TD><INPUT TYPE=SUBMIT VALUE=Update></TD></FORM>");

                                                // A separate form means Delete posts only LayoutID
                                                // and the command fields, not the edited values.
                                                sb.append("<FORM>");
                                                sb.append("<INPUT TYPE=HIDDEN NAME=LayoutID VALUE=" + layout.getId() + ">"); // LayoutID
                                                sb.append("<INPUT TYPE=HIDDEN NAME=Cmd VALUE=DeleteLayout>");      // Hidden Command
                                                sb.append("<INPUT TYPE=HIDDEN NAME=ZZCmd VALUE=SetupLayouts>");    // Internal redirect
                                                sb.append("<INPUT TYPE=HIDDEN NAME=ZZHandler VALUE=ContentAdmin.psp>"); // redirect to this handler
                                                sb.append("<TD><INPUT TYPE=SUBMIT VALUE=Delete></TD></FORM></TR></TABLE>");

                                                sb.append("</TD>");
                                                
                                                sb.append("</TR>\n");
                                            }
                                            
                                            sb.append("</TABLE>\n");
                                            
                                            // Files still in vLeftovers are .XDF files that no
                                            // installed layout's path matched, ignoring case.
                                            if(vLeftovers.size() > 0) // We have some xdfs with no entries in the db
                                            {
                                                sb.append("<BR>\n<h2>Unused layout files in " + htmlEscape(strLayoutPath) + "</h2>\n");
                                                sb.append("<TABLE BORDER=1 WIDTH=\"100%\" CELLPADDING=5><TR><TH ALIGN=LEFT>ID</TH><TH ALIGN=LEFT>Preview</TH>"
                                                         +"<TH ALIGN=LEFT>Description</TH><TH ALIGN=LEFT>Path</TH><TH ALIGN=LEFT>Product</TH><TH ALIGN=LEFT>Width</TH><TH ALIGN=LEFT>Height</TH><TD ALIGN=LEFT></TD></TR>\n");
                                                // Each unused file gets its own create form with an
                                                // empty LayoutID the admin must fill in;
                                                // onCreateLayout rejects an empty LayoutID only when
                                                // the parameter is missing.
                                                for(int i=0;i<vLeftovers.size();i++)
                                                {
                                                    
                                                    String strPath = (String)vLeftovers.elementAt(i);
                                                    // The Path field is filled with the on-disk file
                                                    // name, so a created row matches the file exactly,
                                                    // case included.
                                                    sb.append("<TR><FORM><TD ALIGN=LEFT VALIGN=TOP><INPUT TYPE=TEXT SIZE=3 NAME=LayoutID></TD>"
                                                            + "<TD ALIGN=LEFT VALIGN=TOP><IMG BORDER=1 SRC=\"ContentAdmin.psp?Cmd=GetLayoutImage&Lyt="+htmlEscape(strPath)+"&width=96&height=96\"></TD>"
                                                            + "<INPUT TYPE=HIDDEN NAME=Cmd VALUE=CreateLayout>"                    // Hidden Command
                                                            + "<INPUT TYPE=HIDDEN NAME=ZZCmd VALUE=SetupLayouts>"                    // Internal redirect
                                                            + "<INPUT TYPE=HIDDEN NAME=ZZHandler VALUE=ContentAdmin.psp>"           // redirect to this handler
                                                            + "<TD ALIGN=LEFT VALIGN=TOP><INPUT TYPE=TEXT NAME=\"Description\" SIZE=20 MAXLENGTH=50 VALUE=\"\"></TD>"
                                                            + "<TD ALIGN=LEFT VALIGN=TOP><INPUT TYPE=TEXT NAME=\"Path\" SIZE=30 MAXLENGTH=50 VALUE=\""+htmlEscape(strPath)+"\"></TD>"
                                                            );
                                                    
                                                    // Passing 0 means no option is preselected unless a
                                                    // product has id 0.
                                                    sb.append("<TD ALIGN=LEFT VALIGN=TOP>" + getProductSelection("ProductID",vProducts,0) + "</TD>");
                                                    sb.append("<TD ALIGN=LEFT VALIGN=TOP><INPUT TYPE=TEXT SIZE=3 NAME=Width></TD>" // Width
                                                              +"<TD ALIGN=LEFT VALIGN=TOP><INPUT TYPE=TEXT SIZE=3 NAME=Height></TD>" // Height
                                                              +"<TD ALIGN=LEFT VALIGN=TOP><INPUT TYPE=SUBMIT VALUE=Create></TD></FORM></TR>");
                                                }
                                                sb.append("</TABLE>\n");
                                            }
                                            else
                                            {
                                                // Shown when every .XDF file in the directory is
                                                // claimed by a layout, or when there are none.
                                                sb.append("<H2>No other layout files in " + htmlEscape(strLayoutPath) + "</h2>\n");
                                            }
                                            sb.append("</CENTER>");
                                            
                                            m_con.printString(sb.toString());
                                        }
                                        
                                        /**
                                         * Update a partner property
                                         * @exception Exception
                                         */
                            public void onUpdateProperty()
                                        throws Exception
                                        {
                                            // P holds the partner code posted by the Update form
                                            // that onSetupPartner writes for each property.
                                            String strId = (String)m_con.getParam("P");
                                            if(null != strId)
                                            {
                                                // The partner must already exist; unlike
                                                // onNewProperty, a missing partner only gets a
                                                // message.
                                                PxPartner cPartner = PxPartner.getPartnerByPartnerCode(m_cDb,strId);
                                                if(null != cPartner)
                                                {
                                                    // Name and Value are passed on as received, even
                                                    // when either is missing from the request.
                                                    String strName = (String)m_con.getParam("Name");
                                                    String strValue = (String)m_con.getParam("Value");
                                                    // The property is changed on the loaded object
                                                    // first, and update() then saves the partner.
                                                    cPartner.setProperty(strName,strValue);
                                                    // Saving runs before returnBounce, so the page that
                                                    // is returned to shows the new value.
                                                    cPartner.update();
                                                    returnBounce();
                                                }
                                                else
                                                    m_con.printString("PartnerCode " + htmlEscape(strId) + " not found.");
                                            }
                                            else
                                                m_con.printString("No Partner ID specified.");
                                        }

                                        /**
                                         * Add a new Partner property
                                         * @exception Exception
                                         */
                            public void onNewProperty()
                                        throws Exception
                                        {
                                            // P comes from the free-text PartnerCode field of the
                                            // create form in onSetupPartner.
                                            String strId = (String)m_con.getParam("P");
                                            if(null != strId)
                                            {
                                                PxPartner cPartner = PxPartner.getPartnerByPartnerCode(m_cDb,strId);
                                                // An unknown partner code creates a new partner, so
                                                // one submission can add both a partner and its
                                                // first property.
                                                if(null==cPartner)
                                                   cPartner = new PxPartner(m_cDb,strId);
                                                String strName = (String)m_con.getParam("Name");
                                                String strValue = (String)m_con.getParam("Value");
                                                cPartner.setProperty(strName,strValue);
                                                cPartner.update();
                                                
                                                // The create form has ZZHandler only when a partner
                                                // was already selected. Without it the browser is
                                                // sent back to the plain SetupPartner page instead
                                                // of through returnBounce.
                                                if(null==m_con.getParam("ZZHandler")) // no bounce parameter, so redirect manually
                                                    m_con.redirect("ContentAdmin.psp?Cmd=SetupPartner"); 
                                                else
                                                    returnBounce();
                                            }
                                            else
                                                m_con.printString("No Partner ID specified.");
                                        }

                                        /**
                                         * Delete a Partner property
                                         * @exception Exception
                                         */
                            public void onDeleteProperty()
                                        throws Exception
                                        {
                                            // Comes from the hidden P field of the Delete form of
                                            // a property row.
                                            String strId = (String)m_con.getParam("P");
                                            if(null != strId)
                                            {
                                                PxPartner cPartner = PxPartner.getPartnerByPartnerCode(m_cDb,strId);
                                                if(null != cPartner)
                                                {
                                                    String strName = (String)m_con.getParam("Name");
                                                    // Only Name is needed; the property's value is not
                                                    // read.
                                                    cPartner.removeProperty(strName);
                                                    cPartner.update();
                                                    returnBounce();
                                                }
                                                else
                                                    m_con.printString("PartnerCode " + htmlEscape(strId) + " not found.");
                                            }
                                            else
                                                m_con.printString("No Partner ID specified.");
                                        }

                                        /**
                                         * Setup the properties for a Partner Code
                                         * @exception Exception
                                         */
                            public void onSetupPartner()
                                        throws Exception
                                        {
                                            // The page is written in several printString calls, so
                                            // output already sent stays in place even when a later
                                            // step returns early.
                                            m_con.printString("<P ALIGN=RIGHT><A HREF=\"ContentAdmin.psp\">Content Admin Menu</A></P>");
                                            // Each element is treated as a partner-code string and
                                            // becomes its own button form.
                                            Vector vPartnerCodes = PxPartner.getPartners(m_cDb);

                                            m_con.printString("<TABLE><TR>");
                                            // Example: codes A and B give two buttons; pressing B
                                            // reloads this page with P=B, which selects that
                                            // partner below.
                                            for(int i=0;i<vPartnerCodes.size();i++)
                                            {
                                                String strPartnerCode = (String)vPartnerCodes.elementAt(i);
                                                // Codes are escaped both as the hidden value and as
                                                // the button label, since the same text sits in two
                                                // attributes.
                                                String strForm = "<TD><FORM><INPUT TYPE=HIDDEN NAME=Cmd VALUE=SetupPartner>"
                                                             +  "<INPUT TYPE=HIDDEN NAME=P VALUE=\""+htmlEscape(strPartnerCode)+"\">"
                                                             +  "<INPUT TYPE=SUBMIT VALUE=\""+htmlEscape(strPartnerCode)
                                                             +  "\"></FORM></TD>";
                                                m_con.printString(strForm);
                                            }
                                            m_con.printString("</TR></TABLE>");

                                            // P is the usual parameter; Partner is used as a
                                            // fallback when P is missing.
                                            String strPartnerCode = (String)m_con.getParam("P");
                                            if(null == strPartnerCode) strPartnerCode = (String)m_con.getParam("Partner");

                                            m_con.printString("<h2>Create new Partner and/or Property</h2>"
                                                             + "<TABLE><TR><TH>PartnerCode</TH><TH>Name</TH><TH>Value</TH><TD></TD></TR>"
                                                             + "<TR><FORM><INPUT TYPE=HIDDEN NAME=Cmd VALUE=NewProperty><TD><INPUT TYPE=TEXT NAME=P></TD><TD><INPUT TYPE=TEXT NAME=Name></TD><TD><INPUT TYPE=TEXT NAME=Value></TD>");


                                             // The ZZ fields are added only when a partner is
                                             // selected, so after a create returnBounce can bring
                                             // the admin back to that partner. Without them
                                             // onNewProperty redirects on its own.
                                             if(null != strPartnerCode)
                                             {
                                                    m_con.printString("<INPUT TYPE=HIDDEN NAME=ZZHandler VALUE=ContentAdmin.psp>"
                                                            + "<INPUT TYPE=HIDDEN NAME=ZZCmd VALUE=SetupPartner>"
                                                            + "<INPUT TYPE=HIDDEN NAME=ZZP VALUE=\"" + htmlEscape(strPartnerCode) + "\">");
                                             }
                                             m_con.printString("<TD><INPUT TYPE=SUBMIT VALUE=Create></TD></TR></FORM></TABLE>");

                                            // With no partner selected the page ends after the
                                            // create form; no lookup is made.
                                            if(null == strPartnerCode)
                                               return;

                                            // A code from the request that matches no partner gets
                                            // a message instead of a properties table.
                                            PxPartner cPartner = PxPartner.getPartnerByPartnerCode(m_cDb,strPartnerCode);
                                            if(null == cPartner)
                                            {
                                                m_con.printString("Partner not found:"+htmlEscape(strPartnerCode));
                                                return;
                                            }

                                        // The properties table is built in one buffer and written
                                        // at the end with a single printString.
                                        StringBuffer sb = new StringBuffer("<H2>Existing Properties for "+htmlEscape(strPartnerCode)+"</H2>\n");

                                        // One row is written per property name the partner gives;
                                        // a partner with no properties gets only the header row.
                                        Enumeration e = cPartner.enumProperties();
                                        sb.append("<TABLE BORDER=1 CELLPADDING=5><TR><TH>Name</TH><TH>Value</TH><TD></TD><TD></TD></TR>");
                                        while(e.hasMoreElements())
                                        {
                                                String strProp = (String)e.nextElement();
                                                String strPropHtml = htmlEscape(strProp);
                                                // The Update and Delete forms carry the partner's
                                                // getId() as P, the value onUpdateProperty and
                                                // onDeleteProperty look up by partner code.
                                                String strIdHtml = htmlEscape(String.valueOf(cPartner.getId()));
                                                sb.append("<TR>");
                                                sb.append("<TD>" + strPropHtml + "</TD>");
                                                // Each row has an Update form holding the current
                                                // value in an editable field. The hidden Name means
                                                // only the value can be changed; renaming means
                                                // deleting and creating again.
                                                sb.append(  "<FORM><INPUT TYPE=HIDDEN NAME=Cmd VALUE=UpdateProperty><INPUT TYPE=HIDDEN NAME=P VALUE=\""+strIdHtml+"\">"
                                                        + "<INPUT TYPE=HIDDEN NAME=Name VALUE=\"" + strPropHtml + "\">"
                                                        + "<INPUT TYPE=HIDDEN NAME=ZZHandler VALUE=ContentAdmin.psp>"
                                                        + "<INPUT TYPE=HIDDEN NAME=ZZCmd VALUE=SetupPartner>"
                                                        + "<INPUT TYPE=HIDDEN NAME=ZZP VALUE=\"" + strIdHtml + "\">"
                                                        + "<TD><INPUT TYPE=TEXT SIZE=60 NAME=Value VALUE=\""+htmlEscape(String.valueOf(cPartner.getProperty(strProp)))+"\"></TD>"
                                                        );
                                                sb.append("<TD><INPUT TYPE=SUBMIT VALUE=Update></TD></FORM>");

                                                // The Delete form repeats the hidden fields but has
                                                // no Value input, matching onDeleteProperty, which
                                                // reads only P and Name.
                                                sb.append( "<FORM><INPUT TYPE=HIDDEN NAME=Cmd VALUE=DeleteProperty><INPUT TYPE=HIDDEN NAME=P VALUE=\""+strIdHtml+"\">"
                                                        +  "<INPUT TYPE=HIDDEN NAME=Name VALUE=\"" + strPropHtml + "\">"
                                                        + "<INPUT TYPE=HIDDEN NAME=ZZHandler VALUE=ContentAdmin.psp>"
                                                        + "<INPUT TYPE=HIDDEN NAME=ZZCmd VALUE=SetupPartner>"
                                                        + "<INPUT TYPE=HIDDEN NAME=ZZP VALUE=\"" + strIdHtml + "\">"
                                                        + "<TD><INPUT TYPE=SUBMIT VALUE=Delete></TD></FORM>");

                                                sb.append("</TR>");
                                         }

                                         sb.append("</TABLE>");
                                         // Written only when the partner was found; the earlier
                                         // returns skip this output.
                                         m_con.printString(sb.toString());
                                        }

};
