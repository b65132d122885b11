package com.tallaren.mango.excelreports.rt;

import java.util.Set;

import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;

/**
 * Base Excel Report Reference, contains methods needed to inject points into report
 *
 *
 */
public class ExcelReportReference extends ExcelExpandableNamedRange {

	protected Set<? extends ExcelExpandableNamedRange> expandableRanges;
	/**
	 * True until the first advance. That advance adds a single initial row to dependent ranges
	 * instead of expanding them.
	 */
	protected boolean first = true;

	public ExcelReportReference(Workbook wb, AreaReference area, Name name,
			Set<? extends ExcelExpandableNamedRange> expandableRanges) {
		super(wb, area, name);
		this.expandableRanges = expandableRanges;
	}

	/**
	 * The first call uses one unit of the advance for the initial row. For example, a first
	 * advance(3) inserts one row and then expands by 2, while a first advance(1) expands nothing.
	 */
	protected void advance(int advance) {
		if (first) {
			// The first advance only adds a single initial row to every dependent range
			total++;
			first = false;
			advance--;
			for (ExcelExpandableNamedRange xnr : expandableRanges)
				xnr.oneInsert();
		}

		if (advance == 0)
			return;

		super.expand(advance);
		for (ExcelExpandableNamedRange xnr : expandableRanges)
			xnr.expand(advance);
	}

	/**
	 * Update the data series and named ranges to reflect the number of rows we have actually received.
	 */
	@Override
	public void finish() {
		// Finishing also finishes every dependent range, so their sizes match the rows actually
		// written.
		super.finish();
		for (ExcelExpandableNamedRange xnr : expandableRanges)
			xnr.finish();
	}


}
