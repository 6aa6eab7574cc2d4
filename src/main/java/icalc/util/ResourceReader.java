package icalc.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

/**
 * A class for opening Resources. Images and data
 * files are treated the same. Moreover resources locations
 * are independent of whether they are in the local file
 * system or in a JAR-file.
 *
 * It should be as simple as
 *
 *    Image image = ResourceReader.openImage("data/image.gif");
 *
 */
public class ResourceReader {

    static Toolkit toolkit = Toolkit.getDefaultToolkit();

    private static Reader openStream(String name) throws IOException {
        
        // The absolute path "/" + name is looked up on this class's class path, inside JARs too.
        // Backslashes become "/", so "data/image.gif" is sought as "/data/image.gif".
        URL url = ResourceReader.class.getResource(
            (File.separator + name).replace('\\', '/'));
        if (url != null) {
            return new InputStreamReader(url.openStream());
        } else {
            // Not on the class path, so the name is read as a file relative to the working
            // directory, in the platform default charset.
            return new FileReader(name);
        }
    }

    public static BufferedReader openFile(String name) throws IOException {
        return new BufferedReader(openStream(name));
    }

    public static Image openImage(String name) throws IOException {
        
        URL url = ResourceReader.class.getResource(
            (File.separator + name).replace('\\', '/'));
        if (url != null) {
            return toolkit.getImage(url);
        } else if (new File(name).canRead()) {
            return toolkit.getImage(name);
        } else {
            throw new IOException("Could not load image '" + name + "'");
        }
    }


}
