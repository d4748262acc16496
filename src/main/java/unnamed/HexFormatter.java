package unnamed;

/** Kind 1 writes a byte as two upper-case hex digits. */
public final class HexFormatter {
    public final int kind;

    public HexFormatter(int kind) {
        this.kind = kind;
    }

    public final String format(byte b) {
        switch (this.kind) {
            case 1:
                return String.format("%02X", b & 0xff);
        }
        return null;
    }
}
