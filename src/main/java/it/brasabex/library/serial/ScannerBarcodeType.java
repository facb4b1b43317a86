package it.brasabex.library.serial;

import java.util.Locale;

/**
 * The USB barcode readers that SerialBarcodeScanner drives: SCANNER (Honeywell, read by USB bulk
 * transfers and triggered with SYN T CR), NEWLAND (read through its serial port), or NESSUNO.
 */
public enum ScannerBarcodeType {
    NESSUNO("", ""),
    SCANNER("Honeywell", "3118"),
    NEWLAND("Newland", "7306");

    private final String manufactureName;
    private final String vendorId;

    ScannerBarcodeType(String manufactureName, String vendorId) {
        this.manufactureName = manufactureName;
        this.vendorId = vendorId;
    }

    public String getManufactureName() {
        return manufactureName;
    }

    /** The reader type of a USB device, by its manufacturer or product name or its vendor id. */
    public static ScannerBarcodeType getByDevice(String manufactureName, String productName, String vendorId) {
        for (ScannerBarcodeType type : values()) {
            if (type == NESSUNO)
                continue;
            String name = type.manufactureName.toLowerCase(Locale.ROOT);
            if (type.vendorId.equals(vendorId)
                    || (manufactureName != null && manufactureName.toLowerCase(Locale.ROOT).contains(name))
                    || (productName != null && productName.toLowerCase(Locale.ROOT).contains(name)))
                return type;
        }
        return NESSUNO;
    }
}
