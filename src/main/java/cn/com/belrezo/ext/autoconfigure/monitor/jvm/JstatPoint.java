/*
 * An immutable gc sample parsed from the text columns of jstat -gc output.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.jvm;

/**
 * 一次jstat -gc采样中的gc次数与耗时
 */
public class JstatPoint {

    private final int fgc;
    private final double fgct;
    private final int ygc;
    private final double ygct;

    /**
     * Parsing happens here, so a null or non-numeric column makes the constructor throw and no
     * object is created. For example, "12" and "0.345" parse to 12 and 0.345.
     */
    public JstatPoint(String fgc, String fgct, String ygc, String ygct) {
        this.fgc = Integer.parseInt(fgc);
        this.fgct = Double.parseDouble(fgct);
        this.ygc = Integer.parseInt(ygc);
        this.ygct = Double.parseDouble(ygct);
    }

    public int getFgc() {
        return fgc;
    }

    public double getFgct() {
        return fgct;
    }

    public int getYgc() {
        return ygc;
    }

    public double getYgct() {
        return ygct;
    }
}
