/*
 * Maps each device ability to the tag rules that describe how to detect it. The map is filled once
 * in a static initializer and read through getTags. A TagRule pairs a TagType, which says what
 * kind of description data to look in, with a name and a value to look for there. Several
 * abilities list more than one rule for the same capability. Both enums also provide all() helpers
 * that return fresh arrays of their constants in declaration order.
 */
package app.upnp.device;

import java.util.HashMap;

/**
 * Abstract only so that it is never instantiated; every member is static or nested, and the table
 * is complete as soon as the class has been initialized.
 */
public abstract class AbilityTable {

    /**
     * Raw HashMap keyed by AbilityType with TagRule[] values, so readers must cast, as getTags
     * does. It is written only inside the static block below, which the JVM runs to completion
     * before any thread can use the class, so every reader sees the full table. Because the field
     * is public and the map mutable, a put from elsewhere would replace an entry for all callers.
     */
    public static final HashMap tagTable = new HashMap();

    static {
        // The three basic media abilities each hold two PROTOCOL_PRESENT rules under
        // ConnectionManager: a general media word ("image" here) and one profile string ("JPEG_SM"
        // here). The audio and video entries below follow the same shape with their own strings.
        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_IMAGE,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_PROTOCOL_PRESENT,"ConnectionManager", "image"),
                        new TagRule(TagType.TAG_TYPE_PROTOCOL_PRESENT,"ConnectionManager", "JPEG_SM")
        });


        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_AUDIO,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_PROTOCOL_PRESENT,"ConnectionManager", "audio"),
                        new TagRule(TagType.TAG_TYPE_PROTOCOL_PRESENT,"ConnectionManager", "MP3")
        });

        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_VIDEO,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_PROTOCOL_PRESENT,"ConnectionManager", "video"),
                        new TagRule(TagType.TAG_TYPE_PROTOCOL_PRESENT,"ConnectionManager", "AVC_MP4_BL_CIF15_AAC_520")
        });

        // Each playlist ability lists three variants of a marker string, all PROTOCOL_PRESENT
        // under ConnectionManager. The audio and video playlist entries below repeat the pattern
        // with AUDIO and VIDEO in place of IMAGE.
        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_IMAGE_PLAY_LIST,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_PROTOCOL_PRESENT,"ConnectionManager", "SEC.COM_PN=SEC_DIDL_S_IMAGE"),
                        new TagRule(TagType.TAG_TYPE_PROTOCOL_PRESENT,"ConnectionManager", "SEC.COM_DIDL_S_IMAGE=1"),
                        new TagRule(TagType.TAG_TYPE_PROTOCOL_PRESENT,"ConnectionManager", "SEC.COM_DIDLSIMAGE=1")
        });

        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_AUDIO_PLAY_LIST,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_PROTOCOL_PRESENT,"ConnectionManager", "SEC.COM_PN=SEC_DIDL_S_AUDIO"),
                        new TagRule(TagType.TAG_TYPE_PROTOCOL_PRESENT,"ConnectionManager", "SEC.COM_DIDL_S_AUDIO=1"),
                        new TagRule(TagType.TAG_TYPE_PROTOCOL_PRESENT,"ConnectionManager", "SEC.COM_DIDLSAUDIO=1")
        });

        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_VIDEO_PLAY_LIST,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_PROTOCOL_PRESENT,"ConnectionManager", "SEC.COM_PN=SEC_DIDL_S_VIDEO"),
                        new TagRule(TagType.TAG_TYPE_PROTOCOL_PRESENT,"ConnectionManager", "SEC.COM_DIDL_S_VIDEO=1"),
                        new TagRule(TagType.TAG_TYPE_PROTOCOL_PRESENT,"ConnectionManager", "SEC.COM_DIDLSVIDEO=1")
        });

        // The TV control entry and the CE control entry below carry rules whose type, name and
        // value are identical, so the rule data alone does not tell these two abilities apart.
        AbilityTable.tagTable.put(AbilityType.SMART_ABILITY_TYPE_SUPPORT_TV_CONTROL,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_DEVICE_DESC,"asf:X_productType", ""),
        });

        AbilityTable.tagTable.put(AbilityType.SMART_ABILITY_TYPE_SUPPORT_CE_CONTROL,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_DEVICE_DESC,"asf:X_productType", ""),
        });

        // ACTION_DESC rules name a UPnP service and an action within it: here the CreateObject
        // action of ContentDirectory, and Search in the next entry.
        AbilityTable.tagTable.put(AbilityType.DMS_ABILITY_TYPE_SUPPORT_RECEIVE,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_ACTION_DESC,"ContentDirectory", "CreateObject"),
        });

        AbilityTable.tagTable.put(AbilityType.DMS_ABILITY_TYPE_SUPPORT_SEARCH,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_ACTION_DESC,"ContentDirectory", "Search"),
        });

        // DEVICE_DESC rules name an element of the device description and the value to look for in
        // it. This entry uses the sec:ProductCap element with the value navigateinpause.
        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_PAUSE,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_DEVICE_DESC,"sec:ProductCap", "navigateinpause"),
        });

        // From here on the service names carry a ":1" suffix (AVTransport:1, RenderingControl:1),
        // unlike the ContentDirectory rules. The strings are stored verbatim, so a new rule for
        // one of these services should copy the existing spelling exactly.
        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_SLIDESHOW,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_ACTION_DESC,"AVTransport:1", "X_SetSlideShowEffectHint"),
        });

        // Setting and getting the aspect ratio are separate abilities, each with its own action
        // name under RenderingControl:1.
        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_SET_ASPECT_RATIO,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_ACTION_DESC,"RenderingControl:1", "X_SetAspectRatio"),
        });

        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_GET_ASPECT_RATIO,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_ACTION_DESC,"RenderingControl:1", "X_GetAspectRatio"),
        });

        // The three 360-view abilities (move, zoom, origin) each map to one RenderingControl:1
        // action with a matching name.
        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_MOVE_360_VIEW,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_ACTION_DESC,"RenderingControl:1", "X_Move360View"),
        });

        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_ZOOM_360_VIEW,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_ACTION_DESC,"RenderingControl:1", "X_Zoom360View"),
        });

        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_ORIGIN_360_VIEW,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_ACTION_DESC,"RenderingControl:1", "X_Origin360View"),
        });

        // Caption control and caption-state query are likewise split into two abilities with one
        // action each.
        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_CONTROL_CAPTION,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_ACTION_DESC,"RenderingControl:1", "X_ControlCaption"),
        });

        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_GET_CAPTION_STATE,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_ACTION_DESC,"RenderingControl:1", "X_GetCaptionState"),
        });

        // Zoom, rotate, move, seek, web play and the two SPC abilities below all use the
        // sec:ProductCap element and differ only in the value, for example imagezoom here and
        // imagerotate next.
        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_ZOOM,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_DEVICE_DESC,"sec:ProductCap", "imagezoom"),
        });

        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_ROTAT,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_DEVICE_DESC,"sec:ProductCap", "imagerotate"),
        });

        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_MOVE,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_DEVICE_DESC,"sec:ProductCap", "imagemove"),
        });

        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_SEEK,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_DEVICE_DESC,"sec:ProductCap", "seektrack_nr"),
        });

        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_WEB_PLAY,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_DEVICE_DESC,"sec:ProductCap", "weburiplayable"),
        });

        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_SPC_IMAGEZOOM,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_DEVICE_DESC,"sec:ProductCap", "imageviewcontrol"),
        });

        AbilityTable.tagTable.put(AbilityType.DMR_ABILITY_TYPE_SUPPORT_SPC_SLIDESHOW,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_DEVICE_DESC,"sec:ProductCap", "slideshow"),
        });

        // The device-identity checks use plain description elements rather than sec: ones, here
        // manufacturer with one value.
        AbilityTable.tagTable.put(AbilityType.ALLSHARE_ABILITY_TYPE_IS_SAMSUNG_DEV,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_DEVICE_DESC,"manufacturer", "samsung"),
        });

        // The only DEVICE_DESC entry with two rules: it checks the same value "tv" against two
        // different elements, manufacturer and modelDescription.
        AbilityTable.tagTable.put(AbilityType.ALLSHARE_ABILITY_TYPE_IS_TV_DEV,
                new TagRule[]{
                        new TagRule(TagType.TAG_TYPE_DEVICE_DESC,"manufacturer", "tv"),
                        new TagRule(TagType.TAG_TYPE_DEVICE_DESC,"modelDescription", "tv"),
        });
    }

    /**
     * Looks up the rules for one ability by casting the raw map value. It returns null for any
     * type that was never put into the table; with the entries above, that means IS_LOCAL_DEV and
     * INVALID, so callers must handle null. The returned array is the one stored in the map, so
     * writing into it changes the table for every later caller.
     */
    public static TagRule[] getTags(AbilityType abilityType) {
        return (TagRule[])AbilityTable.tagTable.get(abilityType);
    }

    /**
     * Immutable triple describing one detection rule. The fields are public and final, and the
     * constructor stores its arguments exactly as given, including null or empty strings.
     */
    public static class TagRule{
        public final TagType tagType;
        public final String tagName;
        public final String tagValue;
        public TagRule(TagType tagType, String name, String value){
            this.tagType = tagType;
            this.tagName = name;
            this.tagValue = value;
        }
    };

    /**
     * Kinds of source a rule refers to. In the table, DEVICE_DESC pairs an element name with a
     * value, ACTION_DESC pairs a service with an action, and PROTOCOL_PRESENT pairs a service with
     * a string. TAG_TYPE_INVALID appears in no table entry.
     */
    static public enum TagType {
        TAG_TYPE_DEVICE_DESC,
        TAG_TYPE_ACTION_DESC,
        TAG_TYPE_PROTOCOL_PRESENT,
        TAG_TYPE_INVALID;
        /**
         * Builds a new array on each call, holding the same constants in the same order as
         * values(), so a caller may change its copy without affecting anyone else.
         */
        public static TagType[] all() {
            return new TagType[]{
                    TagType.TAG_TYPE_DEVICE_DESC,
                    TagType.TAG_TYPE_ACTION_DESC,
                    TagType.TAG_TYPE_PROTOCOL_PRESENT,
                    TagType.TAG_TYPE_INVALID
            };
        }
    }
    /**
     * Every ability that can be queried; all of them except IS_LOCAL_DEV and INVALID have an entry
     * in tagTable. The prefixes group related constants, but lookup uses only the constant itself.
     */
    static public enum AbilityType {
        DMS_ABILITY_TYPE_SUPPORT_RECEIVE,
        DMS_ABILITY_TYPE_SUPPORT_SEARCH,
        DMR_ABILITY_TYPE_SUPPORT_IMAGE,
        DMR_ABILITY_TYPE_SUPPORT_AUDIO,
        DMR_ABILITY_TYPE_SUPPORT_VIDEO,
        DMR_ABILITY_TYPE_SUPPORT_IMAGE_PLAY_LIST,
        DMR_ABILITY_TYPE_SUPPORT_AUDIO_PLAY_LIST,
        DMR_ABILITY_TYPE_SUPPORT_VIDEO_PLAY_LIST,
        DMR_ABILITY_TYPE_SUPPORT_ZOOM,
        DMR_ABILITY_TYPE_SUPPORT_ROTAT,
        DMR_ABILITY_TYPE_SUPPORT_MOVE,
        DMR_ABILITY_TYPE_SUPPORT_SEEK,
        DMR_ABILITY_TYPE_SUPPORT_PAUSE,
        DMR_ABILITY_TYPE_SUPPORT_SLIDESHOW,
        DMR_ABILITY_TYPE_SUPPORT_WEB_PLAY,
        DMR_ABILITY_TYPE_SUPPORT_SPC_IMAGEZOOM,
        DMR_ABILITY_TYPE_SUPPORT_SPC_SLIDESHOW,
        DMR_ABILITY_TYPE_SUPPORT_SET_ASPECT_RATIO,
        DMR_ABILITY_TYPE_SUPPORT_GET_ASPECT_RATIO,
        DMR_ABILITY_TYPE_SUPPORT_MOVE_360_VIEW,
        DMR_ABILITY_TYPE_SUPPORT_ZOOM_360_VIEW,
        DMR_ABILITY_TYPE_SUPPORT_ORIGIN_360_VIEW,
        DMR_ABILITY_TYPE_SUPPORT_CONTROL_CAPTION,
        DMR_ABILITY_TYPE_SUPPORT_GET_CAPTION_STATE,
        SMART_ABILITY_TYPE_SUPPORT_TV_CONTROL,
        SMART_ABILITY_TYPE_SUPPORT_CE_CONTROL,
        ALLSHARE_ABILITY_TYPE_IS_SAMSUNG_DEV,
        ALLSHARE_ABILITY_TYPE_IS_TV_DEV,
        ALLSHARE_ABILITY_TYPE_IS_LOCAL_DEV,
        ALLSHARE_ABILITY_TYPE_INVALID;

        /**
         * Returns a fresh array of all 30 constants in declaration order, the same as values(). A
         * constant added to the enum must also be added here, or it will be missing from this
         * result.
         */
        public static AbilityType[] all() {
            return new AbilityType[]{
                    AbilityType.DMS_ABILITY_TYPE_SUPPORT_RECEIVE,
                    AbilityType.DMS_ABILITY_TYPE_SUPPORT_SEARCH,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_IMAGE,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_AUDIO,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_VIDEO,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_IMAGE_PLAY_LIST,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_AUDIO_PLAY_LIST,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_VIDEO_PLAY_LIST,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_ZOOM,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_ROTAT,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_MOVE,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_SEEK,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_PAUSE,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_SLIDESHOW,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_WEB_PLAY,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_SPC_IMAGEZOOM,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_SPC_SLIDESHOW,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_SET_ASPECT_RATIO,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_GET_ASPECT_RATIO,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_MOVE_360_VIEW,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_ZOOM_360_VIEW,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_ORIGIN_360_VIEW,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_CONTROL_CAPTION,
                    AbilityType.DMR_ABILITY_TYPE_SUPPORT_GET_CAPTION_STATE,
                    AbilityType.SMART_ABILITY_TYPE_SUPPORT_TV_CONTROL,
                    AbilityType.SMART_ABILITY_TYPE_SUPPORT_CE_CONTROL,
                    AbilityType.ALLSHARE_ABILITY_TYPE_IS_SAMSUNG_DEV,
                    AbilityType.ALLSHARE_ABILITY_TYPE_IS_TV_DEV,
                    AbilityType.ALLSHARE_ABILITY_TYPE_IS_LOCAL_DEV,
                    AbilityType.ALLSHARE_ABILITY_TYPE_INVALID
            };
        }
    }
}
