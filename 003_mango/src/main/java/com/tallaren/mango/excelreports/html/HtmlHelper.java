/*
 * Declares one method that takes a POI cell style and a Formatter to write into.
 */
package com.tallaren.mango.excelreports.html;

import java.util.Formatter;

import org.apache.poi.ss.usermodel.CellStyle;

public interface HtmlHelper {

    public void colorStyles(CellStyle style, Formatter f);
}
