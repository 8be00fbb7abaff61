/*
 * Extends the printer contract with PrinterParam, a PrinterInfo subclass that also carries printer
 * DPI and width, darkness and speed counts and attribute flags. It is filled in one constructor
 * call from a long argument list and copied with clone.
 */
package com.syrovia.printer;

/**
 * 打印机的打印参数
 */
public interface IDzPrinter2 extends IDzPrinter {

    final class PrinterParam extends IDzPrinter.PrinterInfo implements Cloneable {
        public int printerDPI;
        public int printerWidth;
        public int darknessCount;
        public int speedCount;
        public int attributeFlags;

        public PrinterParam(int deviceType, String deviceName, String deviceVersion, String softwareVersion,
                            String deviceAddress, int deviceAddrType, int printerDPI, int printerWidth,
                            int defaultDarkness, int darknessCount, int speedCount, int defaultSpeed,
                            int gapTypeCount, int defaultGapType, int gapLength, int motorMode,
                            int maxPageHeight, int featureFlags, int[] splitTable, int[] extraTable,
                            int[] flagTable, String manufacturer, String seriesName, String devIntName,
                            int hardwareFlags, int softwareFlags, int attributeFlags, int mcuId, int reserved) {
            this.deviceType = deviceType;
            this.deviceName = deviceName;
            this.deviceVersion = deviceVersion;
            this.softwareVersion = softwareVersion;
            this.deviceAddress = deviceAddress;
            this.deviceAddrType = deviceAddrType;
            // The chained assignment stores the same DPI in both the inherited deviceDPI and
            // printerDPI, so code reading either field sees one value; the next line does the same
            // for width.
            this.deviceDPI = this.printerDPI = printerDPI;
            this.deviceWidth = this.printerWidth = printerWidth;
            this.darknessCount = darknessCount;
            this.speedCount = speedCount;
            this.manufacturer = manufacturer;
            this.seriesName = seriesName;
            this.devIntName = devIntName;
            this.hardwareFlags = hardwareFlags;
            this.softwareFlags = softwareFlags;
            this.attributeFlags = attributeFlags;
            this.mcuId = mcuId;
        }

        @Override
        public PrinterParam clone() {
            try {
                // Object.clone makes a shallow field copy, and every field here is a primitive or
                // an immutable String, so the copy shares nothing that can change.
                return (PrinterParam) super.clone();
            } catch (CloneNotSupportedException e) {
                // This cannot happen because the class implements Cloneable, so the checked
                // exception becomes an unchecked error instead of appearing in the signature.
                throw new AssertionError(e);
            }
        }
    }
}
