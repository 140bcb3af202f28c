/*
 * Groups the browse-model types used for UPnP content: resource, container, item-detail and
 * browse-result holders, a typed media item built from a ContentItem, and a playable item
 * description built from Metadata. MediaItem and MediaItemInfo are the two conversion points, and
 * the rest are plain holders. Their list getters hand back the live lists, so a caller that adds
 * to a returned list changes the holder. A shared logger records conversion errors, and ItemType
 * classifies items, defaulting to ITEM_UNKNOWN.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import app.icon.IconInfo;
import app.support.Logger;

public abstract class ItemInfo {

    /**
     * MediaItem reports unrecognized positions through this logger via getLog.
     */
    public static final Logger LOG = Logger.create2("ItemInfo", "UPNP");

    public static Logger getLog() {
        return ItemInfo.LOG;
    }

    /**
     * Describes one playable resource; every field, including duration and size, is kept as the
     * string given to the constructor, with no parsing or checking.
     */
    public static class ResourceInfo {

        public String id;
        public String title;
        public String duration;
        public String protocolInfo;
        public String size;

        public ResourceInfo(final String id, final String title, final String duration, final String protocolInfo, final String size) {
            this.id = id;
            this.title = title;
            this.duration = duration;
            this.protocolInfo = protocolInfo;
            this.size = size;
        }

        public String getDuration() {
            return this.duration;
        }

        public String getId() {
            return this.id;
        }

        public String getProtocolInfo() {
            return this.protocolInfo;
        }

        public String getSize() {
            return this.size;
        }

        public String getTitle() {
            return this.title;
        }
    }

    /**
     * A browse container whose children list is created once and never replaced, though its
     * contents can change through getChildren.
     */
    public static class ContainerInfo {
        public final List children = new ArrayList();
        public String id;
        public String title;

        public ContainerInfo(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Static accessors that MediaItem uses to read a container's title and to blank it out.
         */
        public static String readTitle(final ContainerInfo container) {
            return container.title;
        }

        public static void writeTitle(final ContainerInfo container, final String title) {
            container.title = title;
        }

        public String getId() {
            return this.id;
        }

        public List getChildren() {
            return this.children;
        }

        public String getTitle() {
            return this.title;
        }
    }

    /**
     * Base for items that carry an ItemType; until setItemType is called the type is ITEM_UNKNOWN.
     */
    public abstract static class TypedItem {
        public ItemType itemType = ItemType.ITEM_UNKNOWN;


        public ItemType getItemType() {
            return this.itemType;
        }

        public void setItemType(final ItemType itemType) {
            this.itemType = itemType;
        }

    }

    /**
     * Mutable metadata record; size starts at 0 and resources at an empty list, but setResources
     * accepts any list, including null, which getResources then returns.
     */
    public static class ItemDetails {

        public String id;
        public String description;
        public String date;
        public String album;
        public String year;
        public String genre;
        public String artist;
        public String creator;
        public String rating;
        public long size = 0L;
        public String parentId;
        public List resources = new ArrayList();

        public List getResources() {
            return this.resources;
        }

        public String getDate() {
            return this.date;
        }

        public String getDescription() {
            return this.description;
        }

        public String getCreator() {
            return this.creator;
        }

        public String getAlbum() {
            return this.album;
        }

        public String getArtist() {
            return this.artist;
        }

        public String getId() {
            return this.id;
        }

        public String getGenre() {
            return this.genre;
        }

        public long getSize() {
            return this.size;
        }

        public String getParentId() {
            return this.parentId;
        }

        public void setResources(final List resources) {
            this.resources = resources;
        }

        public void setDate(final String date) {
            this.date = date;
        }

        public void setDescription(final String description) {
            this.description = description;
        }

        public void setCreator(final String creator) {
            this.creator = creator;
        }

        public void setYear(final String year) {
            this.year = year;
        }

        public void setArtist(final String artist) {
            this.artist = artist;
        }

        public void setId(final String id) {
            this.id = id;
        }

        public void setGenre(final String genre) {
            this.genre = genre;
        }

        public void setSize(final long size) {
            this.size = size;
        }

        public void setRating(final String rating) {
            this.rating = rating;
        }

        public void setParentId(final String parentId) {
            this.parentId = parentId;
        }

        public ItemDetails() {
        }
    }

    /**
     * Result of one browse: id starts as an empty string and both lists start empty, so callers
     * can add to them without null checks.
     */
    public static class BrowseResult {
        public String id = "";
        public List<IconInfo> items = new ArrayList<>();
        public List<MediaItem> containers = new ArrayList<>();

        public List<MediaItem> getContainers() {
            return this.containers;
        }

        public String getId() {
            return this.id;
        }

        public List<IconInfo> getItems() {
            return this.items;
        }

        public BrowseResult() {
        }
    }

    /**
     * Typed media item whose fields are all filled once, in the constructor, from a ContentItem.
     */
    public static class MediaItem extends TypedItem {
        public String displayName;
        public List genres = new ArrayList();
        public List resources = new ArrayList();
        public List<ItemDetails> tags = new ArrayList<>();
        public List<ItemDetails> albumArts = new ArrayList<>();
        public String id;
        public String parentId;
        public String creator;
        public String title;
        public String date;

        public MediaItem(final ContentItem item) {
            // The item's position chooses the type: 0 is image, 1 audio, 2 video. Any other value,
            // such as 3, only logs an error, and the type stays at its ITEM_UNKNOWN default.
            if (item.getPosition() == 0) {
                this.setItemType(ItemType.ITEM_IMAGE);
            } else if (item.getPosition() == 1) {
                this.setItemType(ItemType.ITEM_AUDIO);
            } else if (item.getPosition() == 2) {
                this.setItemType(ItemType.ITEM_VIDEO);
            } else {
                ItemInfo.getLog().errorAndStore("MediaItem", "Incompatible type!");
            }
            // Fields are copied by what the code reads, not by matching names: name becomes id,
            // uri becomes parentId, parentId becomes creator, path becomes title and description
            // becomes date. Each null becomes an empty string.
            this.id = ((item.getName() != null) ? item.getName() : "");
            this.parentId = ((item.getUri() != null) ? item.getUri() : "");
            this.creator = ((item.getParentId() != null) ? item.getParentId() : "");
            this.title = ((item.getPath() != null) ? item.getPath() : "");
            this.date = ((item.getDescription() != null) ? item.getDescription() : "");
            // The ContentItem's type value, when present, becomes the single entry of albumArts;
            // otherwise albumArts stays empty.
            if (item.getType() != null) {
                this.albumArts.add(item.getType());
            }
            // Each child container is added to resources as the same object, not a copy. A null
            // title is replaced with an empty string on that shared object, so the caller's
            // ContainerInfo instances change as well.
            if (item.getChildren() != null) {
                final List<ContainerInfo> list = item.getChildren();
                for (final ContainerInfo container : list) {
                    if (ContainerInfo.readTitle(container) == null) {
                        ContainerInfo.writeTitle(container, "");
                    }
                    this.resources.add(container);
                }
            }
            // Attribute details are appended in the order the ContentItem returns them; a null
            // list leaves tags empty.
            if (item.getAttributes() != null) {
                this.tags.addAll(item.getAttributes());
            }
        }

        public String getId() {
            return this.id;
        }

        public String getTitle() {
            return this.title;
        }

        public String getParentId() {
            return this.parentId;
        }

        public List getResources() {
            return this.resources;
        }

        public List<ItemDetails> getTags() {
            return this.tags;
        }

        public List<ItemDetails> getAlbumArts() {
            return this.albumArts;
        }

        public String getCreator() {
            return this.creator;
        }

        public String getDate() {
            return this.date;
        }

        public void setDisplayName(final String displayName) {
            this.displayName = displayName;
        }

    }

    /**
     * Item description used as the item argument of MediaPlayerControl's playback, next-URI and
     * prefetch calls. When built from Metadata, resources holds the metadata's caption list
     * entries.
     */
    public static class MediaItemInfo {
        public String id;
        public String albumArtPath;
        public List resources = new ArrayList();
        public String title;
        public String subtitlePath;
        public String contentAttr;
        public String mimeType;

        public MediaItemInfo() {

        }

        /**
         * Only non-null metadata values are assigned, and absent ones leave their fields null. id
         * and albumArtPath are never set here.
         */
        public MediaItemInfo(Metadata metadata) {
            if (metadata.getTitle() != null) {
                title = metadata.getTitle();
            }
            if (metadata.getSubtitlePath() != null) {
                subtitlePath = metadata.getSubtitlePath();
            }
            if (metadata.getContentAttr() != null) {
                contentAttr = metadata.getContentAttr();
            }
            if (metadata.getMimeType() != null) {
                mimeType = metadata.getMimeType();
            }
            // An empty caption list is treated like a null one and leaves resources empty.
            if (metadata.getCaptionList() != null && !metadata.getCaptionList().isEmpty()) {
                this.resources.addAll(metadata.getCaptionList());
            }
        }

        public String getAlbumArtPath() {
            return this.albumArtPath;
        }

        public List getResources() {
            return this.resources;
        }

        public String getContentAttr() {
            return this.contentAttr;
        }

        public String getId() {
            return this.id;
        }

        public String getMimeType() {
            return this.mimeType;
        }

        public String getSubtitlePath() {
            return this.subtitlePath;
        }

        public String getTitle() {
            return this.title;
        }

        /**
         * Derived from the current mimeType on each call, so a later setMimeType changes the
         * result.
         */
        public String getUpnpClass() {
            return toUpnpClass(this.getMimeType());
        }

        /**
         * Picks a UPnP class by substring, testing image, then audio, then video. For example,
         * image/jpeg gives the photo class and video/mp4 the movie class. A type containing more
         * than one keyword gets the first match, and null, empty or other types such as text/plain
         * give null.
         */
        public static String toUpnpClass(final String mimeType) {
            String clazz = null;
            if (mimeType != null && !mimeType.isEmpty()) {
                if (mimeType.contains("image")) {
                    clazz = "object.item.imageItem.photo";
                } else if (mimeType.contains("audio")) {
                    clazz = "object.item.audioItem.musicTrack";
                } else if (mimeType.contains("video")) {
                    clazz = "object.item.videoItem.movie";
                }
            }
            return clazz;
        }

        public void setAlbumArtPath(final String albumArtPath) {
            this.albumArtPath = albumArtPath;
        }

        public void setContentAttr(final String contentAttr) {
            this.contentAttr = contentAttr;
        }

        public void setId(final String id) {
            this.id = id;
        }

        public void setMimeType(final String mimeType) {
            this.mimeType = mimeType;
        }

        public void setSubtitlePath(final String subtitlePath) {
            this.subtitlePath = subtitlePath;
        }

        public void setTitle(final String title) {
            this.title = title;
        }
    }

    /**
     * ITEM_UNKNOWN is the default for every TypedItem; the MediaItem constructor assigns only the
     * image, audio and video values.
     */
    public enum ItemType {
        ITEM_IMAGE,
        ITEM_AUDIO,
        ITEM_VIDEO,
        ITEM_FOLDER,
        ITEM_UNKNOWN,
        ITEM_NOTSUPPORTED
    }

}
