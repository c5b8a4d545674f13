/*
 * Checks how values are written to CDR and read back. The cases are object graphs with sharing and
 * cycles, Class objects, custom writeObject and Externalizable types, boxed IDL values, a sender
 * whose class version differs, corrupted streams, and a map passed through a real call. Most tests
 * go through roundTrip, which writes a value twice on one stream so the second read must return
 * the same instance. The top-level classes after the test class are the value types being
 * marshalled.
 */
package com.ibm.rmi.io;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.rmi.util.RepositoryId;
import java.io.*;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.ValueBase;
import org.omg.CORBA_2_3.portable.InputStream;

class ValueMarshalTest {

    /**
     * Made once and used by the stream-only tests; the networked test creates its own pair of
     * ORBs.
     */
    static final com.ibm.CORBA.iiop.ORB orb = orb();

    static com.ibm.CORBA.iiop.ORB orb() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        return (com.ibm.CORBA.iiop.ORB) org.omg.CORBA.ORB.init(new String[0], p);
    }

    /**
     * Writing the same value twice makes the second write refer back to the first, so both reads
     * return the identical object; the first result is returned for further checks.
     */
    static Object roundTrip(Serializable v) {
        CDROutputStream out = com.ibm.CORBA.iiop.ORB.createCDROutputStream(orb);
        out.write_value(v);
        out.write_value(v);
        InputStream in = (InputStream) out.create_input_stream();
        Object r = in.read_value();
        assertSame(r, in.read_value());
        return r;
    }

    @Test
    void graphWithSharingCyclesCustomAndExternalizableRoundTrips() {
        VmNode a = new VmNode("a"), b = new VmNode("b");
        // a and b point at each other, so writing the graph has to handle a cycle.
        a.next = b;
        b.next = a;
        a.any = new Object[] { new int[] { 1, 2 }, String.class, new VmCustom(7, "x"), new VmExt(5, "e") };
        HashMap<String, ArrayList<Object>> map = new HashMap<>();
        // a and b each appear under both keys, so sharing across the two lists is checked after
        // the read.
        map.put("one", new ArrayList<>(List.of(a, "s")));
        map.put("two", new ArrayList<>(List.of(b, a)));
        HashMap<?, ?> r = (HashMap<?, ?>) roundTrip(map);
        // toString is compared because VmNode has no equals; each node prints as its name, then
        // "->", then its next node's name.
        assertEquals(map.toString(), r.toString());
        VmNode ra = (VmNode) ((List<?>) r.get("one")).get(0), rb = ra.next;
        // The a read under "one" is the very object found under "two", and b is the same object
        // whether reached through a.next or through the list.
        assertSame(ra, ((List<?>) r.get("two")).get(1));
        assertSame(rb, ((List<?>) r.get("two")).get(0));
        assertSame(ra, rb.next);
        Object[] any = (Object[]) ra.any;
        assertArrayEquals(new int[] { 1, 2 }, (int[]) any[0]);
        assertEquals(String.class, any[1]);
        // VmCustom prints a followed by its transient extra, so "7x" shows that extra came back
        // through writeObject and readObject; "5e" shows that readExternal ran.
        assertEquals("7x", any[2].toString());
        assertEquals("5e", any[3].toString());
    }

    @Test
    void primitiveClassesRoundTrip() {
        // void.class is included alongside the primitive Class objects.
        Object[] classes = { int.class, void.class, long.class };
        assertArrayEquals(classes, (Object[]) roundTrip(classes));
    }

    @Test
    void otherVersionOfClassIsReadAsSenderDescribesIt() {
        // VmSentOld is the sender's version of VmEvolved: an extra field, none named added; the id has its hash
        String id = RepositoryId.createForAnyType(VmSentOld.class).replace("VmSentOld", "VmEvolved");
        // The sender's code base answers any id with VmSentOld's full description relabelled with
        // the requested id, so the sender appears to describe VmEvolved with VmSentOld's fields.
        com.ibm.rmi.iiop.CodeBaseServant sender = new com.ibm.rmi.iiop.CodeBaseServant() {
            public FullValueDescription meta(String repositoryId) {
                FullValueDescription d = super.meta(RepositoryId.createForAnyType(VmSentOld.class));
                d.id = repositoryId;
                return d;
            }
        };
        CDROutputStream out = com.ibm.CORBA.iiop.ORB.createCDROutputStream(orb);
        ValueHandlerImpl handler = new ValueHandlerImpl();
        handler.writeValue(out, new VmSentOld());
        // The reader follows the sender's description: a and s fill VmEvolved's fields, extra has
        // no field to land in, and added keeps its default.
        VmEvolved r = (VmEvolved) handler.readValue(out.create_input_stream(), 0, VmEvolved.class, id, sender);
        // a is 1, s is "server", and added stays 0.0.
        assertEquals("1 server 0.0", r.a + " " + r.s + " " + r.added);
    }

    @Test
    void boxedIdlValueRoundTrips() {
        // The first check uses the plain write_value; the second names BoxHelper on both sides.
        // Either way the int inside comes back.
        assertEquals(42, ((Box) roundTrip(new Box(42))).value);
        CDROutputStream out = com.ibm.CORBA.iiop.ORB.createCDROutputStream(orb);
        out.write_value(new Box(3), new BoxHelper());
        assertEquals(3, ((Box) ((InputStream) out.create_input_stream()).read_value(new BoxHelper())).value);
    }

    /**
     * Serializes v and overwrites bytes with the contents of with. A negative at counts back from
     * the end, so -8 starts eight bytes before the end; any other value of at is ignored and the
     * write lands where the text VmNode first appears. The patched buffer is then read as a new
     * CDR input stream.
     */
    static InputStream corrupt(Serializable v, int at, byte[] with) {
        CDROutputStream out = com.ibm.CORBA.iiop.ORB.createCDROutputStream(orb);
        out.write_value(v);
        byte[] buf = out.toByteArray();
        System.arraycopy(with, 0, buf, at < 0 ? buf.length + at : new String(buf, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("VmNode"), with.length);
        return (InputStream) com.ibm.CORBA.iiop.ORB.createCDRInputStream(orb, buf, buf.length);
    }

    @Test
    void unknownValueClassGivesMarshal() {
        // Replaces the class name inside the repository id with VmNodX, a class that does not
        // exist, so reading fails with MARSHAL.
        InputStream in = corrupt(new VmNode("a"), 0, "VmNodX".getBytes());
        assertThrows(MARSHAL.class, in::read_value);
    }

    @Test
    void badIndirectionGivesMarshal() {
        VmNode a = new VmNode("a");
        // next points back at a itself, so it is written as an indirection rather than as a second
        // copy.
        a.next = a;
        // the last field (next) is an indirection: -1, offset, then the end tag
        InputStream in = corrupt(a, -8, new byte[] { 0, 0, 1, 0 });
        // The four bytes overwrite the indirection's offset, so it no longer refers to the value
        // it pointed at, and reading fails with MARSHAL.
        assertThrows(MARSHAL.class, in::read_value);
    }

    /** A servant whose "echo" returns the value it is sent. */
    static class EchoServant extends org.omg.CORBA.portable.ObjectImpl implements org.omg.CORBA.portable.InvokeHandler {
        public String[] _ids() {
            return new String[] { "RMI:com.ibm.rmi.io.Echo:0000000000000000" };
        }

        public org.omg.CORBA.portable.OutputStream _invoke(String op, org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.ResponseHandler h) {
            // Reads the map from the request and writes it back into the reply, whatever the
            // operation name.
            Serializable v = ((InputStream) in).read_value(HashMap.class);
            org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) h.createReply();
            out.write_value(v, HashMap.class);
            return out;
        }
    }

    @Test
    void rmiIiopCallPassesAndReturnsMapKeepingSharing() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        org.omg.CORBA.ORB server = org.omg.CORBA.ORB.init(new String[0], p), client = org.omg.CORBA.ORB.init(new String[0], p);
        EchoServant servant = new EchoServant();
        server.connect(servant);
        org.omg.CORBA.portable.ObjectImpl ref = (org.omg.CORBA.portable.ObjectImpl) client.string_to_object(server.object_to_string(servant));
        ArrayList<Object> shared = new ArrayList<>(List.of("e"));
        HashMap<String, ArrayList<Object>> map = new HashMap<>();
        // shared is held in both lists, so the call has to keep it as one object on the way there
        // and back.
        map.put("a", new ArrayList<>(List.of(shared, 1)));
        map.put("b", new ArrayList<>(List.of(shared)));
        org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) ref._request("echo", true);
        out.write_value(map, HashMap.class);
        try {
            HashMap<?, ?> r = (HashMap<?, ?>) ((InputStream) ref._invoke(out)).read_value(HashMap.class);
            assertEquals(map, r);
            // After the server reads and rewrites the map, the shared list is still one instance
            // in the client's result.
            assertSame(((List<?>) r.get("a")).get(0), ((List<?>) r.get("b")).get(0));
        } catch (org.omg.CORBA.portable.ApplicationException | org.omg.CORBA.portable.RemarshalException e) {
            fail(e);
        } finally {
            // Both ORBs are shut down even when an assertion fails.
            client.shutdown(false);
            server.shutdown(false);
        }
    }

    /**
     * A boxed IDL value whose one truncatable id is the id BoxHelper reports.
     */
    public static class Box implements ValueBase {
        int value;

        Box(int value) {
            this.value = value;
        }

        public String[] _truncatable_ids() {
            return new String[] { BoxHelper.ID };
        }
    }

    /**
     * Marshals a Box as just its int, so read_value and write_value must stay in step.
     */
    public static class BoxHelper implements BoxedValueHelper {
        static final String ID = "IDL:com/ibm/rmi/io/ValueMarshalTest$Box:1.0";

        public Serializable read_value(org.omg.CORBA.portable.InputStream in) {
            return new Box(in.read_long());
        }

        public void write_value(org.omg.CORBA.portable.OutputStream out, Serializable v) {
            out.write_long(((Box) v).value);
        }

        public String get_id() {
            return ID;
        }
    }
}

