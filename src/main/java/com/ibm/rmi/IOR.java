/*
 * Holds an object reference as a type id and an ordered list of profiles, converting to and from
 * CDR and the "IOR:" hex string form. The first TAG_INTERNET_IOP entry read becomes a Profile
 * cached in profile; every other entry, including later IIOP profiles, keeps its tag and raw
 * octets, so write reproduces the list in order. The constructors either parse a string or build a
 * one-profile reference from a Profile, or from a host, port and key. Equality compares the type
 * id and each entry's tag and octets, in order.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OMGVMCID;

/** An object reference: a type id and tagged profiles. The first IIOP profile is parsed, others keep their octets. */
public class IOR implements com.ibm.CORBA.iiop.IOR {
    protected ORB orb;
    protected String typeId = "";
    protected List<Object> profiles = new ArrayList<Object>(); // Profile, or Profile.TaggedComponent for other tags
    protected Profile profile;

    public IOR(ORB orb) {
        this.orb = orb;
    }

    /** Parses "IOR:" and the hex digits of an encapsulated IOR. */
    public IOR(ORB orb, String stringified) {
        this.orb = orb;
        // Requires the prefix in any case and an even total length; since the prefix has four
        // characters, the hex part then holds whole bytes.
        if (!stringified.regionMatches(true, 0, "IOR:", 0, 4) || stringified.length() % 2 != 0) {
            throw bad("Bad stringified IOR: " + stringified);
        }
        // Example: "IOR:0001" has 8 characters, giving 8/2 - 2 = 2 data bytes, one for each hex
        // pair after the prefix.
        byte[] data = new byte[stringified.length() / 2 - 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(stringified.charAt(4 + 2 * i), 16), low = Character.digit(stringified.charAt(5 + 2 * i), 16);
            if (high < 0 || low < 0) {
                throw bad("Bad hex digit in IOR: " + stringified);
            }
            // The first digit of a pair is the high nibble: "0A" gives 10 and "A0" gives 160,
            // stored as the byte -96.
            data[i] = (byte) (high << 4 | low);
        }
        try {
            CDRInputStream in = com.ibm.CORBA.iiop.ORB.createCDRInputStream((com.ibm.CORBA.iiop.ORB) orb, data, data.length);
            // Mirrors the putEndian that stringify writes before the fields.
            in.consumeEndian();
            read(in);
        } catch (RuntimeException e) { // MARSHAL, or a length the data cannot hold
            throw bad("Bad IOR data: " + e);
        }
    }

    public IOR(ORB orb, String typeId, Profile profile) {
        this.orb = orb;
        this.typeId = typeId;
        add(profile);
    }

    /** The IOR gets a copy of the profile with the key. The extra object is not used. */
    public IOR(ORB orb, String typeId, Profile profile, ObjectKey key, Object extra) {
        this(orb, typeId, withKey(profile, key));
    }

    /** A reference to an object of this ORB. */
    public IOR(ORB orb, String typeId, String host, int port, ObjectKey key) {
        this(orb, typeId, new Profile((com.ibm.CORBA.iiop.ORB) orb, host, port, key));
    }

    /** The extra object is not used. */
    public IOR(ORB orb, String typeId, String host, int port, ObjectKey key, Object extra) {
        this(orb, typeId, host, port, key);
    }

    /** A reference to the bootstrap server at host and port; its key is "INIT" unless given. */
    public IOR(ORB orb, String host, int port, ObjectKey key) {
        // Passes version 1 and 0 in the places where string_to_object passes a URL's major and
        // minor.
        this(orb, "", new Profile((com.ibm.CORBA.iiop.ORB) orb, (byte) 1, (byte) 0, host, port,
            key == null ? new ObjectKey(new byte[] {'I', 'N', 'I', 'T'}) : key));
    }

    private static Profile withKey(Profile profile, ObjectKey key) {
        // Clones so that the caller's profile keeps its own key.
        Profile p = (Profile) profile.clone();
        p.setObjectKey(key);
        return p;
    }

