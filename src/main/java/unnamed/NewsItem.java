/*
 * Holds one news entry, filled either from the feed's XML through parse or from a saved stream
 * through the DataInputStream constructor, and saved again with write. The saved form is the id,
 * the read and active flags, eleven strings in a fixed order and the slide count, and reader and
 * writer must keep that order in step. Strings pass through writeString and readString, which
 * store null as an empty string and read an empty string back as null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One news item. In the feed its fields are child elements of <item>: id, active (0 or 1),
 * title, fallback_title, image_url, image_name, description, buy_text, buy_url, demo_text,
 * demo_url, slide_url, slide_name (both with '#' for the slide number) and slide_count.
 */
public class NewsItem extends PromoData {
    public int id;
    /**
     * No feed element sets it. write and the stream constructor carry it across saves.
     */
    public boolean read = false;
    /**
     * Stays true when the feed has no active element.
     */
    protected boolean active = true;

    public NewsItem() {
    }

    /**
     * Reads in the order write writes, but starts at the id, so the caller must already have
     * consumed the leading int that write puts first.
     */
    public NewsItem(DataInputStream in) throws IOException {
        id = in.readInt();
        read = in.readBoolean();
        active = in.readBoolean();
        title = readString(in);
        fallbackTitle = readString(in);
        imageUrl = readString(in);
        imageName = readString(in);
        description = readString(in);
        buyText = readString(in);
        buyUrl = readString(in);
        demoText = readString(in);
        demoUrl = readString(in);
        slideUrlTemplate = readString(in);
        slideKeyTemplate = readString(in);
        slideCount = in.readInt();
    }

    /** Writes the item after a leading int (0) that the reader skips. */
    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(0);
        out.writeInt(id);
        out.writeBoolean(read);
        out.writeBoolean(active);
        writeString(out, title);
        writeString(out, fallbackTitle);
        writeString(out, imageUrl);
        writeString(out, imageName);
        writeString(out, description);
        writeString(out, buyText);
        writeString(out, buyUrl);
        writeString(out, demoText);
        writeString(out, demoUrl);
        writeString(out, slideUrlTemplate);
        writeString(out, slideKeyTemplate);
        out.writeInt(slideCount);
    }

    public final boolean isActive() {
        return active;
    }

    /** Reads the child elements of the current <item> and stops on its end tag. */
    public final NewsItem parse(XmlPullParser p) throws XmlPullParserException, IOException {
        // Expects the parser on the <item> start tag. nextText reads each child's text and also
        // moves past that child's end tag, and the loop ends at the first tag that is not a start
        // tag. Unknown children are read and ignored, and a non-numeric id or slide_count throws
        // NumberFormatException.
        while (p.nextTag() == XmlPullParser.START_TAG) {
            String tag = p.getName();
            String text = p.nextText();
            if (tag.equals("id")) {
                id = Integer.parseInt(text.trim());
            } else if (tag.equals("active")) {
                // Only "1" counts as active; "0", "true" or any other text makes the item
                // inactive.
                active = text.trim().equals("1");
            } else if (tag.equals("title")) {
                title = text;
            } else if (tag.equals("fallback_title")) {
                fallbackTitle = text;
            } else if (tag.equals("image_url")) {
                imageUrl = text;
            } else if (tag.equals("image_name")) {
                imageName = text;
            } else if (tag.equals("description")) {
                description = text;
            } else if (tag.equals("buy_text")) {
                buyText = text;
            } else if (tag.equals("buy_url")) {
                buyUrl = text;
            } else if (tag.equals("demo_text")) {
                demoText = text;
            } else if (tag.equals("demo_url")) {
                demoUrl = text;
            } else if (tag.equals("slide_url")) {
                slideUrlTemplate = text;
            } else if (tag.equals("slide_name")) {
                slideKeyTemplate = text;
            } else if (tag.equals("slide_count")) {
                slideCount = Integer.parseInt(text.trim());
            }
        }
        return this;
    }

    private static String readString(DataInputStream in) throws IOException {
        String s = in.readUTF();
        // An empty string and a null both come back as null, since writeString saves null as "".
        return s.length() == 0 ? null : s;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeUTF(s == null ? "" : s);
    }
}
