package com.ibm.rmi.iiop;

/** Raised on the reader side when the client cancels a fragmented request. */
public class CancelRequestException extends RuntimeException {
}
