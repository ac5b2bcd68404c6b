// Stand-in for the middleware's byte source, which is not to be had.
package de.bos_bremen.ci;

public class BSource {

    private final byte[] bytes;

    public BSource(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
