package com.telvefen.core;

/**
 * Encapsulates the different types of files stored in the root directories
 * of active sessions.
 */
class ESessionFileType {
    /**
     * Holds constants only. These codes start at 0, unlike EDirFileType, so the two sets cannot be
     * mixed.
     */
    private ESessionFileType() {}

    public static final int kImage = 0;
    public static final int kJournal = 1;
    public static final int kEdited = 2;
    public static final int kTexture = 3;
    public static final int kPreview = 4;
}
