package com.telvefen.core;

/**
 * Encapsulates the different types of files stored in the root directories
 * of active sessions.
 */
public class EDirFileType {
    /**
     * Holds constants only and is never instantiated; the values are file type codes, numbered
     * from 1 with no gaps.
     */
    private EDirFileType() {}

    /** The type of this file is a photo or image. */
    public static final int kImage = 1;
    /** The type of this file is an alpha image. */
    public static final int kAlpha = 2;
    /** The type of this file is a texture. */
    public static final int kTexture = 3;
    /** The file is a template used to create albums. */
    public static final int kTemplate = 4;
    /** The file is an image of a texture. */
    public static final int kTextureImage = 5;
    /** The file describes a CoolEdge object. */
    public static final int kCoolEdges = 6;
}
