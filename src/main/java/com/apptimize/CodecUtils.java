/*
 * Static helpers for reading streams, gzip, hex output, public-key encryption, order-independent
 * hashing of string lists, Adler-32 checksums of nested values, and a serialization check.
 * Charset, algorithm and log-message strings all come from the STRINGS table that the static block
 * fills, and each helper reads that table by fixed index. Encryption converts the text to bytes,
 * runs them through cryptBlocks, which joins each block's output with concat, and Base64-encodes
 * the result. The checksum path recurses between adler32Of and mapChecksum, and both feed 64-bit
 * values into Adler-32 through updateChecksum.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CodecUtils
{
    private static final String TAG = CodecUtils.class.getSimpleName();

    /**
     * Helpers below read entries by fixed index, so reordering the encoded array changes which
     * charset, algorithm or message each call uses.
     */
    private static final String[] STRINGS;

    static
    {
        // strings are stored XOR-encoded and decoded once when the class loads
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // The key repeats every five characters: character k is combined with key[k % 5], so
        // character 7 uses key[2].
        int[] key = {106, 85, 8, 22, 123};
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++)
            {
                chars[k] = (char) (chars[k] ^ key[k % key.length]);
            }
            // Interning makes equal decoded strings share one instance.
            STRINGS[n] = new String(chars).intern();
        }
    }

    /**
     * Copies the stream into memory in chunks of up to 4096 bytes until read returns -1; the
     * finally block closes the stream and the buffer even when a read throws.
     */
    public static byte[] readFully(InputStream stream) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try
        {
            byte[] b = new byte[4096];
            int len;
            while ((len = stream.read(b)) != -1)
            {
                buffer.write(b, 0, len);
            }
            stream.close();
            return buffer.toByteArray();
        }
        finally
        {
            stream.close();
            buffer.close();
        }
    }

    // ---------------------------------------------------------------------------------------------

    public static byte[] gzip(String str) throws IOException
    {
        // The text is encoded with the charset named by STRINGS[8] before compression.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] input = str.getBytes(STRINGS[8]);
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos);
        try
        {
            gzipOutputStream.write(input);
        }
        finally
        {
            // Closing the GZIP stream writes the remaining compressed data and the trailer into
            // baos, which must happen before toByteArray below or the returned bytes would be a
            // truncated gzip stream.
            gzipOutputStream.close();
            baos.close();
        }
        return baos.toByteArray();
    }

    /**
     * Decompresses the whole input through readFully, which also closes the stream, and decodes it
     * with the charset in STRINGS[0]; a bad gzip header makes the GZIPInputStream constructor
     * throw an IOException.
     */
    public static String gunzipToString(byte[] data) throws IOException
    {
        InputStream stream = new GZIPInputStream(new ByteArrayInputStream(data));
        byte[] bytes = readFully(stream);
        return new String(bytes, STRINGS[0]);
    }

    /**
     * Formats each byte with the pattern in STRINGS[9] and joins the pieces in array order; an
     * empty array yields an empty string.
     */
    public static String toHex(final byte[] bytes)
    {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes)
        {
            builder.append(String.format(STRINGS[9], b));
        }
        return builder.toString();
    }

    /**
     * Parsed as an X.509 encoding on every call to encryptWithPublicKey.
     */
    public static final byte[] PUBLIC_KEY = new byte[]{};

    /**
     * Builds the key with the key algorithm in STRINGS[7], encrypts the text bytes (charset
     * STRINGS[6]) with the cipher transformation in STRINGS[4], and returns the Base64 text;
     * security or encoding failures are logged and the initial empty string is returned instead of
     * an exception.
     */
    public static String encryptWithPublicKey(String plain)
    {
        String encrypted = "";
        try
        {
            KeyFactory fac = KeyFactory.getInstance(STRINGS[7]);
            X509EncodedKeySpec pub = new X509EncodedKeySpec(PUBLIC_KEY);
            PublicKey pubKey = fac.generatePublic(pub);

            Cipher cipher = Cipher.getInstance(STRINGS[4]);
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);

            byte[] bytes = plain.getBytes(STRINGS[6]);
            bytes = cryptBlocks(bytes, Cipher.ENCRYPT_MODE, cipher);
            encrypted = Base64Util.encode(bytes);
        }
        catch (GeneralSecurityException e)
        {
            Logger.errorWithThrowableDefaultTag(TAG, STRINGS[3], e);
        }
        catch (UnsupportedEncodingException e)
        {
            Logger.errorWithThrowableDefaultTag(TAG, STRINGS[5], e);
        }

        return encrypted;
    }

    // Runs the cipher over the input in blocks: 100 bytes per block when encrypting,
    // 128 bytes per block otherwise. The results are concatenated.
    private static byte[] cryptBlocks(byte[] bytes, int mode, Cipher cipher)
        throws BadPaddingException, IllegalBlockSizeException
    {
        byte[] result = new byte[0];

        final int blockSize = (mode == Cipher.ENCRYPT_MODE) ? 100 : 128;

        byte[] block = new byte[blockSize];

        // Bytes go to block[i % blockSize]; at each multiple of blockSize the full block is
        // processed and a new one sized for what remains is allocated, so 250 bytes when
        // encrypting are processed as 100, 100, then 50. With empty input the loop never runs and
        // doFinal receives a zero-filled block of blockSize bytes.
        for (int i = 0; i < bytes.length; ++i)
        {
            if (i > 0 && i % blockSize == 0)
            {
                result = concat(result, cipher.doFinal(block));
                int remain = bytes.length - i;
                int size = (i + blockSize > bytes.length) ? remain : blockSize;
                block = new byte[size];
            }
            block[i % blockSize] = bytes[i];
        }
        return concat(result, cipher.doFinal(block));
    }

    /**
     * Returns a new array holding a's bytes followed by b's; neither input is changed.
     */
    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    // ---------------------------------------------------------------------------------------------

    // Hash the sorted, de-duplicated contents of the lists of strings and return the digest as hex.
    public static String hashStringLists(
            List<String> list1,
            List<String> list2,
            List<String> list3,
            List<String> list4)
    {
        String result = "";
        try
        {
            // The TreeSet sorts and removes duplicates, so the digest does not depend on list
            // order or on which list holds a string; null lists are skipped.
            SortedSet<String> set = new TreeSet<>();
            if (list1 != null)
            {
                set.addAll(list1);
            }
            if (list2 != null)
            {
                set.addAll(list2);
            }
            if (list3 != null)
            {
                set.addAll(list3);
            }
            if (list4 != null)
            {
                set.addAll(list4);
            }

            // The digest algorithm is named by STRINGS[11], and each string is encoded with the
            // charset in STRINGS[12].
            MessageDigest md = MessageDigest.getInstance(STRINGS[11]);
            for (String str : set)
            {
                // Two zero bytes precede each string, so for example "ab","c" and "a","bc" feed
                // different byte sequences to the digest.
                md.update((byte) 0);
                md.update((byte) 0);
                md.update(str.getBytes(STRINGS[12]));
            }
            byte[] bytes = md.digest();
            result = toHex(bytes);
        }
        catch (NoSuchAlgorithmException e)
        {
            // After a logged failure the empty initial result is returned.
            Logger.errorWithThrowable(TAG, STRINGS[10], e);
        }
        catch (UnsupportedEncodingException e)
        {
            Logger.errorWithThrowable(TAG, STRINGS[13], e);
        }
        return result;
    }


    /**
     * Extracts the actual value of object that might be a double, or a float with zero decimal
     * points.
     */
    private static Object normalizeNumber(Object o)
    {
        // A Double or Float equal to its long value becomes a Long, so 3.0 and 3 both print "3" in
        // adler32Of, while 3.5 stays a Double and prints "3.5".
        if (o instanceof Double && (Double) o == ((Double) o).longValue() ||
            o instanceof Float && (Float) o == ((Float) o).longValue())
        {
            return ((Number) o).longValue();
        }

        return o;
    }

    /**
     * Calculates the adler32 checksum of an object
     *
     * @param object - a number, string, collection or map
     */
    public static long adler32Of(Object object)
    {
        Adler32 adler32 = new Adler32();

        // Child checksums are combined with XOR, so element order does not matter and two equal
        // elements cancel: [x, x] checksums like an empty collection, whose XOR total is 0.
        if (object instanceof Collection<?>)
        {
            long hash = 0;
            for (Object item : (Collection<Object>) object)
            {
                hash ^= adler32Of(item);
            }
            updateChecksum(adler32, hash);
            return adler32.getValue();
        }

        if (object instanceof Map<?, ?>)
        {
            updateChecksum(adler32, mapChecksum((Map<Object, Object>) object));
            return adler32.getValue();
        }

        // null is checksummed as the bytes of STRINGS[1]; other values by their toString text in
        // the platform default charset, after normalizeNumber.
        if (object == null)
        {
            adler32.update(STRINGS[1].getBytes());
        }
        else
        {
            adler32.update(normalizeNumber(object).toString().getBytes());
        }

        return adler32.getValue();
    }

    /**
     * Calculates the adler32 checksum of a Map
     */
    public static long mapChecksum(
            Map<?, ?> map)
    {
        long result = 0;

        Adler32 adler32 = new Adler32();
        // Each entry's key and value checksums go into one Adler-32 that is read and then reset,
        // and the per-entry values are XORed, so the result ignores iteration order while still
        // tying each key to its value; an empty map gives 0.
        for (Map.Entry<?, ?> entry : map.entrySet())
        {
            updateChecksum(adler32, adler32Of(entry.getKey()));
            updateChecksum(adler32, adler32Of(entry.getValue()));
            result ^= adler32.getValue();
            adler32.reset();
        }

        return result;
    }

    public static void updateChecksum(Checksum checksum, long value)
    {
        // ByteBuffer writes big-endian by default, so 1 becomes seven zero bytes followed by 0x01.
        byte[] bytes = ByteBuffer.allocate(Long.BYTES).putLong(value).array();
        checksum.update(bytes, 0, bytes.length);
    }

    /**
     * When Config.verifySerialization is set, writes o to a discarded in-memory ObjectOutputStream
     * so a non-serializable object shows up as a logged IOException rather than a thrown one.
     */
    public static void checkSerializable(Object o)
    {
        if (Config.verifySerialization)
        {
            try
            {
                ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
                out.writeObject(o);
            }
            catch (IOException e)
            {
                Logger.errorWithThrowable(TAG, STRINGS[2], e);
            }
        }
    }


}
