/*
 * Immutable value for one extended community, made of type and subtype bytes with a 32-bit
 * administrator and assigned number, compared field by field.
 */
package com.lanvovel.updater.agent.bgp.entity;

public class ExtCommunity
{
    private final byte type;
    private final byte subtype;
    private final int administrator;
    private final int assignedNumber;

    public ExtCommunity(byte type, byte subtype, int administrator, int assignedNumber) {
        this.type = type;
        this.subtype = subtype;
        this.administrator = administrator;
        this.assignedNumber = assignedNumber;
    }

    public byte getType() {
        return type;
    }

    public byte getSubtype() {
        return subtype;
    }

    public int getAdministrator() {
        return administrator;
    }

    public int getAssignedNumber() {
        return assignedNumber;
    }

    @Override
    public String toString() {
        // Prints the bytes signed but the two ints unsigned, so an administrator of -1 shows as
        // 4294967295 and a type of (byte) 0x80 as -128.
        return type + ":" + subtype + ":"
                + Integer.toUnsignedString(administrator) + ":"
                + Integer.toUnsignedString(assignedNumber);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ExtCommunity that = (ExtCommunity) o;
        return type == that.type &&
                subtype == that.subtype &&
                administrator == that.administrator &&
                assignedNumber == that.assignedNumber;
    }

    @Override
    public int hashCode() {
        // Mixes the four fields with the usual 31 multiplier in declaration order, the same fields
        // equals checks.
        int result = (int) type;
        result = 31 * result + (int) subtype;
        result = 31 * result + administrator;
        result = 31 * result + assignedNumber;
        return result;
    }
}
