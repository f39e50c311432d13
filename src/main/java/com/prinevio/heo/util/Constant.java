/*
 * Holds shared integer codes and string keys as static fields, so separate classes compare against
 * one common set of values.
 */
package com.prinevio.heo.util;

public class Constant {

    /**
     * These five final codes are distinct, so a matching value identifies exactly one of them.
     */
    static final public int CREATE_POST_REQUEST = 4740;
    static final public int OPEN_CAMERA = 4741;
    static final public int CHOOSE_FROM_ALBUM = 4742;
    static final public int POP_CLUB_MEMBERS = 4745;
    static final public int POP_ZOOM_IMAGE_ACTIVITY = 4746;

    /**
     * These keys are not final, so any code can reassign them at runtime; each starts equal to its
     * own field name.
     */
    static public String RELOAD_MESSAGE = "RELOAD_MESSAGE";
    static public String RELOAD_UNREAD_COUNT = "RELOAD_UNREAD_COUNT";
    static public String RELOAD_USER_OBJECT = "RELOAD_USER_OBJECT";
    static public String RELOAD_CURRENT_CLUB_OBJECT = "RELOAD_CURRENT_CLUB_OBJECT";
    static public String RELOAD_POST_OBJECT = "RELOAD_POST_OBJECT";

    /**
     * Also not final; 444 and 100 lie outside the 4740–4746 range above, so they differ from those
     * codes.
     */
    static public int CLOSE_APP = 444;

    static public int PRESENT_CLUB_SELECTION_ACTIVITY = 100;
}
