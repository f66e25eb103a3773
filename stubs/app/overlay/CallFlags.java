// Stand-in for the overlay SDK's push display flags (app.overlay.CallFlags): the bits of
// Item.getFlags() that ask to show the push over the lock screen.
package app.overlay;

public enum CallFlags {
    E0((byte) 0x01),
    E1((byte) 0x02),
    Y1((byte) 0x04);

    private final byte value;

    CallFlags(byte value) {
        this.value = value;
    }

    public byte byteValue() {
        return value;
    }
}
