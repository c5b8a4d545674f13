/*
 * Holds the native and conversion code sets for char and for wchar data, builds them from chosen
 * native sets, reads and writes them in CDR, checks a received context and picks the transmission
 * code sets for a client. Only ISO 8859-1 and UTF-8 are listed for char and UCS-2 and UTF-16 for
 * wchar, and the listed sets that are not native become the conversion sets. negotiate runs choose
 * once per width to build a CodeSetContext, and validate tests a received context against both
 * components.
 */
package com.ibm.rmi;

import com.ibm.rmi.iiop.TcsToCharConverter;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/** CONV_FRAME::CodeSetComponentInfo: the native and conversion code sets for char and wchar data (IOR component TAG_CODE_SETS = 1). */
public class CodeSetComponentInfo implements com.ibm.CORBA.iiop.CodeSetComponentInfo {
    /**
     * The sets listed per width; others removes the native one to form the conversion list.
     */
    private static final int[] charSets = { TcsToCharConverter.ISO_8859_1, TcsToCharConverter.UTF_8 };

    private static final int[] wcharSets = { TcsToCharConverter.UCS_2, TcsToCharConverter.UTF_16 };

    public CodeSetComponent ForCharData;

    public CodeSetComponent ForWcharData;

    /**
     * With these native sets the conversion lists are UTF-8 for char and UTF-16 for wchar.
     */
    public CodeSetComponentInfo() {
        this(TcsToCharConverter.ISO_8859_1, TcsToCharConverter.UCS_2);
    }

    /** Native code sets as given; the other supported code sets of the same width are the conversion sets. */
    public CodeSetComponentInfo(int charCodeSet, int wcharCodeSet) {
        this.ForCharData = new CodeSetComponent(charCodeSet, others(charSets, charCodeSet));
        this.ForWcharData = new CodeSetComponent(wcharCodeSet, others(wcharSets, wcharCodeSet));
    }

    /**
     * Keeps the list order and drops each entry equal to nativeSet; a native set not in the list
     * leaves both listed sets as conversions.
     */
    private static int[] others(int[] sets, int nativeSet) {
        return java.util.Arrays.stream(sets).filter(s -> s != nativeSet).toArray();
    }

    /** True when the context's code sets are ones this ORB can use. */
    public boolean validate(CodeSetContext context) {
        // Components made by the constructors always hold UTF-8 and UTF-16, as native or
        // conversion sets, so a context holding the negotiate fallbacks passes; components
        // replaced by read need not.
        return this.ForCharData.supports(context.char_data) && this.ForWcharData.supports(context.wchar_data);
    }

    /** Client side negotiation (CORBA 13.10.2.6) against the server's component; falls back to UTF-8 / UTF-16. */
    public CodeSetContext negotiate(CodeSetComponentInfo server) {
        return new CodeSetContext(this.ForCharData.choose(server.ForCharData, TcsToCharConverter.UTF_8),
                this.ForWcharData.choose(server.ForWcharData, TcsToCharConverter.UTF_16));
    }

    public void write(OutputStream out) {
        this.ForCharData.write(out);
        this.ForWcharData.write(out);
    }

    /**
     * Replaces both components with new objects, read in the order write uses: char first, then
     * wchar.
     */
    public void read(InputStream in) {
        this.ForCharData = new CodeSetComponent(in);
        this.ForWcharData = new CodeSetComponent(in);
    }

    public static class CodeSetComponent implements com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetComponent {
        public int nativeCodeSet;

        public int[] conversionCodeSets;

        public CodeSetComponent(int nativeCodeSet, int[] conversionCodeSets) {
            this.nativeCodeSet = nativeCodeSet;
            this.conversionCodeSets = conversionCodeSets;
        }

        /**
         * Reads the native set, then the count, then that many entries; the count sizes the array
         * directly from the stream.
         */
        public CodeSetComponent(InputStream in) {
            this.nativeCodeSet = in.read_ulong();
            this.conversionCodeSets = new int[in.read_ulong()];
            in.read_ulong_array(this.conversionCodeSets, 0, this.conversionCodeSets.length);
        }

        /**
         * Writes the native set and then a ulong sequence of count and elements, the layout the
         * stream constructor reads back.
         */
        public void write(OutputStream out) {
            out.write_ulong(this.nativeCodeSet);
            out.write_ulong(this.conversionCodeSets.length);
            out.write_ulong_array(this.conversionCodeSets, 0, this.conversionCodeSets.length);
        }

        public boolean supports(int codeSet) {
            return codeSet == this.nativeCodeSet || java.util.Arrays.stream(this.conversionCodeSets).anyMatch(c -> c == codeSet);
        }

        /**
         * Tries in turn this side's native set if the server supports it, the server's native set
         * if this side supports it, then this side's conversion sets in list order; else the
         * fallback. Example: client char native ISO_8859_1 with {UTF_8}, server native UTF_8 with
         * no conversions: the server lacks ISO_8859_1, the client supports UTF_8, so UTF_8 is
         * chosen.
         */
        int choose(CodeSetComponent server, int fallback) {
            if (server.supports(this.nativeCodeSet)) {
                return this.nativeCodeSet;
            }
            if (this.supports(server.nativeCodeSet)) {
                return server.nativeCodeSet;
            }
            for (int c : this.conversionCodeSets) {
                if (server.supports(c)) {
                    return c;
                }
            }
            return fallback;
        }
    }

    public static class CodeSetContext implements com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext {
        /**
         * The transmission code sets for char and wchar data, in the order read and write use.
         */
        public int char_data;
        public int wchar_data;

        /**
         * Leaves both sets 0 until read fills them.
         */
        public CodeSetContext() {
        }

        public CodeSetContext(int charData, int wcharData) {
            this.char_data = charData;
            this.wchar_data = wcharData;
        }

        public void read(org.omg.CORBA.portable.InputStream in) {
            this.char_data = in.read_ulong();
            this.wchar_data = in.read_ulong();
        }

        public void write(org.omg.CORBA.portable.OutputStream out) {
            out.write_ulong(this.char_data);
            out.write_ulong(this.wchar_data);
        }
    }
}
