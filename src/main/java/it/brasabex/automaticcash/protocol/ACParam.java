/*
 * Holds shared constants: the URL scheme and path parts, and the ACK and NACK status codes.
 */
package it.brasabex.automaticcash.protocol;

public interface ACParam {

    String PROTOCOL = "/selfcashapi/";
    String BASE = "http://";
    int NACK = 2;
    int ACK = 1;
}
