/*
 * Produces compact random identifiers from UUIDs.
 */
package ins.framework.utils;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

/**
 * UUID工具
 *
 */
public final class Uuids {

    private Uuids() {
    }

    /**
     * 短UUID：随机UUID的16字节做URL安全的Base64编码（无填充）
     */
    public static String shortUuid() {
        UUID uuid = UUID.randomUUID();
        // The two 64-bit halves fill exactly 16 bytes, high half first; 128 bits without padding
        // always encode to 22 characters from A–Z, a–z, 0–9, '-' and '_'.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer.array());
    }

}
