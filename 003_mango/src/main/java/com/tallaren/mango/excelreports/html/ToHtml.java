package com.tallaren.mango.excelreports.html;

import java.io.IOException;
import java.io.InputStream;

import com.tallaren.mango.excelreports.vo.ExcelReportVO;

/**
 * Renders a report's workbook as HTML: every sheet as a table, with the styles of its cells. The rendering is
 * Apache POI's HTML example (poi-examples), which this class hands the workbook to.
 */
public class ToHtml {

    private final org.apache.poi.ss.examples.html.ToHtml html;

    private ToHtml(org.apache.poi.ss.examples.html.ToHtml html) {
        this.html = html;
    }

    public static ToHtml create(InputStream in, Appendable output, ExcelReportVO report) throws IOException {
        return new ToHtml(org.apache.poi.ss.examples.html.ToHtml.create(in, output));
    }

    /** Whether the output is a whole HTML document (with its styles) rather than a fragment. */
    public void setCompleteHTML(boolean completeHTML) {
        html.setCompleteHTML(completeHTML);
    }

    public void printPage() throws IOException {
        html.printPage();
    }
}
