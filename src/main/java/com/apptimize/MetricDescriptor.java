/*
 * Mutable holder for a unit, a width, a format string and a level, each copied unchanged from the
 * constructor into a public field.
 */
package com.apptimize;

class MetricDescriptor {
    public String unit;
    public int width;
    public String format;
    public int level;

    public MetricDescriptor(String unit, int width, String format, int level) {
        this.unit = unit;
        this.width = width;
        this.format = format;
        this.level = level;
    }
}
