package icalc.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * For loading classes within a JAR.
 */
public class JarClassLoader extends ClassLoader {

    private final String jarName;
    private final Hashtable<String, Class> classesCache;

    /**
     * Creates a new JarClassLoader which will load classes from the
     * JAR file specified in parameter
     *
     * @param jarName a file name
     */
    public JarClassLoader(String jarName) {
        this.classesCache = new Hashtable<String, Class>();
        this.jarName= jarName;
    }

    /**
     * Loads a class. If the cache memory contains a class with the specified name
     * returns this class, otherwise if the system class loader contains a class
     * with this name returns that class,
     * otherwise loads the class bytes from the JAR, defines the class, calls
     * <code>ClassLoader.resolveClass()</code> method and caches result
     *
     * @param className a fully qualified name of the loading class
     * @return loaded <code>Class</code>
     *
     * @throws ClassNotFoundException if there's a problem with loading class
     */
    @Override
    public synchronized Class loadClass(String className) throws ClassNotFoundException {
            // Cached classes are returned before anything else. A class found by the system loader
            // is never defined from the JAR.
            Class cacheResult = classesCache.get(className);
            if (cacheResult != null) {
                return cacheResult;
            }
            try {
                return findSystemClass(className);
            } catch (ClassNotFoundException e) {
                try {
                    byte[] classBytes = loadClassBytes(className);
                    if (classBytes == null) {
                        // Name not present in the JAR.
                        throw new ClassNotFoundException();
                    }
                    Class result = defineClass(className, classBytes, 0, classBytes.length);
                    if (result == null) {
                        throw new ClassFormatError();
                    }
                    resolveClass(result);
                    classesCache.put(className, result);
                    return result;
                } catch (FileNotFoundException x) {
                    throw new ClassNotFoundException(x.getMessage());
                } catch (IOException x) {
                    throw new ClassNotFoundException(x.getMessage());
                }
            }
    }

    /**
     * Loads class bytes from the JAR file
     *
     * @param className a fully qualified name of the loading class
     * @return an array of loaded class bytes from the JAR file
     *
     * @throws java.io.FileNotFoundException if specified JAR file not found
     * @throws java.io.IOException if there's a problem with reading a JAR/class stream
     */
    protected byte[] loadClassBytes(String className) throws FileNotFoundException, IOException {
            // Converts "a.b.C" into the entry name "a/b/C.class".
            className = className.replace('.', '/') + ".class";


            // ZipFile gives each entry's size from the central directory. ZipInputStream may
            // report -1 for entries whose size follows the data.
            Hashtable<String, Long> htSizes = new Hashtable<String, Long>();
            Hashtable<String, byte[]> htJarContents = new Hashtable<String, byte[]>();

            try (ZipFile zf = new ZipFile(jarName)) {
                Enumeration<? extends ZipEntry> e = zf.entries();

                while (e.hasMoreElements()) {
                    ZipEntry ze = e.nextElement();
                    htSizes.put(ze.getName(), ze.getSize());
                }
            }

            try (FileInputStream fis = new FileInputStream(jarName);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    ZipInputStream zis = new ZipInputStream(bis)) {
                ZipEntry ze = null;

                // Reads every file entry in the JAR into memory, then returns the requested one,
                // or null if it is absent.
                while ((ze = zis.getNextEntry()) != null) {
                    if (ze.isDirectory()) {
                        continue;
                    }

                    long size = ze.getSize();
                    if (size == -1) {
                        size = htSizes.get(ze.getName());
                    }

                    byte[] b = new byte[(int) size];
                    int rb = 0;
                    int chunk = 0;
                    // Stops early at end of stream, leaving the rest of the array as zeros.
                    while (((int) size - rb) > 0) {
                        chunk = zis.read(b, rb, (int) size - rb);
                        if (chunk == -1) {
                            break;
                        }
                        rb += chunk;
                    }

                    htJarContents.put(ze.getName(), b);
                }
            }

            return htJarContents.get(className);
    }

    /**
     * A single point for loading dynamically new classes located in JAR
     * file specified in <code>jarName</code> parameter. Loads the specified
     * class and returns a new instance of it.
     *
     * @param jarName a file name
     * @param className a fully qualified name of the loading class
     * @return a new instance of the loaded class
     *
     * @throws ClassNotFoundException if there's a problem with loading class
     * @throws IllegalAccessException if there's a problem with loading class
     * @throws InstantiationException if there's a problem with loading class
     */
    public static Object loadJar(String jarName, String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // A new loader is made per call, so nothing is cached between calls. The class needs an
        // accessible no-argument constructor.
        JarClassLoader jcl = new JarClassLoader(jarName);
        return jcl.loadClass(className).newInstance();
    }
}
