/*
 * Reads an entire classpath resource one byte at a time into a byte array. The path is looked up
 * through the String class, so a leading slash makes it absolute. When the resource can't be
 * opened or read, the exception is swallowed and null is returned.
 */
package game.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ResourceReader {
    public ResourceReader() {
    }

    public static final byte[] readResource(String resourcePath) {
        ByteArrayOutputStream buffer = null;
        InputStream stream = null;
        byte[] result = null;

        try {
            stream = resourcePath.getClass().getResourceAsStream(resourcePath);
            buffer = new ByteArrayOutputStream();
            int data = 0;
            
            while ((data = stream.read()) != -1) {
                buffer.write(data);
            }
            
            result = buffer.toByteArray();
        } catch (Exception ignore) {
        } finally {
            try {
                buffer.close();
                stream.close();
            } catch (Exception ignore) {
            }
        }
        
        return result;
    }
}
