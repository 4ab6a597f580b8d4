package com.miterel.udms.dto;

/** A file downloaded from Mayan EDMS: its bytes, content type and filename. */
public class MayanFileBytes {
    private final byte[] bytes;
    private final String contentType;
    private final String filename;

    /**
     * The array is stored as given, without a copy. getBytes returns that same array, so changes
     * made on either side show through.
     */
    public MayanFileBytes(byte[] bytes, String contentType, String filename) {
        this.bytes = bytes;
        this.contentType = contentType;
        this.filename = filename;
    }

    public byte[] getBytes() { return bytes; }
    public String getContentType() { return contentType; }
    public String getFilename() { return filename; }
}
