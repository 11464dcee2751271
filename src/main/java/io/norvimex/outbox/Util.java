/*
 * Helpers for the packet wire format: JSON plus URL-safe base64 bodies, HMAC-SHA1 signing and
 * checking, a 4-letter length header, HTTP response parsing, and input validation that throws
 * typed OutboxExceptions. A body is built as '3'+base64(JSON); sign prefixes '2'+public
 * key+timestamp and then '1'+the 40-hex HMAC of everything after it; putMetaInfo adds '0'+packed
 * length for stream framing. The peek methods and auth read fields back by fixed offsets that
 * depend on 40-character hashes and a 32-character public key. renderHTTPRequest places a signed
 * packet, without meta info, in a GET path.
 */
package io.norvimex.outbox;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.spongycastle.jce.provider.BouncyCastleProvider;

import cz.msebera.android.httpclient.extras.Base64;

public class Util
{
    static
    {
        /* HMACSHA1 and SHA1 ask for the "SC" provider */
        if (Security.getProvider("SC") == null) { Security.addProvider(new BouncyCastleProvider()); }
    }

    static public int unique = 1;
    /**
     * Current milliseconds plus a rising counter, so two calls within the same millisecond still
     * differ.
     */
    static public long unique() { return (new Date()).getTime() + Util.unique++; }


    public static Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static public String JSONStringify(final Object object) { return GSON.toJson(object); }
    static public Object JSONParse(final String string) {
        try { return GSON.fromJson(string, Object.class); }
        catch (Exception e) { throw e; }
    }


