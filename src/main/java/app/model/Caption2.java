/*
 * Value holder for one caption track's six string attributes: name, resource URI, caption URI,
 * type, language and encoding. It provides explicit accessors, field-by-field equality, a matching
 * hash and a readable string form. Fields are public and settable, so a caption kept in a
 * hash-based collection must not be changed while it is stored there.
 */
package app.model;

import lombok.Data;

@Data
public class Caption2 {

    public String name;
    public String resourceUri;
    public String captionUri;
    public String captionType;
    public String language;
    public String encoding;

    public String toString() {
        // Labels are capitalized and the class prints as Caption, not Caption2; a null field
        // prints as the word null through string concatenation.
        return "Caption(Name=" + this.getName() + ", ResourceUri=" + this.getResourceUri() + ", CaptionUri=" + this.getCaptionUri() + ", CaptionType=" + this.getCaptionType() + ", Language=" + this.getLanguage() + ", Encoding=" + this.getEncoding() + ")";
    }

    public Caption2() {

    }

    /**
     * Two captions are equal only when the other object is also a Caption2 that accepts this one
     * through canEqual and all six fields match, with two nulls counting as a match.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Caption2)) return false;
        final Caption2 other = (Caption2) o;
        if (!other.canEqual(this)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$resourceUri = this.getResourceUri();
        final Object other$resourceUri = other.getResourceUri();
        if (this$resourceUri == null ? other$resourceUri != null : !this$resourceUri.equals(other$resourceUri))
            return false;
        final Object this$CaptionUri = this.getCaptionUri();
        final Object other$CaptionUri = other.getCaptionUri();
        if (this$CaptionUri == null ? other$CaptionUri != null : !this$CaptionUri.equals(other$CaptionUri))
            return false;
        final Object this$CaptionType = this.getCaptionType();
        final Object other$CaptionType = other.getCaptionType();
        if (this$CaptionType == null ? other$CaptionType != null : !this$CaptionType.equals(other$CaptionType))
            return false;
        final Object this$Language = this.getLanguage();
        final Object other$Language = other.getLanguage();
        if (this$Language == null ? other$Language != null : !this$Language.equals(other$Language)) return false;
        final Object this$Encoding = this.getEncoding();
        final Object other$Encoding = other.getEncoding();
        if (this$Encoding == null ? other$Encoding != null : !this$Encoding.equals(other$Encoding)) return false;
        return true;
    }

    /**
     * A subclass that overrides canEqual can refuse equality with plain Caption2 objects, which
     * keeps equals symmetric in both directions.
     */
    public boolean canEqual(final Object other) {
        return other instanceof Caption2;
    }

    /**
     * Folds the six fields in declaration order as result * 59 plus the field's hash, using 43 for
     * null. With two null fields the steps give 1 * 59 + 43 = 102, then 102 * 59 + 43 = 6061. Int
     * overflow simply wraps.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $resourceUri = this.getResourceUri();
        result = result * PRIME + ($resourceUri == null ? 43 : $resourceUri.hashCode());
        final Object $CaptionUri = this.getCaptionUri();
        result = result * PRIME + ($CaptionUri == null ? 43 : $CaptionUri.hashCode());
        final Object $CaptionType = this.getCaptionType();
        result = result * PRIME + ($CaptionType == null ? 43 : $CaptionType.hashCode());
        final Object $Language = this.getLanguage();
        result = result * PRIME + ($Language == null ? 43 : $Language.hashCode());
        final Object $Encoding = this.getEncoding();
        result = result * PRIME + ($Encoding == null ? 43 : $Encoding.hashCode());
        return result;
    }

    public String getName() {
        return this.name;
    }

    public String getResourceUri() {
        return this.resourceUri;
    }

    public String getCaptionUri() {
        return this.captionUri;
    }

    public String getCaptionType() {
        return this.captionType;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getEncoding() {
        return this.encoding;
    }

    public void setName(final String Name) {
        this.name = Name;
    }

    public void setResourceUri(final String ResourceUri) {
        this.resourceUri = ResourceUri;
    }

    public void setCaptionUri(final String CaptionUri) {
        this.captionUri = CaptionUri;
    }

    public void setCaptionType(final String CaptionType) {
        this.captionType = CaptionType;
    }

    public void setLanguage(final String Language) {
        this.language = Language;
    }

    public void setEncoding(final String Encoding) {
        this.encoding = Encoding;
    }
}
