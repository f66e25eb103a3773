// Stand-in for Google Play services' StoreBytesData (the byte block handed to BlockstoreClient.storeBytes).
package com.google.android.gms.auth.blockstore;

public final class StoreBytesData {
    private final byte[] bytes;

    private StoreBytesData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public static final class Builder {
        private byte[] bytes = new byte[0];

        public Builder setBytes(byte[] bytes) {
            this.bytes = bytes;
            return this;
        }

        public StoreBytesData build() {
            return new StoreBytesData(bytes);
        }
    }
}
