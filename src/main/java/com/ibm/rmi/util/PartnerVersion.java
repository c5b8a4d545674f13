package com.ibm.rmi.util;

/** The ORB version a peer announced in its ORB version service context. */
public interface PartnerVersion {
    /**
     * 0 means no version is known yet.
     */
    short getPartnerMajor();

    short getPartnerMinor();

    short getPartnerExtended();

    /**
     * Major and minor are set together; extended has its own setter.
     */
    void setPartnerVersion(short major, short minor);

    void setPartnerExtended(short extended);
}
