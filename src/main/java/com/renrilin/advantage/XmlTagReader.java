/*
 * Pulls values out of XML-like byte buffers by plain byte matching rather than parsing.
 * indexOfBytes does every search, wrapOpenTag and wrapCloseTag build the `<tag>` and `</tag>`
 * patterns, and extractBetweenTags returns the bytes between the first pair. The typed getters
 * decode those bytes with the platform default charset and convert them to an Integer, Boolean or
 * Float. A lookup that finds nothing throws IllegalArgumentException, and malformed numbers throw
 * NumberFormatException.
 */
package com.renrilin.advantage;

import java.nio.charset.Charset;
import java.util.Arrays;

public class XmlTagReader {
    private static final String TAG = "XmlTagReader";

    private static final byte[] getCanCommand = "getCAN ".getBytes(Charset.defaultCharset());

    /**
     * Returns the first index at or after offset where target starts, or -1. The buffer is treated
     * as zero-terminated: scanning stops at the first 0 byte, so bytes after it are never
     * searched. Null inputs, a target longer than the buffer, or an offset at or past the end all
     * give -1.
     */
    private int indexOfBytes(final int offset, final byte[] buffer, final byte[] target) {
        int result = -1;

        if (buffer != null && target != null && buffer.length >= target.length) {
            for (int i = offset; i < buffer.length; i++) {
                if (buffer[i] == 0)
                    break;

                boolean found = true;
                for (int j = 0; j < target.length; j++) {
                    // This bounds check rejects a partial match that would run off the end of the
                    // buffer.
                    if ((i + j) >= buffer.length || buffer[i + j] != target[j]) {
                        found = false;
                        break;
                    }
                }

                if (found) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    private byte[] wrapOpenTag(byte[] tag) {
        byte[] bytes = new byte[tag.length + 2];

        bytes[0] = '<';
        bytes[bytes.length - 1] = '>';

        System.arraycopy(tag, 0, bytes, 1, tag.length);

        return bytes;
    }

    private byte[] wrapCloseTag(byte[] tag) {
        byte[] bytes = new byte[tag.length + 3];

        bytes[0] = '<';
        bytes[1] = '/';
        bytes[bytes.length - 1] = '>';

        System.arraycopy(tag, 0, bytes, 2, tag.length);

        return bytes;
    }

    /**
     * For `"<a>12</a>"` with tag "a", the open tag is at 0 and 3 bytes long and the close tag is
     * at 5, so bytes 3 up to 5 ("12") are returned. A missing close tag gives -1, matches neither
     * branch and ends in the exception.
     */
    private byte[] extractBetweenTags(final byte[] xml, final byte[] tag) {
        byte[] output = null;

        byte[] openTagBytes = wrapOpenTag(tag);
        int openTagOffset = indexOfBytes(0, xml, openTagBytes);

        if (openTagOffset >= 0) {
            byte[] closeTagBytes = wrapCloseTag(tag);
            int closeTagOffset = indexOfBytes(openTagOffset, xml, closeTagBytes);

            if (openTagOffset + openTagBytes.length < closeTagOffset) {
                int startPos = openTagOffset + openTagBytes.length;
                int endPos = closeTagOffset;

                output = Arrays.copyOfRange(xml, startPos, endPos);
            } else if (openTagOffset + openTagBytes.length == closeTagOffset){
                output = new byte[0];        // empty tag
            }
        }

        if (output == null) {
            throw new IllegalArgumentException("XML tag not found - \"" + new String(tag) + "\" in :" + new String(xml));
        }

        return output;
    }

    /**
     * Decodes with the platform default charset.
     */
    public String getString(final byte[] xml, final byte[] tag) {
        final byte[] output = extractBetweenTags(xml, tag);

        if (output == null) {
            throw new IllegalArgumentException("XML String is null");
        }

        return new String(output);
    }

    /**
     * True when the open tag and a later close tag are both found, even with nothing between them.
     * A missing close tag gives -1 plus its length, which equals the open tag's length and can
     * never pass the open tag's end, so the result is false.
     */
    public boolean hasTag(final byte[] xml, final byte[] tag) {
        boolean hasTag = false;

        byte[] openTagBytes = wrapOpenTag(tag);
        int openTagOffset = indexOfBytes(0, xml, openTagBytes);

        if (openTagOffset >= 0) {
            byte[] closeTagBytes = wrapCloseTag(tag);
            int closeTagOffset = indexOfBytes(openTagOffset, xml, closeTagBytes) + closeTagBytes.length;

            if (openTagOffset + openTagBytes.length < closeTagOffset) {
                hasTag = true;
            }
        }

        return hasTag;
    }

    public Integer getInteger(final byte[] xml, final byte[] tag) {
        final String str = getString(xml, tag);

        if (str == null) {
            throw new IllegalArgumentException("XML Integer is null");
        }

        String newStr = str;

        // Everything from the first dot on is dropped, so "12.7" becomes 12 without rounding. A
        // dot at index 0 is kept, and valueOf then throws NumberFormatException.
        int decimalOffset = str.indexOf(".");
        if (decimalOffset > 0) {
            newStr = newStr.substring(0, decimalOffset);
        }

        return Integer.valueOf(newStr);
    }

    /**
     * Returns the offset of the "getCAN " bytes, encoded with the default charset, or -1.
     */
    int indexOfCommand(final byte[] xml) {
        return indexOfBytes(0, xml, getCanCommand);
    }

    /**
     * Reads a number written directly after the tag name, up to the first '>': for `"<n5>"` with
     * tag "n", the bytes between `"<n"` and '>' give 5. Anything else there, such as a leading
     * space, makes valueOf throw NumberFormatException.
     */
    public Integer getIntegerAttribute(final byte[] xml, final byte[] tag) {
        // <tag
        byte[] openTagBytes = new byte[tag.length + 1];
        openTagBytes[0] = '<';
        System.arraycopy(tag, 0, openTagBytes, 1, tag.length);
        int openTagOffset = indexOfBytes(0, xml, openTagBytes);

        if (openTagOffset >= 0) {
            // >
            byte[] closeTagBytes = ">".getBytes();
            int closeTagOffset = indexOfBytes(openTagOffset + openTagBytes.length, xml, closeTagBytes);

            int attrOffset = openTagOffset + openTagBytes.length;
            int startPos = attrOffset;
            int endPos = closeTagOffset;

            // A missing '>' gives endPos -1, and `"<tag>"` with nothing inside gives equal
            // positions; both fall through to the exception.
            if (startPos < endPos) {
                final byte[] bytes = new byte[endPos - startPos];

                System.arraycopy(xml, startPos, bytes, 0, bytes.length);
                return Integer.valueOf(new String(bytes));
            }
        }

        throw new IllegalArgumentException("XML tag not found - " + new String(tag) + " in :" + new String(xml));
    }

    public Boolean getBoolean(final byte[] xml, final byte[] tag) {
        final Integer value = getInteger(xml, tag);

        if (value == null) {
            throw new IllegalArgumentException("XML Boolean is null");
        }

        // Only exactly 1 is true, so 0, 2 and -1 are false; "1.9" truncates to 1 and is true.
        return value == 1;
    }

    public Float getFloat(final byte[] xml, final byte[] tag) {
        final String str = getString(xml, tag);

        if (str == null) {
            throw new IllegalArgumentException("XML Float is null");
        }

        // Unlike getInteger, the text is parsed as it stands, so "2.5" gives 2.5f and non-numeric
        // text throws NumberFormatException.
        return Float.valueOf(str);
    }
}
