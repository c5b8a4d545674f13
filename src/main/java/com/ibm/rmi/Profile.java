/*
 * Holds one IIOP profile and converts it to and from its CDR encapsulation. A profile comes from
 * one of three constructors: this ORB's own IIOP 1.2 profile with ORB type and code set
 * components, a bare address profile, or a decoded profile_data body. getBytes encodes lazily and
 * caches the result in bytes. The decoding constructor seeds that cache with its input and
 * setObjectKey clears it, so an unchanged decoded profile returns exactly the octets it was read
 * from. Components are read and written only when minor is above 0.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.Message;

import java.util.ArrayList;
import java.util.List;

/** A TAG_INTERNET_IOP profile: IIOP version, host, port, object key and, from IIOP 1.1 on, tagged components. */
public class Profile implements com.ibm.CORBA.iiop.Profile {
    /**
     * Profile tags and component tags are separate numbering spaces, so TAG_INTERNET_IOP and
     * TAG_ORB_TYPE can both be 0 without clashing.
     */
    public static final int TAG_INTERNET_IOP = 0, TAG_ORB_TYPE = 0, TAG_CODE_SETS = 1, TAG_JAVA_CODEBASE = 25;
    public static final int ORB_TYPE = 0x49424D0A; // this ORB's id in TAG_ORB_TYPE
    protected com.ibm.CORBA.iiop.ORB orb;
    protected byte major, minor;
    protected String host;
    protected int port;
    protected ObjectKey key;
    /**
     * The list keeps insertion order, and getTaggedComponent returns the first entry that matches.
     */
    protected List<TaggedComponent> components = new ArrayList<TaggedComponent>();
    private byte[] bytes; // the encapsulated body as read or last built; null after a change

    /** A profile of this ORB: IIOP 1.2 with the ORB type and code sets components. */
    public Profile(com.ibm.CORBA.iiop.ORB orb, String host, int port, ObjectKey key) {
        this(orb, (byte) 1, (byte) 2, host, port, key);
        CDROutputStream out = com.ibm.CORBA.iiop.ORB.createCDROutputStream(orb);
        // Each component is its own encapsulation: putEndian writes the byte-order flag before the
        // ulong.
        out.putEndian();
        out.write_ulong(ORB_TYPE);
        this.components.add(new TaggedComponent(TAG_ORB_TYPE, out.toByteArray()));
        out = com.ibm.CORBA.iiop.ORB.createCDROutputStream(orb);
        out.putEndian();
        ((CodeSetComponentInfo) ((ORB) orb).getCodeSetComponentInfo()).write(out);
        this.components.add(new TaggedComponent(TAG_CODE_SETS, out.toByteArray()));
    }

    /** A profile without components, e.g. for a corbaloc address. */
    public Profile(com.ibm.CORBA.iiop.ORB orb, byte major, byte minor, String host, int port, ObjectKey key) {
        this.orb = orb;
        this.major = major;
        this.minor = minor;
        this.host = host;
        this.port = port;
        this.key = key == null ? new ObjectKey(new byte[0]) : key; // a host-and-port profile has an empty key
    }

    /** Reads a profile body (the profile_data octets). */
    public Profile(com.ibm.CORBA.iiop.ORB orb, byte[] data) {
        this.orb = orb;
        CDRInputStream in = com.ibm.CORBA.iiop.ORB.createCDRInputStream(orb, data, data.length);
        // This reads the leading byte-order flag, the same one getBytes writes first with
        // putEndian.
        in.consumeEndian();
        this.major = in.read_octet();
        this.minor = in.read_octet();
        this.host = in.read_string();
        // The ushort arrives as a signed short, and the mask maps it to 0..65535; for example, -1
        // becomes 65535. The (short) cast in getBytes restores the same bits.
        this.port = in.read_ushort() & 0xFFFF;
        this.key = new ObjectKey(Message.readOctets(in));
        // An IIOP 1.0 body has no component count, so the count is read only when minor is above
        // 0.
        for (int n = this.minor > 0 ? in.read_ulong() : 0; n > 0; n--) {
            this.components.add(new TaggedComponent(in.read_ulong(), Message.readOctets(in)));
        }
        // The input array itself becomes the cache, so getBytes returns it unchanged.
        this.bytes = data;
    }

    /** The encapsulated profile body. */
    public byte[] getBytes() {
        if (this.bytes == null) {
            CDROutputStream out = com.ibm.CORBA.iiop.ORB.createCDROutputStream(this.orb);
            out.putEndian();
            out.write_octet(this.major);
            out.write_octet(this.minor);
            out.write_string(this.host);
            out.write_ushort((short) this.port);
            // The key is written as a ulong length followed by its octets, and each component is
            // written the same way after its tag.
            out.write_ulong(this.key.getBytes().length);
            out.write_octet_array(this.key.getBytes(), 0, this.key.getBytes().length);
            // This uses the same minor > 0 rule as the decoding constructor, so a 1.0 profile
            // drops its components when encoded.
            if (this.minor > 0) {
                out.write_ulong(this.components.size());
                for (TaggedComponent c : this.components) {
                    out.write_ulong(c.tag);
                    out.write_ulong(c.data.length);
                    out.write_octet_array(c.data, 0, c.data.length);
                }
            }
            this.bytes = out.toByteArray();
        }
        return this.bytes;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public byte getMajor() {
        return this.major;
    }

    public byte getMinor() {
        return this.minor;
    }

    public ObjectKey getObjectKeyObject() {
        return this.key;
    }

    public void setObjectKey(ObjectKey key) {
        this.key = key;
        // Clearing the cache makes the next getBytes call re-encode the profile with the new key.
        this.bytes = null;
    }

    /** The first component with this tag, or null. */
    public TaggedComponent getTaggedComponent(int tag) {
        for (TaggedComponent c : this.components) {
            if (c.tag == tag) {
                return c;
            }
        }
        return null;
    }

    public Object clone() {
        try {
            Profile p = (Profile) super.clone();
            // The clone gets its own component list, so adding or removing components in it leaves
            // this profile alone. The component objects, the key and the cached bytes are still
            // shared.
            p.components = new ArrayList<TaggedComponent>(this.components);
            return p;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    public static class TaggedComponent implements com.ibm.CORBA.iiop.Profile.TaggedComponent {
        public int tag;
        public byte[] data;

        public TaggedComponent() {
        }

        public TaggedComponent(int tag, byte[] data) {
            this.tag = tag;
            this.data = data;
        }
    }
}
