/*
 * Parses a corbaloc or corbaname URL, entirely in the constructor, into the host, port, IIOP
 * version, object key and naming name that the getters return. The scheme is matched
 * case-insensitively, and the key and name are percent-decoded by unescape. An rir: address sets
 * only the key: host stays null, and the port and version keep their defaults. Each malformed
 * input ends in a BAD_PARAM with COMPLETED_NO.
 */
package com.ibm.rmi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OMGVMCID;

/** corbaloc:[iiop:|:|rir:][major.minor@]host[:port]/key and corbaname:...[/key][#name]; the first address is used. */
public class ObjectURL implements com.ibm.CORBA.iiop.ObjectURL {
    private String host;
    /**
     * 2809 is the standard corbaloc port, and it is kept when the address names none.
     */
    private int port = 2809;
    /**
     * The version stays 1.0 unless the address starts with "major.minor@".
     */
    private byte major = 1, minor = 0;
    private byte[] key;
    /**
     * The name is null for corbaloc and "" for a corbaname URL without '#'. The constructor tests
     * for null to tell the two schemes apart.
     */
    private String name;

    public ObjectURL(String url) {
        String rest;
        if (url.regionMatches(true, 0, "corbaloc:", 0, 9)) {
            rest = url.substring(9);
        } else if (url.regionMatches(true, 0, "corbaname:", 0, 10)) {
            int hash = url.indexOf('#');
            // The text after '#' is percent-decoded and then read as UTF-8. Only the text before
            // '#' is parsed as the address and key.
            this.name = hash < 0 ? "" : new String(unescape(url.substring(hash + 1)), StandardCharsets.UTF_8);
            rest = url.substring(10, hash < 0 ? url.length() : hash);
        } else {
            throw new BAD_PARAM("Unknown URL scheme: " + url, OMGVMCID.value | 7, CompletionStatus.COMPLETED_NO);
        }
        int slash = rest.indexOf('/');
        String address = (slash < 0 ? rest : rest.substring(0, slash)).split(",")[0];
        String keyString = slash < 0 ? "" : rest.substring(slash + 1);
        // If the key is empty, corbaname and rir: default it to NameService. For example,
        // "corbaloc:rir:" yields the key NameService.
        if (keyString.isEmpty() && (this.name != null || address.equals("rir:"))) {
            keyString = "NameService";
        }
        // A plain corbaloc address needs a '/'. "corbaloc::host" throws, while "corbaloc::host/"
        // is accepted with an empty key.
        if (slash < 0 && this.name == null && !address.equals("rir:")) {
            throw bad(url);
        }
        this.key = unescape(keyString);
        if (address.equals("rir:")) {
            return;
        }
        // This prefix check is case-sensitive, unlike the scheme check.
        if (address.startsWith("iiop:")) {
            address = address.substring(5);
        } else if (address.startsWith(":")) {
            address = address.substring(1);
        } else {
            throw new BAD_PARAM("Bad address in " + url, OMGVMCID.value | 8, CompletionStatus.COMPLETED_NO);
        }
        try {
            int at = address.indexOf('@');
            if (at >= 0) {
                // With no '.', substring(0, -1) throws, and the catch below turns that into
                // bad(url).
                int dot = address.indexOf('.');
                this.major = Byte.parseByte(address.substring(0, dot));
                this.minor = Byte.parseByte(address.substring(dot + 1, at));
                address = address.substring(at + 1);
            }
            int colon = address.lastIndexOf(':');
            // A colon counts as the port separator only after the last ']'. So "[::1]" keeps all
            // its colons, and "[::1]:900" gives port 900.
            if (colon >= 0 && colon > address.lastIndexOf(']')) {
                // "host:" parses an empty string, throws NumberFormatException, and ends in
                // bad(url).
                this.port = Integer.parseInt(address.substring(colon + 1));
                address = address.substring(0, colon);
            }
            if (this.port < 0 || this.port > 0xFFFF) {
                throw bad(url);
            }
        } catch (RuntimeException e) { // NumberFormatException, or no '.' in the version
            throw bad(url);
        }
        // An empty host is the local host; an IPv6 address comes in brackets.
        this.host = address.isEmpty() ? "localhost" : address.startsWith("[") ? address.substring(1, address.length() - 1) : address;
    }

    /**
     * Builds the exception without throwing it; each caller throws it.
     */
    private static BAD_PARAM bad(String url) {
        return new BAD_PARAM("Malformed URL: " + url, OMGVMCID.value | 9, CompletionStatus.COMPLETED_NO);
    }

    private static byte[] unescape(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                // If fewer than two characters follow '%', high is -1, and then low is -1 too. So
                // the single low test below rejects both "%4" and "%zz".
                int high = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1, low = high < 0 ? -1 : Character.digit(s.charAt(i + 2), 16);
                if (low < 0) {
                    throw bad(s);
                }
                // For example, "%2F" gives 2 << 4 | 15 = 47.
                out.write(high << 4 | low);
                i += 2;
            } else {
                // Each character other than '%' is written as one byte.
                out.write(c);
            }
        }
        return out.toByteArray();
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

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getKey() {
        return this.key;
    }

    public String getName() {
        return this.name;
    }
}
