/*
 * Opens a named resource from the classpath root; the leading slash makes the name absolute.
 */
import java.io.InputStream;

public class ResourceLoader {

    public static final InputStream openResource(String name)
    {
        return getResourceStream(name);
    }

    private static InputStream getResourceStream(String name)
    {
        return name.getClass().getResourceAsStream("/" + name);
    }
}
