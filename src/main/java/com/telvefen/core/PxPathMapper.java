package com.telvefen.core;

/**
 * This class is used in conjunction with other native code classes to
 * define mapping from virtual resource categories to actual path
 * locations on a machine, in a JNI application.
 *
 */
public class PxPathMapper
{
  /**
   * Address of the native peer, stored by construct() as an int.
   */
  protected int m_pBody;


  public PxPathMapper(String defaultPath)
  {
    super();
    // construct() must run before setDefaultPath and the other native methods, since they act on
    // the peer.
    construct();
    setDefaultPath(defaultPath);
  }


  protected native void construct();

  protected native void destroy();


  /**
   * Retrieves address of corresponding C++ peer object.
   *
   */
  public int getNativeAddress()
  {
    return m_pBody;
  }


  /**
   * Set default base path for file accesses.
   *
   * @param pathBase  the new default base path
   */
  public native void setDefaultPath(String pathBase);

  /**
   * Get default base path for file accesses.
   *
   */
  public native String getDefaultPath();

  /**
   * Define an alternative base path that overrides the default
   * for a given virtual category.
   *
   * @param virtCat  virtual category that is being mapped
   * @param path  actual path for the category
   */
  public native void defineMapping(String virtCat, String path);

  /**
   * Map a virtual path into an actual path, adding basepath
   * determined from mapping for virt cat, or else the default,
   * and an offset off this base, prepending this to the
   * virtual path.
   *
   * @param virtCat  virtual category mapping to use.
   * @param virtPath  path to be mapped. This is added to any basepath required.
   */
  public native String mapPath(String virtCat, String virtPath);



} // PxPathMapper class
