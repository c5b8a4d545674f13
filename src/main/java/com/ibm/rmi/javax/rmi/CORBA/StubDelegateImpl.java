/*
 * Caches a stub's marshalled object reference as a type-id byte array plus tagged profile byte
 * arrays, and bases hashing, equality, Java serialization and reconnection on that cache. init
 * fills it by writing the stub to an ORB output stream and reading the fields back, and hashCode,
 * equals and writeObject call it before they use the fields. readObject fills the same fields from
 * a Java stream in the layout writeObject produces. connect can rebuild a CORBA object from them
 * when the stub has no delegate. setProfileData shares another instance's arrays by reference
 * rather than copying them.
 */
package com.ibm.rmi.javax.rmi.CORBA;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.ExtendedSystem;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.StubDelegate;
import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA_2_3.portable.ObjectImpl;
import org.omg.PortableServer.Servant;

public class StubDelegateImpl
    implements StubDelegate
{

    public StubDelegateImpl()
    {
        // Zero in both fields means nothing is cached yet: init fills the reference data while
        // numProfiles is 0, and hashCode computes while hashCode is 0.
        hashCode = 0;
        numProfiles = 0;
    }

    // Caches the stub's IOR type id and profiles by marshalling it once
    private void init(Stub stub)
    {
        // The check is on the cache, not the stub, so once a reference with at least one profile
        // is cached, later calls reuse it whatever stub is passed. A reference with zero profiles
        // is marshalled again on every call.
        if(numProfiles == 0)
            try
            {
                // stub._orb() throws BAD_OPERATION when the stub has no delegate. The catch below
                // then only logs and leaves the fields unchanged, so typeData stays null for a
                // stub that was never connected.
                OutputStream outputstream = stub._orb().create_output_stream();
                outputstream.write_Object(stub);
                InputStream inputstream = outputstream.create_input_stream();
                // Reads in the order the reference was written: the type-id length and its raw
                // octets, then the profile count, then each profile's tag, length and octets.
                // connect writes this same layout back out.
                typeLength = inputstream.read_long();
                typeData = (byte[])ExtendedSystem.newArray(Byte.TYPE, typeLength, this);
                inputstream.read_octet_array(typeData, 0, typeLength);
                numProfiles = inputstream.read_long();
                profileTags = (int[])ExtendedSystem.newArray(Integer.TYPE, numProfiles, this);
                profileData = (byte[][])ExtendedSystem.newArray(byte[].class, numProfiles, this);
                for(int i = 0; i < numProfiles; i++)
                {
                    profileTags[i] = inputstream.read_long();
                    profileData[i] = new byte[inputstream.read_long()];
                    inputstream.read_octet_array(profileData[i], 0, profileData[i].length);
                }
            }
            catch(BAD_OPERATION bad_operation)
            {
                ORBRas.orbTrcLogger.exception(4104L, this, "init:109", bad_operation);
            }
    }

    public int hashCode(Stub stub)
    {
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "hashCode:127", stub == null ? null : stub.getClass());
        init(stub);
        // Zero marks the hash as not yet computed, so a hash that really works out to zero is
        // recomputed on each call.
        if(hashCode == 0)
        {
            // This is a rolling hash with multiplier 37 over the signed bytes, and it wraps on int
            // overflow. For example, type bytes {1, 2} give 0*37+1 = 1, then 1*37+2 = 39, and a
            // byte of 0xFF adds -1.
            for(int i = 0; i < typeLength; i++)
                hashCode = 37 * hashCode + typeData[i];

            for(int j = 0; j < numProfiles; j++)
            {
                // Each profile's tag is folded in before its data bytes, so equal bytes under
                // different tags hash differently.
                hashCode = 37 * hashCode + profileTags[j];
                for(int k = 0; k < profileData[j].length; k++)
                    hashCode = 37 * hashCode + profileData[j][k];

            }

        }
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "hashCode:149", "hashCode=" + hashCode);
        return hashCode;
    }

    public boolean equals(Stub stub, Object obj)
    {
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "equals:168", stub == null ? null : stub.getClass(), obj == null ? null : obj.getClass());
        if(obj == null)
            return false;
        // Only this side is initialised; the other delegate's fields are compared as they already
        // stand.
        init(stub);
        if(obj instanceof StubDelegateImpl)
        {
            StubDelegateImpl stubdelegateimpl = (StubDelegateImpl)obj;
            // The cached hashes can decide early only when both have been computed; a zero on
            // either side falls through to the full comparison.
            if(stubdelegateimpl.hashCode != 0 && hashCode != 0 && stubdelegateimpl.hashCode != hashCode)
                return false;
            if(stubdelegateimpl.typeLength != typeLength)
                return false;
            // Compares the type id byte by byte, then the profile count, each tag, each data
            // length and each data byte, returning false at the first difference.
            for(int i = 0; i < typeLength; i++)
                if(typeData[i] != stubdelegateimpl.typeData[i])
                    return false;

            if(stubdelegateimpl.numProfiles != numProfiles)
                return false;
            for(int j = 0; j < numProfiles; j++)
            {
                if(stubdelegateimpl.profileTags[j] != profileTags[j])
                    return false;
                if(stubdelegateimpl.profileData[j].length != profileData[j].length)
                    return false;
                for(int k = 0; k < profileData[j].length; k++)
                    if(stubdelegateimpl.profileData[j][k] != profileData[j][k])
                        return false;

            }

            return true;
        } else
        {
            // Any other kind of object decides equality itself, with this delegate as the
            // argument.
            return obj.equals(this);
        }
    }

    public String toString(Stub stub)
    {
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "toString:222", stub == null ? null : stub.getClass());
        try
        {
            // Returns the ORB's stringified form of the reference; when the stub has no delegate
            // the BAD_OPERATION is logged and null is returned.
            return stub._orb().object_to_string(stub);
        }
        catch(BAD_OPERATION bad_operation)
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "toString:233", bad_operation);
        }
        return null;
    }

    public void connect(Stub stub, ORB orb)
        throws RemoteException
    {
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "connect:256", stub == null ? null : stub.getClass(), orb == null ? null : orb.getClass());
        // Every failing branch sets this flag instead of throwing, so all of them end in the
        // single RemoteException below.
        boolean failed = false;
        try
        {
            // A stub that already has a delegate is accepted only if it belongs to the given ORB,
            // and then nothing changes. A stub without a delegate makes _get_delegate throw
            // BAD_OPERATION, which leads into the attach paths in the catch.
            if(stub._get_delegate().orb(stub) != orb)
            {
                if(ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, this, "connect:276", "error - different orbs");
                failed = true;
            }
        }
        catch(BAD_OPERATION bad_operation)
        {
            if(ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "connect:287", bad_operation.toString());
            // With nothing cached or deserialized, the stub is attached through its tie. With
            // cached profiles, it is rebuilt from them on the given ORB.
            if(numProfiles == 0)
            {
                Tie tie = Utility.getAndForgetTie(stub);
                if(tie == null)
                {
                    if(ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "connect:306", "error - tie is null");
                    failed = true;
                } else
                {
                    try
                    {
                        // Tie.orb() throws BAD_OPERATION when the tie has no ORB yet; the handler
                        // below then gives it this ORB, and the stub shares the tie's delegate.
                        if(tie.orb() != orb)
                        {
                            if(ORBRas.isTrcLogging)
                                ORBRas.orbTrcLogger.trace(8208L, this, "connect:328", "error - tie connected to different orb");
                            failed = true;
                        } else
                        {
                            stub._set_delegate(((ObjectImpl)tie)._get_delegate());
                        }
                    }
                    catch(BAD_OPERATION bad_operation1)
                    {
                        if(ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, this, "connect:341", bad_operation1.toString());
                        tie.orb(orb);
                        stub._set_delegate(((ObjectImpl)tie)._get_delegate());
                    }
                    catch(BAD_INV_ORDER bad_inv_order)
                    {
                        // A tie that is also a POA Servant is activated on the ORB with
                        // _this_object(orb), and the stub takes the delegate of the resulting
                        // reference. Any other tie lets BAD_INV_ORDER propagate.
                        if(tie instanceof Servant)
                        {
                            if(ORBRas.isTrcLogging)
                                ORBRas.orbTrcLogger.trace(8208L, this, "connect:360", "Caught BAD_INV_ORDER, treating tie as Servant (See OMG issue 2514)");
                            Servant servant = (Servant)tie;
                            servant._this_object(orb);
                            stub._set_delegate(((ObjectImpl)servant._this_object())._get_delegate());
                        } else
                        {
                            throw bad_inv_order;
                        }
                    }
                }
            } else
            {
                try
                {
                    // Writes the cached fields in the same layout init read them, then reads them
                    // back as an object reference created by this ORB, whose delegate the stub
                    // adopts. Any exception on the way is logged and counted as a failure.
                    OutputStream outputstream = orb.create_output_stream();
                    outputstream.write_long(typeLength);
                    outputstream.write_octet_array(typeData, 0, typeLength);
                    outputstream.write_long(numProfiles);
                    for(int i = 0; i < numProfiles; i++)
                    {
                        outputstream.write_long(profileTags[i]);
                        outputstream.write_long(profileData[i].length);
                        outputstream.write_octet_array(profileData[i], 0, profileData[i].length);
                    }

                    InputStream inputstream = outputstream.create_input_stream();
                    org.omg.CORBA_2_3.portable.ObjectImpl objectimpl = (org.omg.CORBA_2_3.portable.ObjectImpl)inputstream.read_Object();
                    stub._set_delegate(objectimpl._get_delegate());
                }
                catch(Exception exception)
                {
                    ORBRas.orbTrcLogger.exception(4104L, this, "connect:402", exception);
                    failed = true;
                }
            }
        }
        // Every failure that sets failed reports this one message, naming BAD_OPERATION whatever the
        // cause.
        if(failed)
            throw new RemoteException("CORBA BAD_OPERATION 0 connecting " + (stub == null ? "<null>" : stub.getClass().getName()));
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "connect:416");
    }

    public void readObject(Stub stub, ObjectInputStream objectinputstream)
        throws IOException, ClassNotFoundException
    {
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "readObject:430", stub == null ? null : stub.getClass(), objectinputstream == null ? null : objectinputstream.getClass());
        // Expects the layout writeObject produces: an int type-id length, the type-id bytes, an
        // int profile count, then for each profile an int tag, an int length and the bytes. The
        // type-id fields are set before the profiles are read, and the profile fields only after
        // every profile has been read.
        int length = readLength(objectinputstream);
        byte[] typeBytes = readBytes(objectinputstream, length);
        typeLength = length;
        typeData = (byte[])ExtendedSystem.newArray(Byte.TYPE, typeLength, this);
        System.arraycopy(typeBytes, 0, typeData, 0, typeLength);
        int count = readLength(objectinputstream);
        // The arrays start at no more than 16 entries and double as profiles actually arrive, so a
        // large count read from the stream costs memory only as data follows. For example, with
        // count 40 the capacity starts at 16, grows to 32 at i = 16, then to min(40, 64) = 40 at i
        // = 32.
        int[] tags = new int[Math.min(count, 16)];
        byte[][] data = new byte[tags.length][];
        for(int i = 0; i < count; i++)
        {
            if(i == tags.length)
            {
                // 2L keeps the doubling in long arithmetic so it cannot overflow before Math.min
                // caps it at count.
                int n = (int)Math.min(count, 2L * i);
                int[] newTags = new int[n];
                System.arraycopy(tags, 0, newTags, 0, i);
                tags = newTags;
                byte[][] newData = new byte[n][];
                System.arraycopy(data, 0, newData, 0, i);
                data = newData;
            }
            tags[i] = objectinputstream.readInt();
            data[i] = readBytes(objectinputstream, readLength(objectinputstream));
        }

        numProfiles = count;
        profileTags = (int[])ExtendedSystem.newArray(Integer.TYPE, numProfiles, this);
        System.arraycopy(tags, 0, profileTags, 0, numProfiles);
        profileData = (byte[][])ExtendedSystem.newArray(byte[].class, numProfiles, this);
        System.arraycopy(data, 0, profileData, 0, numProfiles);
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "readObject:453");
    }

    private static int readLength(ObjectInputStream objectinputstream)
        throws IOException
    {
        // Lengths come from the stream, so a negative one is rejected as a
        // StreamCorruptedException before it reaches an array allocation.
        int len = objectinputstream.readInt();
        if(len < 0)
            throw new StreamCorruptedException("negative length " + len);
        return len;
    }

    private static byte[] readBytes(ObjectInputStream objectinputstream, int len)
        throws IOException
    {
        // The buffer starts at no more than 8192 bytes and doubles, and each step fills only the
        // new part with readFully. For example, with len 20000 it reads 8192, grows to 16384 and
        // reads 8192 more, then grows to min(20000, 32768) = 20000 and reads the last 3616. A len
        // of 0 returns an empty array, and a stream that ends early makes readFully throw
        // EOFException.
        byte[] buf = new byte[Math.min(len, 8192)];
        int n = 0;
        while(true)
        {
            objectinputstream.readFully(buf, n, buf.length - n);
            n = buf.length;
            if(n == len)
                return buf;
            byte[] grown = new byte[(int)Math.min(len, 2L * n)];
            System.arraycopy(buf, 0, grown, 0, n);
            buf = grown;
        }
    }

    public void writeObject(Stub stub, ObjectOutputStream objectoutputstream)
        throws IOException
    {
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "writeObject:471", stub == null ? null : stub.getClass(), objectoutputstream == null ? null : objectoutputstream.getClass());
        // The cache is filled first. If typeData is still null, init could not marshal the stub,
        // so it is reported as not serializable.
        init(stub);
        if(typeData == null)
            throw new NotSerializableException(stub.getClass().getName() + " is not connected");
        // Writes the layout readObject expects, with each length as a 4-byte int ahead of its
        // bytes.
        objectoutputstream.writeInt(typeLength);
        objectoutputstream.write(typeData);
        objectoutputstream.writeInt(numProfiles);
        for(int i = 0; i < numProfiles; i++)
        {
            objectoutputstream.writeInt(profileTags[i]);
            objectoutputstream.writeInt(profileData[i].length);
            objectoutputstream.write(profileData[i]);
        }

        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "writeObject:490");
    }

    public void setProfileData(StubDelegateImpl stubdelegateimpl)
    {
        // A null argument leaves this delegate unchanged. The hash is not copied, so this delegate
        // computes its own on demand.
        if(stubdelegateimpl != null)
        {
            typeLength = stubdelegateimpl.typeLength;
            typeData = stubdelegateimpl.typeData;
            numProfiles = stubdelegateimpl.numProfiles;
            profileTags = stubdelegateimpl.profileTags;
            profileData = stubdelegateimpl.profileData;
        }
    }

    /**
     * These fields are transient, so default serialization of the delegate skips them; the
     * reference data moves only through writeObject and readObject above.
     */
    private transient int hashCode;
    private transient int typeLength;
    private transient byte typeData[];
    private transient int numProfiles;
    private transient int profileTags[];
    private transient byte profileData[][];
}