    static BAD_PARAM bad(String message) {
        // Minor code 9 combined by OR with OMGVMCID.value.
        return new BAD_PARAM(message, OMGVMCID.value | 9, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Only the first Profile added becomes the cached profile; later ones are only listed.
     */
    private void add(Object p) {
        this.profiles.add(p);
        if (this.profile == null && p instanceof Profile) {
            this.profile = (Profile) p;
        }
    }

    /**
     * A parsed Profile is always written back under TAG_INTERNET_IOP; other entries keep the tag
     * they were read with.
     */
    private static int tag(Object p) {
        return p instanceof Profile ? Profile.TAG_INTERNET_IOP : ((Profile.TaggedComponent) p).tag;
    }

    private static byte[] data(Object p) {
        return p instanceof Profile ? ((Profile) p).getBytes() : ((Profile.TaggedComponent) p).data;
    }

    /**
     * Clears the old contents first, so reading into an existing IOR replaces them rather than
     * appending; each entry is a tag followed by an octet sequence.
     */
    public void read(org.omg.CORBA.portable.InputStream in) {
        this.typeId = in.read_string();
        this.profiles.clear();
        this.profile = null;
        for (int n = in.read_ulong(); n > 0; n--) {
            int tag = in.read_ulong();
            byte[] data = com.ibm.rmi.iiop.Message.readOctets(in);
            // An IIOP entry becomes a Profile only while none has been parsed yet; a second one
            // stays raw.
            add(tag == Profile.TAG_INTERNET_IOP && this.profile == null ? new Profile((com.ibm.CORBA.iiop.ORB) this.orb, data)
                : new Profile.TaggedComponent(tag, data));
        }
    }

    public void write(org.omg.CORBA.portable.OutputStream out) {
        out.write_string(this.typeId);
        // The count includes the raw entries, so a reference that is read and then written keeps
        // every profile.
        out.write_ulong(this.profiles.size());
        for (Object p : this.profiles) {
            byte[] data = data(p);
            out.write_ulong(tag(p));
            out.write_ulong(data.length);
            out.write_octet_array(data, 0, data.length);
        }
    }

    public String stringify() {
        // The byte-order flag goes before the fields, which the string constructor's consumeEndian
        // reads back.
        CDROutputStream out = com.ibm.CORBA.iiop.ORB.createCDROutputStream((com.ibm.CORBA.iiop.ORB) this.orb);
        out.putEndian();
        write(out);
        return "IOR:" + Utility.bytesToHexString(out.toByteArray());
    }

    public boolean is_nil() {
        // Nil needs both no profiles and an empty type id; a type id alone makes the reference
        // non-nil.
        return this.profiles.isEmpty() && this.typeId.length() == 0;
    }

    /** The IIOP profile, or null. */
    public com.ibm.CORBA.iiop.Profile getProfile() {
        return this.profile;
    }

    /** The code base URL string of the TAG_JAVA_CODEBASE component, or null. */
    public String getCodebase() {
        // Only the parsed IIOP profile is searched, not the raw entries.
        Profile.TaggedComponent c = this.profile == null ? null : this.profile.getTaggedComponent(Profile.TAG_JAVA_CODEBASE);
        if (c == null) {
            return null;
        }
        // The component data is itself an encapsulation: a byte-order flag, then the URL string.
        CDRInputStream in = com.ibm.CORBA.iiop.ORB.createCDRInputStream((com.ibm.CORBA.iiop.ORB) this.orb, c.data, c.data.length);
        in.consumeEndian();
        return in.read_string();
    }

    public String getTypeId() {
        return this.typeId;
    }

    public boolean equals(Object o) {
        // The ORB is not compared, so references from different ORBs with the same contents are
        // equal.
        if (!(o instanceof IOR) || !this.typeId.equals(((IOR) o).typeId) || this.profiles.size() != ((IOR) o).profiles.size()) {
            return false;
        }
        for (int i = 0; i < this.profiles.size(); i++) {
            Object a = this.profiles.get(i), b = ((IOR) o).profiles.get(i);
            if (tag(a) != tag(b) || !Arrays.equals(data(a), data(b))) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int h = this.typeId.hashCode();
        for (Object p : this.profiles) {
            // Mixes in only the octets, not the tags; this stays consistent with equals, which
            // checks the octets as well.
            h = 31 * h + Arrays.hashCode(data(p));
        }
        return h;
    }
}