    static public String base64Encode(final String bytes)
    {
        String temp = Base64.encodeToString(bytes.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        /* Replace the characters +, / and = to make the output URL safe */
        temp = temp.replace('+', '-').replace('/', '_').replace('=', '.');

        return temp;
    }


    static public String base64Decode(final String bytes)
    {
        // Undoes base64Encode's character swaps before standard base64 decoding.
        String temp = bytes.replace('-', '+').replace('_', '/').replace('.', '=');

        temp = new String(Base64.decode(temp, Base64.DEFAULT), StandardCharsets.UTF_8);

        return temp;
    }




    static public String HMACSHA1(final String bytes, final String key)
    {
        try
        {
            final Mac mac = Mac.getInstance("HmacSHA1","SC");
             mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            final byte[] digest = mac.doFinal(bytes.getBytes("UTF-8"));
            // The 20-byte digest becomes 40 lowercase hex characters, which the fixed offsets in
            // peekHash and auth depend on.
            return new String(Hex.encodeHex(digest));
        }
        catch (Exception e) { throw new RuntimeException(e); }
    }


    static public String SHA1(final String bytes)
    {
        try
        {
            final MessageDigest md = MessageDigest.getInstance("SHA-1","SC");
            final byte[] digest = md.digest(bytes.getBytes("UTF-8"));
            return new String(Hex.encodeHex(digest));
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }


    static public String hashIfTag(final String string, final String key)
    {
        // A '#'-prefixed tag becomes "~" plus 40 hex characters, 41 in all, which is exactly what
        // isUID accepts; any other string, including null, is returned as is.
        return (string != null && string.indexOf('#') == 0) ? "~" + HMACSHA1(string, key) : string;
    }


    static public String createUniqueTag()
    {
        // A random 130-bit number in base 32 is hashed, giving "#" plus 40 hex characters.
        return "#" + SHA1(new BigInteger(130, new SecureRandom()).toString(32));
    }




    /**
     * Stores only the low 16 bits as four letters, one per nibble with 'a' as 0; for example 300 =
     * 0x012C gives nibbles 0,1,2,12 and the string "abcm".
     */
    static public String pack(final long num)
    {
        final char[] str = new char[4];
        str[0] = (char)(((num & 61440) >> 12) + 97);
        str[1] = (char)(((num &  3840) >> 8) + 97);
        str[2] = (char)(((num &   240) >> 4) + 97);
        str[3] = (char)( (num &    15) + 97);
        return new String(str);
    }




    /**
     * Reverses pack: "abcm" gives ((0<<4|1)<<4|2)<<4|12 = 300. The input must have at least four
     * characters.
     */
    static public long unpack(final String str)
    {
        int num = (str.charAt(0) - 97) << 4;
        num |= (str.charAt(1) - 97);
        num = num << 4 | (str.charAt(2) - 97);
        num = num << 4 | (str.charAt(3) - 97);
        return num;
    }




    /* ENCODE AND DECODE (PARSE) */

    static public String encode(final Object object)
    {
        String bytes = Util.JSONStringify(object);
        bytes = Util.base64Encode(bytes);
        // The '3' prefix marks the body segment that peekBody strips.
        bytes = '3' + bytes;

        return bytes;
    }


    static public Object decode(final String origin)
    {
        String bytes = Util.peekBody(origin);
        // peekBody strips any '1', '2' and '3' prefixes, so this accepts a bare body as well as a
        // full signed packet.
        bytes = Util.base64Decode(bytes);

        return Util.JSONParse(bytes);
    }






    /* PACKETS */

    static public String toPacket(final Object object, final String pblc, final String prvt)
    {
        String bytes = Util.encode(object);
        // sign must come before putMetaInfo, because the length header counts the signed string.
        bytes = Util.sign(bytes, pblc, prvt);
        bytes = Util.putMetaInfo(bytes);

        return bytes;
    }


    static public Object fromPacket(final String bytes, final String prvt)
    {
        // Returns null when the HMAC does not match prvt, so callers must treat null as rejected.
        return Util.auth(bytes, prvt) ? Util.decode(bytes) : null;
    }




    /* HAZMAT */

    static public String peekHash(final String bytes)
    {
        // Characters 1 to 40 hold the HMAC hex written by sign.
        if (41 <= bytes.length() && bytes.charAt(0) == '1')
        {
            return bytes.substring(1, 41);
        }
        else
        {
            return null;
        }
    }

    static public String peekPublic(final String bytes)
    {
        if (74 <= bytes.length() && bytes.charAt(0) == '1')
        {
            // Skips the '2' marker at index 41 and reads the 32-character public key.
            return bytes.substring(42, 74);
        }
        else
        {
            return null;
        }
    }

    static public String peekNonce(final String bytes)
    {
        if (87 <= bytes.length() && bytes.charAt(0) == '1')
        {
            // The 13 characters after the public key, which is the length of a current millisecond
            // timestamp from sign.
            return bytes.substring(74, 87);
        }
        else
        {
            return null;
        }
    }


    static public String peekBody(final String b)
    {
        String bytes = b;

        // 41 = '1' plus 40 hex characters, and 46 = '2' plus a 32-character key plus a 13-digit
        // timestamp; each step checks the leading marker first, so missing segments are simply
        // passed over.
        if (41 < bytes.length() && bytes.charAt(0) == '1')
        {
            bytes = bytes.substring(41);
        }
        if (46 < bytes.length() && bytes.charAt(0) == '2')
        {
            bytes = bytes.substring(46);
        }
        if (1 < bytes.length() && bytes.charAt(0) == '3')
        {
            bytes = bytes.substring(1);
        }

        return bytes;
    }




    static public String sign(final String body, final String pblc, final String prvt)
    {
        String bytes = body;

        // The timestamp makes each signature differ even for identical bodies.
        bytes = '2' + pblc + (new Date()).getTime() + bytes;
        // The HMAC covers the '2' segment with the key, timestamp and body, so changing any of
        // them breaks auth.
        bytes = Util.HMACSHA1(bytes, prvt) + bytes;
        bytes = '1' + bytes;

        return bytes;
    }


    static public boolean auth(final String b, final String prvt)
    {
        String bytes = b;

        // 74 is the shortest length that covers the marker, the hash, the '2' marker and a
        // 32-character key.
        if (bytes.length() < 74)
        {
            return false;
        }
        else
        {
            final String hash = bytes.substring(1, 41);
                         bytes = bytes.substring(41);

            // Recomputes the HMAC over everything after the hash and compares it with the stored
            // hex as UTF-8 bytes.
            return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8), Util.HMACSHA1(bytes, prvt).getBytes(StandardCharsets.UTF_8));
        }
    }


