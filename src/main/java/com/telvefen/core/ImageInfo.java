/*
 * Holds an image URL and caption for an album handler, replacing a null caption with an empty
 * string so readers need no null check.
 */
package com.telvefen.core;

class ImageInfo
{
  public ImageInfo(PxAlbumHandler oParent, String strImageURL, String strImageCaption)
  {
    this.handler = oParent;
    this.m_strImageURL = strImageURL;
    this.m_strImageCaption = strImageCaption;
    if(m_strImageCaption == null) {
      m_strImageCaption = "";
    }
  }

  private final PxAlbumHandler handler;

  public String  m_strImageURL;
  public String  m_strImageCaption;
}
