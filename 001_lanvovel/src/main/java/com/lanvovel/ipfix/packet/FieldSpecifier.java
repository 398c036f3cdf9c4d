package com.lanvovel.ipfix.packet;

import com.lanvovel.ipfix.InformationElement;

/**
 * IPFIX field specifier containing field id, field length and optional enterprise id.
 */
public class FieldSpecifier implements IpfixEntity {

    private static final int ENTERPRISE_BIT = 0x8000;

    final int id;
    final int length;
    final int enterpriseId;

    /**
     * Contructs a field specifier object without pen number specified.
     */
    public FieldSpecifier(int id, int length) {
        this(id, length, 0);
    }

    /**
     * Contructs a field specifier object without pen number specified.
     */
    public FieldSpecifier(InformationElement ie) {
        this(ie.getId(), ie.getLength(), 0);
    }

    /**
     * Contructs a field specifier object with the PEN.
     */
    public FieldSpecifier(int id, int length, int enterpriseId) {
        // A non-zero enterprise ID sets the high bit of the ID, marking that a 4-byte enterprise
        // number follows; getId returns the ID with this bit set. For example, ID 100 becomes
        // 0x8064.
        this.id = (enterpriseId == 0) ? id : (id | ENTERPRISE_BIT);
        this.length = length;
        this.enterpriseId = enterpriseId;
    }

    /**
     * Contructs a field specifier object with the PEN.
     */
    public FieldSpecifier(InformationElement ie, int enterpriseId) {
        this(ie.getId(), ie.getLength(), enterpriseId);
    }

    /**
     * Field ID.
     */
    public int getId() {
        return id;
    }

    /**
     * Expected field length.
     */
    public int getLength() {
        return length;
    }

    /**
     * Optional PEN. 0 if absent.
     */
    public int getEnterpriseId() {
        return enterpriseId;
    }

    @Override
    public int getSize() {
        // Four bytes for ID and length, plus 4 when an enterprise ID is written.
        return (enterpriseId == 0) ? HEADER_SIZE : (HEADER_SIZE + Integer.BYTES);
    }
}
