/*
 * Computes lowercase hex message digests of strings. Each named wrapper passes a standard JDK
 * algorithm name to messageDigest. messageDigest hashes the string's bytes and hands the digest to
 * internal.bytesToHex. Each wrapper turns the checked NoSuchAlgorithmException into an unchecked
 * RuntimeException, so callers need not declare it. Text is encoded with the platform default
 * charset, so digests of non-ASCII strings can differ between platforms.
 */
package icalc.packages;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Crypto
{

    /**
     * checksum = MD2(string)
     *
     * Returns md2 hash of string
     */
    public static String MD2(String string)
    {
        try
        {
            return messageDigest("MD2", string);
        }
        catch (NoSuchAlgorithmException ex)
        {
            // A missing algorithm surfaces only as this generic unchecked exception, and the
            // algorithm name is not part of the message.
            throw new RuntimeException("INTERNAL ERROR");
        }
    }


    /**
     * checksum = MD5(string)
     *
     * Returns md5 hash of string
     */
    public static String MD5(String string)
    {
        try
        {
            return messageDigest("MD5", string);
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new RuntimeException("INTERNAL ERROR");
        }
    }


    /**
     * checksum = SHA1(string)
     *
     * Returns sha-1 hash of string
     */
    public static String SHA1(String string)
    {
        try
        {
            return messageDigest("SHA-1", string);
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new RuntimeException("INTERNAL ERROR");
        }
    }
    
    
    /**
     * checksum = SHA256(string)
     *
     * Returns sha-256 hash of string
     */
    public static String SHA256(String string)
    {
        try
        {
            return messageDigest("SHA-256", string);
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new RuntimeException("INTERNAL ERROR");
        }
    }


    /**
     * checksum = SHA384(string)
     *
     * Returns sha-384 hash of string
     */
    public static String SHA384(String string)
    {
        try
        {
            return messageDigest("SHA-384", string);
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new RuntimeException("INTERNAL ERROR");
        }
    }


    /**
     * checksum = SHA512(string)
     *
     * Returns sha-512 hash of string
     */
    public static String SHA512(String string)
    {
        try
        {
            return messageDigest("SHA-512", string);
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new RuntimeException("INTERNAL ERROR");
        }
    }


    public static String messageDigest(String Algorithm, String string) throws NoSuchAlgorithmException
    {
        // A fresh MessageDigest is obtained on each call, so calls share no digest state; a null
        // string fails at getBytes with a NullPointerException.
        return internal.bytesToHex(MessageDigest.getInstance(Algorithm).digest(string.getBytes()));
    }

    static class internal
    {
        /**
         * Lookup table indexed by a nibble value from 0 to 15.
         */
        final static String HEX = "0123456789abcdef";


        public static String bytesToHex(byte[] bytes)
        {
            // Each byte yields two characters, so the output is twice the digest length: 32
            // characters for MD5's 16 bytes and 64 for SHA-256's 32 bytes; an empty array yields
            // "".
            String s = "";
            for ( byte b : bytes )
                s += HEX.charAt(( b >> 4 ) & 0x0f) + "" + HEX.charAt(b & 0x0f);
            return s;
        }
    }
}
