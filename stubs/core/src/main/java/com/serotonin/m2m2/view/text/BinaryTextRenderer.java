package com.serotonin.m2m2.view.text;

/** Stand-in core: the texts of the two values of a binary point. */
public class BinaryTextRenderer implements TextRenderer {
    private static final long serialVersionUID = 1L;
    /**
     * In this stub the renderer keeps only the two labels; the core's binary text renderer also
     * keeps a colour for each value and turns point values into text, which this class cannot do.
     */
    private String zeroLabel;
    private String oneLabel;

    public BinaryTextRenderer() {
    }

    public BinaryTextRenderer(String zeroLabel, String oneLabel) {
        this.zeroLabel = zeroLabel;
        this.oneLabel = oneLabel;
    }

    public String getZeroLabel() {
        return zeroLabel;
    }

    public void setZeroLabel(String zeroLabel) {
        this.zeroLabel = zeroLabel;
    }

    public String getOneLabel() {
        return oneLabel;
    }

    public void setOneLabel(String oneLabel) {
        this.oneLabel = oneLabel;
    }
}
