/*
 * Parses and writes the GIOP message header. createMessage checks the 12-byte header at a buffer
 * offset, picks a subclass by its type byte, and records the flags and the total size; the stream
 * built over the buffer then calls read for the fields after the header. On the sending side,
 * write emits the header with a zero size that IIOPOutputStream.writeTo patches later, then
 * writeFields, which subclasses override. Service contexts live in an array grown by one per
 * addition, and peekSystemException decodes a system exception body through mark and reset.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/** A GIOP message header; CancelRequest, CloseConnection and Fragment need nothing more. */
public class Message implements com.ibm.CORBA.iiop.Message {
    /**
     * Indexed by the GIOP type code, so Request is 0 and Fragment is 7; getTypeName handles codes
     * past the end.
     */
    private static final String[] TYPE_NAMES = {"Request", "Reply", "CancelRequest", "LocateRequest", "LocateReply", "CloseConnection", "MessageError", "Fragment"};
    private static final byte[] MAGIC = {'G', 'I', 'O', 'P'};
    protected byte major;
    protected byte minor;
    protected int type;
    protected byte flags;
    protected int size;
    protected int requestId;
    protected ServiceContext[] contexts;

    public Message(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }

    /** Parses the 12-byte GIOP header at buf[offset]; the body is read later by the stream built over it. */
    public static Message createMessage(byte[] buf, int offset) throws GIOPVersionException {
        // The first mismatching magic byte throws MARSHAL, with all four bytes shown as
        // characters.
        for (int i = 0; i < 4; i++) {
            if (buf[offset + i] != MAGIC[i]) {
                throw new MARSHAL("Bad GIOP magic " + (char)buf[offset] + (char)buf[offset + 1] + (char)buf[offset + 2] + (char)buf[offset + 3], 1229125826, CompletionStatus.COMPLETED_NO);
            }
        }

        byte major = buf[offset + 4];
        byte minor = buf[offset + 5];
        // Only versions 1.0, 1.1 and 1.2 pass; 1.3 or 2.0 raise GIOPVersionException rather than
        // MARSHAL.
        if (major != 1 || minor < 0 || minor > 2) {
            throw new GIOPVersionException("Unsupported GIOP version " + major + "." + minor);
        }

        Message message;
        // The mask makes the byte unsigned, so 0x80 reads as 128 and falls to the default case.
        int type = buf[offset + 7] & 0xFF;
        // Types 2, 5 and 7, and unknown codes, get a plain Message, whose read handles the request
        // id of CancelRequest and Fragment.
        switch (type) {
            case 0:
                message = new RequestMessage(major, minor);
                break;
            case 1:
                message = new ReplyMessage(major, minor);
                break;
            case 3:
                message = new LocateRequestMessage(major, minor);
                break;
            case 4:
                message = new LocateReplyMessage(major, minor);
                break;
            case 6:
                message = new MessageErrorMessage(major, minor);
                break;
            default:
                message = new Message(major, minor);
        }

        message.type = type;
        // Flags must be set before isLittleEndian is called on the next lines.
        message.flags = buf[offset + 6];
        int b0 = buf[offset + 8] & 0xFF, b1 = buf[offset + 9] & 0xFF, b2 = buf[offset + 10] & 0xFF, b3 = buf[offset + 11] & 0xFF;
        // Stored size counts the header: bytes 00 00 00 2A in big-endian order give a body of 42
        // and a size of 54.
        message.size = 12 + (message.isLittleEndian() ? b3 << 24 | b2 << 16 | b1 << 8 | b0 : b0 << 24 | b1 << 16 | b2 << 8 | b3);
        return message;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeName() {
        return this.type < TYPE_NAMES.length ? TYPE_NAMES[this.type] : "Unknown(" + this.type + ")";
    }

    /** The whole message size, the 12-byte header included. */
    public int getSize() {
        return this.size;
    }

    public int getRequestId() {
        return this.requestId;
    }

    /** For CancelRequest and GIOP 1.2 Fragment messages. */
    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public boolean isLittleEndian() {
        return (this.flags & 1) != 0;
    }

    public boolean isFragmentToFollow() {
        // In GIOP 1.0 bit 1 is not treated as the more-fragments flag.
        return this.minor > 0 && (this.flags & 2) != 0;
    }

    public boolean preGIOP12() {
        // True for 1.0 and 1.1; it decides the Fragment request id and the target address layout.
        return this.major == 1 && this.minor < 2;
    }

    public byte getGIOPMajor() {
        return this.major;
    }

    public byte getGIOPMinor() {
        return this.minor;
    }

    public ServiceContext[] getServiceContextList() {
        return this.contexts;
    }

    public ServiceContext getServiceContext(int id) {
        // A null list is treated as empty; with duplicate ids the first match wins.
        for (int i = 0; this.contexts != null && i < this.contexts.length; i++) {
            if (this.contexts[i].getId() == id) {
                return this.contexts[i];
            }
        }

        return null;
    }

    /** Adds the context, or replaces one with the same id when replace is set; false if it exists and may not be replaced. */
    public boolean setServiceContext(com.ibm.rmi.ServiceContext context, boolean replace) {
        int count = this.contexts == null ? 0 : this.contexts.length;
        for (int i = 0; i < count; i++) {
            if (this.contexts[i].getId() == context.getId()) {
                if (replace) {
                    this.contexts[i] = context;
                }

                // With replace unset the list is left as it was and false comes back; with it set
                // the entry is swapped and true comes back.
                return replace;
            }
        }

        // An array one longer replaces the old one on each addition, so an array already handed
        // out by getServiceContextList does not see the new entry.
        ServiceContext[] grown = new ServiceContext[count + 1];
        if (count > 0) {
            System.arraycopy(this.contexts, 0, grown, 0, count);
        }

        grown[count] = context;
        this.contexts = grown;
        return true;
    }

    /** Writes the GIOP header (size patched by IIOPOutputStream.writeTo) and the message header fields. */
    public void write(IIOPOutputStream out) {
        out.write_octet_array(MAGIC, 0, 4);
        out.write_octet(this.major);
        out.write_octet(this.minor);
        // Keeps only bit 1 of the old flags and takes bit 0 from the stream's byte order: flags
        // 0x03 on a big-endian stream become 0x02.
        this.flags = (byte)((this.flags & 2) | (out.littleEndian ? 1 : 0));
        out.write_octet(this.flags);
        out.write_octet((byte)this.type);
        // Placeholder for the body size, patched into bytes 8 to 11 once the whole message is
        // written.
        out.write_ulong(0);
        this.writeFields(out);
    }

    protected void writeFields(IIOPOutputStream out) {
        // Since && binds tighter than ||, a CancelRequest always carries a request id, but a
        // Fragment only from GIOP 1.2 on.
        if (this.type == 2 || this.type == 7 && !this.preGIOP12()) {
            out.write_ulong(this.requestId);
        }
    }

    /** Reads the message header fields that follow the 12-byte GIOP header. */
    public void read(IIOPInputStream in) {
        // Same test as writeFields, so the read layout matches the written one.
        if (this.type == 2 || this.type == 7 && !this.preGIOP12()) {
            this.requestId = in.read_ulong();
        }
    }

    protected static void writeServiceContexts(ServiceContext[] contexts, OutputStream out) {
        // A null list is written as count 0, which readServiceContexts reads back as an empty
        // array rather than null.
        out.write_ulong(contexts == null ? 0 : contexts.length);
        for (int i = 0; contexts != null && i < contexts.length; i++) {
            ((com.ibm.rmi.ServiceContext)contexts[i]).write(out);
        }
    }

    protected static ServiceContext[] readServiceContexts(InputStream in) {
        ServiceContext[] contexts = new ServiceContext[in.read_ulong()];
        for (int i = 0; i < contexts.length; i++) {
            com.ibm.rmi.ServiceContext context = new com.ibm.rmi.ServiceContext();
            context.read(in);
            contexts[i] = context;
        }

        return contexts;
    }

    public static byte[] readOctets(InputStream in) {
        byte[] data = new byte[in.read_ulong()];
        in.read_octet_array(data, 0, data.length);
        return data;
    }

    /** Reads a system exception body (repository id, minor, completion) without consuming it. */
    static SystemException peekSystemException(IIOPInputStream in) {
        // The mark and reset leave the body unread, so callers can decode it again.
        int mark = in.mark();
        String id = in.read_string();
        int minorCode = in.read_ulong();
        CompletionStatus completed = CompletionStatus.from_int(in.read_ulong());
        in.reset(mark);
        try {
            // Turns a repository id into a class name: IDL:omg.org/CORBA/BAD_PARAM:1.0 becomes
            // org.omg.CORBA.BAD_PARAM.
            String name = id.substring(4, id.lastIndexOf(':')).replace("omg.org/", "org/omg/").replace('/', '.');
            // Needs a public constructor taking a message, a minor code and a completion status;
            // the message is passed as null.
            return (SystemException)Class.forName(name).getConstructor(String.class, int.class, CompletionStatus.class).newInstance(null, minorCode, completed);
        } catch (Exception e) {
            // An unknown class, a missing constructor or an id without a colon all end here,
            // keeping the id, minor code and completion status.
            return new UNKNOWN(id, minorCode, completed);
        }
    }

    /** Prints a message to System.out as the comm trace does. */
    static void commTrace(String direction, Message message, byte[] buf, int offset, int length) {
        StringBuffer text = new StringBuffer(direction).append(" GIOP ").append(message.major).append('.').append(message.minor).append(' ').append(message.getTypeName());
        text.append(" size=").append(length).append(" requestId=").append(message.requestId);
        for (int i = 0; i < length; i++) {
            // Each byte prints as two lowercase hex digits, 16 per line; the mask makes a negative
            // byte like 0xF0 print as f0.
            text.append(i % 16 == 0 ? "\n  " : " ").append(Character.forDigit((buf[offset + i] >> 4) & 0xF, 16)).append(Character.forDigit(buf[offset + i] & 0xF, 16));
        }

        System.out.println(text);
    }
}
