package com.ibm.rmi;

import org.omg.CORBA.NO_IMPLEMENT;

public class CodeSetComponentInfo implements com.ibm.CORBA.iiop.CodeSetComponentInfo {
    public CodeSetComponentInfo() {
    }

    public CodeSetComponentInfo(int charCodeSet, int wcharCodeSet) {
    }

    public boolean validate(CodeSetContext context) {
        throw new NO_IMPLEMENT();
    }

    public static class CodeSetComponent implements com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetComponent {
        public CodeSetComponent(int nativeCodeSet, int[] conversionCodeSets) {
        }
    }

    public static class CodeSetContext implements com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext {
        public int char_data;
        public int wchar_data;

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
