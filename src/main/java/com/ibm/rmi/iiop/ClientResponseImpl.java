package com.ibm.rmi.iiop;

import java.io.IOException;

public class ClientResponseImpl extends IIOPInputStream {
    public ClientResponseImpl(Connection conn, byte[] data, ReplyMessage reply, int offset) throws IOException {
        super(conn, data, reply, offset);
    }
}
