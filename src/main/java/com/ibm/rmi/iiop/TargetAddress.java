/*
 * Holds a request target in one of three forms, chosen by disposition: 0 is an object key, 1 is
 * one tagged profile, and 2 is a whole reference plus the index of the profile meant. write
 * encodes the target for the message's GIOP version and read decodes it, building an IOR for forms
 * 1 and 2 so that getObjectKeyObject can derive the key later. findProfile fills the index, tag
 * and data that forms 1 and 2 write on the sending side.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/** The target of a Request or LocateRequest: a GIOP 1.2 TargetAddress, or the object key before 1.2. */
class TargetAddress {
    short disposition;
    private ObjectKey key;
    private IOR ior;
    private int profileIndex;
    private int profileTag;
    private byte[] profileData;

    TargetAddress(short disposition, ObjectKey key, IOR ior) {
        this.disposition = disposition;
        this.key = key;
        this.ior = ior;
    }

    ObjectKey getObjectKeyObject() {
        // The key is computed lazily. A target read as form 0 already has its key; otherwise the
        // key comes from the IOR's profile on the first call and is cached, so ior must be set by
        // then.
        if (this.key == null) {
            this.key = ((com.ibm.rmi.Profile)((com.ibm.rmi.IOR)this.ior).getProfile()).getObjectKeyObject();
        }

        return this.key;
    }

    void write(OutputStream out, boolean preGIOP12) {
        if (!preGIOP12) {
            out.write_short(this.disposition);
        }

        // Before GIOP 1.2 the key is sent whatever the disposition, as a ulong length followed by
        // the bytes.
        if (preGIOP12 || this.disposition == 0) {
            byte[] bytes = this.getObjectKeyObject().getBytes();
            out.write_ulong(bytes.length);
            out.write_octet_array(bytes, 0, bytes.length);
            return;
        }

        this.findProfile(out.orb());
        if (this.disposition == 1) {
            out.write_ulong(this.profileTag);
            out.write_ulong(this.profileData.length);
            out.write_octet_array(this.profileData, 0, this.profileData.length);
        } else {
            out.write_ulong(this.profileIndex);
            this.ior.write(out);
        }
    }

    static TargetAddress read(InputStream in, boolean preGIOP12) {
        // Pre-1.2 targets have no disposition on the wire, so they are read as form 0.
        TargetAddress target = new TargetAddress(preGIOP12 ? 0 : in.read_short(), null, null);
        switch (target.disposition) {
            case 0:
                target.key = new ObjectKey(Message.readOctets(in));
                break;
            case 1:
                target.profileTag = in.read_ulong();
                target.profileData = Message.readOctets(in);
                // wrap the profile in an IOR with an empty type id and one profile, so IOR.read parses it
                byte[] wrapped = new byte[20 + target.profileData.length];
                // The wrapper is laid out as follows: bytes 0-3 give a type id length of 1 (only
                // the terminator) and bytes 8-11 a profile count of 1. Bytes 12-15 hold the tag
                // and bytes 16-19 the data length, both big-endian, and the profile data starts at
                // byte 20.
                wrapped[3] = 1;
                wrapped[11] = 1;
                for (int i = 0; i < 4; i++) {
                    wrapped[12 + i] = (byte)(target.profileTag >>> (24 - 8 * i));
                    wrapped[16 + i] = (byte)(target.profileData.length >>> (24 - 8 * i));
                }

                System.arraycopy(target.profileData, 0, wrapped, 20, target.profileData.length);
                target.readIOR(new CDRInputStream(in.orb(), wrapped, wrapped.length));
                break;
            case 2:
                target.profileIndex = in.read_ulong();
                // Form 2 carries a full IOR inside the message stream itself, so it is parsed in
                // place.
                target.readIOR(in);
                break;
            default:
                throw new MARSHAL("Bad TargetAddress disposition " + target.disposition, 1229125827, CompletionStatus.COMPLETED_NO);
        }

        return target;
    }

    private void readIOR(InputStream in) {
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR((com.ibm.rmi.ORB)in.orb());
        ior.read(in);
        this.ior = ior;
    }

    // Finds the IIOP profile (tag 0) of the IOR: its index, tag and data
    private void findProfile(org.omg.CORBA.ORB orb) {
        CDROutputStream temp = new CDROutputStream(orb);
        this.ior.write(temp);
        byte[] bytes = temp.toByteArray();
        temp.releaseBuffer();
        CDRInputStream in = new CDRInputStream(orb, bytes, bytes.length);
        in.read_string();
        int count = in.read_ulong();
        for (int i = 0; i < count; i++) {
            // If no profile has tag 0, the fields keep the last profile read; with zero profiles
            // they are left unchanged.
            this.profileIndex = i;
            this.profileTag = in.read_ulong();
            this.profileData = Message.readOctets(in);
            if (this.profileTag == com.ibm.rmi.Profile.TAG_INTERNET_IOP) {
                return;
            }
        }
    }
}
