/*
 * Maps a GIOP code set number to one of four shared converter instances. ISO 8859-1 and UTF-8 go
 * through a java.nio Charset. UTF-16 and UCS-2 both go through a big-endian two-byte unit
 * converter and differ only in the maximum bytes per char they report. Encoding or decoding
 * failures surface as DATA_CONVERSION, and unknown code sets as BAD_PARAM.
 */
package com.ibm.rmi.iiop;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;

/** Converts between a GIOP transmission code set and Java chars. */
public abstract class TcsToCharConverter {

    public static final int ISO_8859_1 = 0x00010001, UTF_8 = 0x05010001, UTF_16 = 0x00010109, UCS_2 = 0x00010100;

    /**
     * These instances hold only final fields, so getConverter returns the same instance for a code
     * set on every call.
     */
    private static final TcsToCharConverter latin1 = new ByteConverter(StandardCharsets.ISO_8859_1, 1);
    private static final TcsToCharConverter utf8 = new ByteConverter(StandardCharsets.UTF_8, 4);
    private static final TcsToCharConverter utf16 = new UnitConverter(4);
    private static final TcsToCharConverter ucs2 = new UnitConverter(2);

    public static TcsToCharConverter getConverter(int codeSet) {
        switch (codeSet) {
        case ISO_8859_1:
            return latin1;
        case UTF_8:
            return utf8;
        case UTF_16:
            return utf16;
        case UCS_2:
            return ucs2;
        default:
            throw new BAD_PARAM("Unsupported code set 0x" + Integer.toHexString(codeSet), 1229125890, CompletionStatus.COMPLETED_NO);
        }
    }

    /** Bytes of a byte-oriented code set (or big-endian 2-byte units) to chars. */
    public abstract char[] convertFromByte(byte[] bytes);

    /** Chars to bytes of a byte-oriented code set (or big-endian 2-byte units). */
    public abstract byte[] convertToByte(char[] chars);

    /** 2-byte units assembled in stream byte order to chars; a leading byte-order mark is dropped and a reversed one swaps the units. */
    public char[] convertFromChar(char[] chars, boolean littleEndian) {
        // Empty input, and input without a byte-order mark, comes back as the same array. For
        // example, {0xFEFF, 'A'} gives {'A'}, and {0xFFFE, 0x4100} gives {0x0041}, which is 'A'.
        if (chars.length == 0 || (chars[0] != 0xFEFF && chars[0] != 0xFFFE)) {
            return chars;
        }
        char[] c = new char[chars.length - 1];
        for (int i = 0; i < c.length; i++) {
            c[i] = (chars[0] == 0xFEFF) ? chars[i + 1] : Character.reverseBytes(chars[i + 1]);
        }
        return c;
    }

    public abstract int getMaxBytesPerChar();

    public abstract boolean isByteOriented();

    static DATA_CONVERSION unmappable(CharacterCodingException e) {
        return new DATA_CONVERSION("Character does not map to the transmission code set: " + e, 1330446337, CompletionStatus.COMPLETED_NO);
    }

    private static final class ByteConverter extends TcsToCharConverter {
        private final Charset charset;
        private final int maxBytes;

        ByteConverter(Charset charset, int maxBytes) {
            this.charset = charset;
            this.maxBytes = maxBytes;
        }

        public char[] convertFromByte(byte[] bytes) {
            try {
                // A new decoder on each call keeps decoder state out of the shared instance. A
                // decoder made this way reports malformed or unmappable input as
                // CharacterCodingException rather than replacing it.
                CharBuffer cb = this.charset.newDecoder().decode(ByteBuffer.wrap(bytes));
                char[] c = new char[cb.remaining()];
                cb.get(c);
                return c;
            } catch (CharacterCodingException e) {
                throw TcsToCharConverter.unmappable(e);
            }
        }

        public byte[] convertToByte(char[] chars) {
            try {
                // For Latin-1, any char above 0xFF fails here and becomes DATA_CONVERSION.
                ByteBuffer bb = this.charset.newEncoder().encode(CharBuffer.wrap(chars));
                byte[] b = new byte[bb.remaining()];
                bb.get(b);
                return b;
            } catch (CharacterCodingException e) {
                throw TcsToCharConverter.unmappable(e);
            }
        }

        public int getMaxBytesPerChar() {
            return this.maxBytes;
        }

        public boolean isByteOriented() {
            return true;
        }
    }

    private static final class UnitConverter extends TcsToCharConverter {
        private final int maxBytes;

        UnitConverter(int maxBytes) {
            this.maxBytes = maxBytes;
        }

        public char[] convertFromByte(byte[] bytes) {
            // An odd trailing byte is ignored. For example, FE FF 00 41 gives {0xFEFF, 0x0041},
            // which convertFromChar reduces to 'A'.
            char[] c = new char[bytes.length / 2];
            for (int i = 0; i < c.length; i++) {
                c[i] = (char) (((bytes[2 * i] & 255) << 8) | (bytes[2 * i + 1] & 255));
            }
            return this.convertFromChar(c, false);
        }

        public byte[] convertToByte(char[] chars) {
            // Writes big-endian with no byte-order mark. A char outside the Basic Multilingual
            // Plane is already two surrogate chars, so it takes four bytes.
            byte[] b = new byte[chars.length * 2];
            for (int i = 0; i < chars.length; i++) {
                b[2 * i] = (byte) (chars[i] >> 8);
                b[2 * i + 1] = (byte) chars[i];
            }
            return b;
        }

        /**
         * This is 4 for UTF-16, where a surrogate pair takes four bytes, and 2 for UCS-2, as set
         * at construction.
         */
        public int getMaxBytesPerChar() {
            return this.maxBytes;
        }

        public boolean isByteOriented() {
            return false;
        }
    }
}