    static public String putMetaInfo(final String bytes)
    {
        // For a 300-character packet this writes "0abcm" followed by the packet, which
        // getPacketLength reads back as 300.
        return "0" + Util.pack(bytes.length()) + bytes;
    }


    static public String stripMetaInfo(final String bytes)
    {
        return bytes.substring(5);
    }

    static public int getPacketLength(final String bytes)
    {
        // Returns -1 while fewer than five characters have arrived, so a stream reader can wait
        // for more.
        return 5 <= bytes.length() ? (int)Util.unpack(bytes.substring(1, 5)) : -1;
    }


    static public String stripHeaders(final String bytes)
    {
        // Keeps only what follows the first blank line ending the HTTP headers.
        return bytes.substring(bytes.indexOf("\r\n\r\n") + 4);
    }


    static public int getContentLength(final String b)
    {
        final String bytes = b.toLowerCase();
        final int start = bytes.indexOf("content-length:");
        if (-1 < start)
        {

            final int stop = bytes.indexOf("\r\n", start);
            if (-1 < stop)
            {
                // A length is reported only once the full header block has arrived; start + 15
                // skips the 15 characters of "content-length:".
                final int end = bytes.indexOf("\r\n\r\n", start);
                if (-1 < end)
                {
                    return Integer.parseInt(bytes.substring(start + 15, stop).trim());
                }
            }
        }
        return -1;
    }


    static public int getEndOfChunkedTransferEncoding(final String str)
    {
        // Finds the zero-size final chunk; -1 means the chunked body is still incomplete.
        return str.indexOf("\r\n0\r\n\r\n");
    }


    static public String decodeChunkedTransferEncoding(final String str)
    {
        String res = "", tmp = str;

        while (tmp.length() != 0)
        {
            int pos = tmp.indexOf("\r\n");
            // Each chunk starts with a hexadecimal size line; for "5\r\nhello\r\n" len is 5 and
            // "hello" is appended.
            int len = Integer.parseInt(tmp.substring(0, pos), 16);
            res = res + tmp.substring(pos + 2, pos + 2 + len);
            tmp = tmp.substring(Math.min(pos + 2 + len + 2, tmp.length())); // the last chunk's CRLF is cut off by the reader
        }

        return res;
    }




    /* RENDER HTTP */

    static public String renderHTTPRequest(final Object object, final String pblc, final String prvt, final String host)
    {
        String  bytes = Util.encode(object);
                bytes = Util.sign(bytes, pblc, prvt);
        // The signed packet goes straight into the URL path, which base64Encode's character swaps
        // make possible.
        return "GET /packet/" + bytes + "?format=packet HTTP/1.1\r\n" + "Host: " + host + "\r\n\r\n";
    }





    /* VALIDATION NUMERO UNO */

    static public boolean isAPIkey(final String string)
    {
        return (string != null && 32 == string.length());
    }


    static public boolean isTag(final String string)
    {
        return (string != null && 1 < string.length() && string.indexOf('#') == 0);
    }


    static public boolean isUID(final String string)
    {
        return (string != null && 41 == string.length() && string.indexOf('~') == 0);
    }


    static public boolean isKeyword(final String string)
    {
        // Only these two exact words count as keywords.
        return ("msg".equals(string) || "api".equals(string));
    }


    static public boolean isHost(final String string)
    {
        return (string != null && 0 < string.length());
    }


