// Stand-in for the middleware's run over a byte source, which is not to be had.
package de.bos_bremen.ci;

public final class Run {

    private final byte[] bytes;

    private Run(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Run create(BSource source) {
        return new Run(source.getBytes());
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
