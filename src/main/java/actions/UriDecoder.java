package actions;

/**
 * Turns the XML entities of a URI carried in a LastChange value back into characters.
 */
public class UriDecoder {

    // "&amp;" goes last, so that "&amp;lt;" becomes "&lt;" rather than "<".
    static final String[][] ENTITIES = {{"&lt;", "<"}, {"&gt;", ">"}, {"&apos;", "'"}, {"&nbsp;", " "},
            {"&quot;", "\""}, {"&amp;", "&"}};

    public static String decode(String escapedUri) {
        String resultUri = escapedUri;
        for (int i = 0; resultUri != null && i < ENTITIES.length; i++) {
            resultUri = resultUri.replace(ENTITIES[i][0], ENTITIES[i][1]);
        }
        return resultUri;
    }
}