    static public boolean isPort(final Integer s)
    {
        // Null and values outside 1 to 65535 are rejected.
        return (s != null && 1 <= s && s <= 65535);
    }




    /* VALIDATION NUMERO DOS */

    static public void exceptionIfBadAPIKey(final String string)
    {
        if (!Util.isAPIkey(string))
        {
            throw new BadlyFormedAPIKeyException(string);
        }
    }


    static public void exceptionIfBadTag(final String string)
    {
        if (!Util.isTag(string))
        {
            throw new BadlyFormedTagException(string);
        }
    }


    static public void exceptionIfBadUID(final String string)
    {
        if (!Util.isUID(string))
        {
            throw new BadlyFormedUIDException(string);
        }
    }


    static public void exceptionIfBadUIDOrKeyword(final String string)
    {
        // Passes when the value is either a 41-character UID or one of the two keywords.
        if (!Util.isUID(string) && !Util.isKeyword(string))
        {
            throw new OutboxException("Value must be either a UID or a keyword. Value: " + string + ".");
        }
    }


    static public void exceptionIfBadHost(final String string)
    {
        if (!Util.isHost(string))
        {
            throw new BadlyFormedHostException(string);
        }
    }


    static public void exceptionIfBadPort(final Integer s)
    {
        if (!Util.isPort(s))
        {
            throw new BadlyFormedPortException(s);
        }
    }


    static public void exceptionIfNullValue(final Object v, final String s)
    {
        if (v == null)
        {
            throw new NullValueException(s, v);
        }
    }




    /* VALIDATION NUMERO TRES */

    static public void exceptionIfBadOptions(final Object options)
    {
        // Each entry is read by key from the options map; a missing key or one of another type
        // reads as null and fails its check. The port must be held as an Integer, since any other
        // numeric type reads as null here.
        exceptionIfBadUID   (TypeTest.get( String.class, options, "user")                  );
        exceptionIfBadTag   (TypeTest.get( String.class, options, "from")                  );
        exceptionIfBadAPIKey(TypeTest.get( String.class, options, "public")                );
        exceptionIfBadAPIKey(TypeTest.get( String.class, options, "secret")                );
        exceptionIfBadHost  (TypeTest.get( String.class, options, "host")                  );
        exceptionIfBadPort  (TypeTest.get( Integer.class, options, "port")                );
    }






    /**
     * Unchecked base of every validation error in this class, so callers may catch it once.
     */
    static public class OutboxException extends RuntimeException
    {
        public OutboxException(final String message)
        {
            super(message);
        }
    }

    static public class BadlyFormedAPIKeyException extends OutboxException
    {
        public BadlyFormedAPIKeyException(final String string)
        {
            super("API keys must be 32 characters long. Key: " + string + ".");
        }
    }

    static public class BadlyFormedTagException extends OutboxException
    {
        public BadlyFormedTagException(final String string)
        {
            super("Tags must be at least 2 characters long and start with a '#'. Tag: " + string + ".");
        }
    }

    static public class BadlyFormedUIDException extends OutboxException
    {
        public BadlyFormedUIDException(final String string)
        {
            super("UID must be 41 character long and start with a '~'. UID: " + string + ".");
        }
    }

    static public class BadlyFormedHostException extends OutboxException
    {
        public BadlyFormedHostException(final String string)
        {
            super("Host must be an ip or internet address. Host: " + string + ".");
        }
    }

    static public class BadlyFormedPortException extends OutboxException
    {
        public BadlyFormedPortException(final Integer s)
        {
            super("Port must be between 1 and 65535. Port: " + s + ".");
        }
    }

    static public class NullValueException extends OutboxException
    {
        public NullValueException(final String s, final Object v)
        {
            super(s + " Value: " + v + ".");
        }
    }

    static public class NoSuchEndpointException extends OutboxException
    {
        public NoSuchEndpointException()
        {
            super("No known endpoint recognize the context");
        }
    }



}
