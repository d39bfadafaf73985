import java.io.InputStream;

public class ResourceLoader {

    public static final InputStream openResource(String s)
    {
        return getResourceStream(s);
    }

    private static InputStream getResourceStream(String s)
    {
        return s.getClass().getResourceAsStream("/" + s);
    }

    public ResourceLoader()
    {
    }
}