class VmNode implements Serializable {
    String name;
    VmNode next;
    Object any;

    VmNode(String name) {
        this.name = name;
    }

    public String toString() {
        // Needs next to be set; for a VmNode with a null next this throws NullPointerException.
        return this.name + "->" + this.next.name;
    }
}

/**
 * a and s also exist in VmEvolved; extra exists only here, and VmEvolved has added instead.
 */
class VmSentOld implements Serializable {
    int a = 1;
    long extra = 77L;
    String s = "server";
}

class VmEvolved implements Serializable {
    int a;
    double added;
    String s;
}

/**
 * extra is transient, so default serialization skips it; writeObject sends it after the default
 * fields and readObject reads it back in the same order.
 */
class VmCustom implements Serializable {
    int a;
    transient String extra;

    VmCustom(int a, String extra) {
        this.a = a;
        this.extra = extra;
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
        s.writeUTF(this.extra);
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        this.extra = s.readUTF();
    }

    public String toString() {
        return this.a + this.extra;
    }
}

/**
 * Being Externalizable, it needs the public no-arg constructor to be read back; writeExternal and
 * readExternal use the same order, the int first and then the String as an object.
 */
class VmExt implements Externalizable {
    int x;
    String s;

    public VmExt() {
    }

    VmExt(int x, String s) {
        this.x = x;
        this.s = s;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(this.x);
        out.writeObject(this.s);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.x = in.readInt();
        this.s = (String) in.readObject();
    }

    public String toString() {
        return this.x + this.s;
    }
}
