/*
 * Holds one icon's depth, width, height, MIME type, URI string and raw image bytes, gives
 * accessors for most of them, and converts the whole into a Bundle.
 */
package app.icon;

import android.net.Uri;
import android.os.Bundle;

public class IconInfo {

    public int depth;
    public int width;
    public int height;
    public String mimeType;
    public String uri;
    /**
     * Has no accessor and is left out of equals and hashCode; only toBundle reads it.
     */
    public byte[] imageData;

    public int getDepth() {
        return depth;
    }

    public int getHeight() {
        return height;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getUri() {
        return uri;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Equality compares uri, mimeType, depth, width and height, with null-aware string checks; two
     * icons that differ only in imageData are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof IconInfo))
            return false;

        IconInfo obj = (IconInfo) o;
        if (uri != null && !uri.equals(obj.getUri()) || uri == null && obj.getUri() != null)
            return false;
        if (mimeType != null && !mimeType.equals(obj.getMimeType()) || mimeType == null
                && obj.getMimeType() != null)
            return false;
        if (depth != obj.getDepth() || width != obj.getWidth() || height != obj.getHeight())
            return false;

        return true;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Mixes the same five fields that equals compares, with a null string adding 0, so icons that
     * are equal get the same hash.
     */
    @Override
    public int hashCode() {
        int result = 31 + depth;
        result = 31 * result + height;
        result = 31 * result + (mimeType == null ? 0 : mimeType.hashCode());
        result = 31 * result + (uri == null ? 0 : uri.hashCode());
        result = 31 * result + width;

        return result;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public Bundle toBundle() {
        Bundle bnd = new Bundle();
        // A null uri is stored as a null parcelable rather than left out, so the ICON_URI key is
        // always present.
        bnd.putParcelable("ICON_URI", uri == null ? null : Uri.parse(uri));
        bnd.putInt("ICON_DEPTH", depth);
        bnd.putInt("ICON_WIDTH", width);
        bnd.putInt("ICON_HEIGHT", height);
        bnd.putString("ICON_MIMETYPE", mimeType);
        bnd.putByteArray("ICON_IMAGEDATA", imageData);
        return bnd;
    }
}
