/*
 * Plain media description whose public fields start as null, except the caption list, which starts
 * as an empty ArrayList. Lombok generates accessors, toString and field-based equality.
 */
package app.model;

import java.util.ArrayList;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@EqualsAndHashCode
public class Metadata {

	public String Title = null;
	public String MimeType = null;
	public String SubtitlePath = null;
	public String AlbumArtPath = null;
	public ArrayList CaptionList = new ArrayList();
	public String ContentAttr = null;

	public Metadata() {
	}

	/**
	 * Note the parameter order: captionList comes before contentAttr, and albumArtPath is last.
	 */
	public Metadata(String title, String mimeType, String subtitlePath, ArrayList captionList, String contentAttr,
			String albumArtPath) {
		this.Title = title;
		this.MimeType = mimeType;
		this.SubtitlePath = subtitlePath;
		this.CaptionList = captionList;
		this.ContentAttr = contentAttr;
		this.AlbumArtPath = albumArtPath;
	}
}
