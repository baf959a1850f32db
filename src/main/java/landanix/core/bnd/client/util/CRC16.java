/*
 * Computes the checksum bit by bit, one byte at a time, with no lookup table and no state kept
 * between calls.
 */
package landanix.core.bnd.client.util;

/**
 * CRC-16/CCITT checksum (polynomial 0x1021, initial value 0xFFFF, no reflection, no final xor),
 * e.g. "123456789" gives 29b1. Used for the device id suffix (Conf.getUUID) and for the
 * checksum of settings links (SettingsMonitor).
 */
public class CRC16 {

    private static final int POLYNOMIAL = 0x1021;
    private static final int INITIAL = 0xFFFF;

    public CRC16() {
        super();
    }

    /**
     * Returns the checksum of the bytes as lower-case hex without leading zeros (1 to 4 digits);
     * callers pad or compare it without case.
     */
    public String compute(byte[] data) {
        int crc = INITIAL;

        if (data != null) {
            for (byte b : data) {
                // Each byte is xored into the high half of the register before its eight shifts.
                crc ^= (b & 0xFF) << 8;
                for (int i = 0; i < 8; i++) {
                    if ((crc & 0x8000) != 0) {
                        crc = (crc << 1) ^ POLYNOMIAL;
                    } else {
                        crc = crc << 1;
                    }
                }
                // The shifts can push bits above bit 15, and masking after each byte keeps the
                // register at 16 bits.
                crc &= 0xFFFF;
            }
        }

        // Null or empty data returns the initial value as "ffff".
        return Integer.toHexString(crc);
    }
}
