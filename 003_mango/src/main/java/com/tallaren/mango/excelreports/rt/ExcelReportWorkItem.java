/*
 * Builds Excel reports from a template workbook and a report definition. queueReport checks the
 * user and license, saves a report record in the QUEUED state and hands a work item to background
 * processing. execute loads the template from a file store and sorts its named ranges into ranges
 * bound to the design and unbound ones that formulas tie to them. It then fills times, point
 * values or rollups, statistics, tags and events per series, may run a post-processing script,
 * recalculates formulas and writes the file into the module's report-data directory. The record
 * moves to RUNNING, then FINISHED or FAILED, and an email goes out only on success; the item is
 * also the set-point source for values the script writes.
 */
package com.tallaren.mango.excelreports.rt;

import com.google.common.base.Preconditions;
import com.tallaren.mango.db.query.BookendQueryCallback;
import com.tallaren.mango.excelreports.ExcelReportsCommon;
import com.tallaren.mango.excelreports.dao.ExcelReportDao;
import com.tallaren.mango.excelreports.vo.ExcelReportTemplateVO;
import com.tallaren.mango.excelreports.vo.ExcelReportTimeSeries;
import com.tallaren.mango.excelreports.vo.ExcelReportVO;
import com.tallaren.mango.excelreports.vo.PointRange;
import com.serotonin.io.StreamUtils;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.LicenseViolatedException;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.db.dao.DataPointTagsDao;
import com.serotonin.m2m2.db.dao.FileStoreDao;
import com.serotonin.m2m2.db.dao.MailingListDao;
import com.serotonin.m2m2.db.dao.SystemSettingsDao;
import com.serotonin.m2m2.email.PostEmailRunnable;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.module.FileStoreDefinition;
import com.serotonin.m2m2.module.Module;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.IDataPointValueSource;
import com.serotonin.m2m2.rt.dataImage.IdPointValueTime;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataSource.DataSourceRT;
import com.serotonin.m2m2.rt.maint.work.EmailWorkItem;
import com.serotonin.m2m2.rt.maint.work.WorkItem;
import com.serotonin.m2m2.rt.script.CompiledScriptExecutor;
import com.serotonin.m2m2.rt.script.OneTimePointAnnotation;
import com.serotonin.m2m2.rt.script.ResultTypeException;
import com.serotonin.m2m2.rt.script.ScriptContextVariable;
import com.serotonin.m2m2.rt.script.ScriptLog;
import com.serotonin.m2m2.rt.script.ScriptPermissions;
import com.serotonin.m2m2.rt.script.ScriptPointValueSetter;
import com.serotonin.m2m2.rt.script.ScriptUtils;
import com.serotonin.m2m2.util.BackgroundContext;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.permission.PermissionException;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.RollupEnum;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriod;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriodType;
import com.serotonin.timer.RejectedTaskReason;
import com.serotonin.web.mail.EmailAttachment;
import com.serotonin.web.mail.EmailContent;
import com.serotonin.web.mail.EmailInline;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.internet.AddressException;
import javax.script.CompiledScript;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFEvaluationWorkbook;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaParsingWorkbook;
import org.apache.poi.ss.formula.FormulaRenderingWorkbook;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.ptg.NamePtg;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.RefPtg;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Work item that runs the report.
 * 
 */
public class ExcelReportWorkItem extends ExcelUtility implements WorkItem, SetPointSource {
	static final Log LOG = LogFactory.getLog(ExcelReportWorkItem.class);
	/**
	 * System setting key; getPriority reads it on every call, so a changed setting applies to
	 * items queued afterwards.
	 */
	public static final String REPORT_WORK_ITEM_PRIORITY = "excelreports.REPORT_WORK_ITEM_PRIORITY";
	
	/**
	 * Bean property names; for every readable point, each one is passed with that point's named
	 * range to autoFillCellUsingBeanProperty.
	 */
	public static final String[] pointAutoFills = new String[] {"xid", "name", "deviceName", "extendedName"};

	
	/**
	 * In the shown code only queueReport sets these three fields, before the item is queued;
	 * execute, emailReport and the getters dereference them without null checks.
	 */
	private ExcelReportTemplateVO reportTemplate;
	private User user;
	private ExcelReportVO reportInstance;


	@Override
	public int getPriority() {
		// Not cached, so every call reads the settings DAO.
		return SystemSettingsDao.instance.getIntValue(REPORT_WORK_ITEM_PRIORITY);
	}

	/**
	 * Fails with a NullPointerException from Preconditions on a null template or user, a
	 * PermissionException for a disabled user, or whatever checkLicense throws; in each case no
	 * record is saved and nothing is queued.
	 */
	public static ExcelReportVO queueReport(ExcelReportTemplateVO template, User user, String initiatorId) {
        Preconditions.checkNotNull(template);
        Preconditions.checkNotNull(user);
        
        if(user.isDisabled())
            throw new PermissionException(new TranslatableMessage("common.user.userDisabled", user.getUsername()), user);
        //Are we licensed?
        ExcelReportsCommon.instance.checkLicense();
        LOG.debug("Queuing report with id " + template.getId());
        ExcelReportWorkItem item = new ExcelReportWorkItem();
        item.reportTemplate = template;
        ExcelReportVO reportInstance = new ExcelReportVO(template, user);
        reportInstance.ensureValid();
        
        //set report run instance data
        long startTime = System.currentTimeMillis();
        // Queue time only; execute overwrites it with the real start time.
        reportInstance.setReportRunTimestamp(startTime);
        reportInstance.setState(ExcelReportVO.REPORT_STATE_QUEUED);
        reportInstance.setUserId(user.getId());
        
        //save(insert) the report instance
        ExcelReportDao.getInstance().save(reportInstance, initiatorId);
        
        item.user = user;
        item.reportInstance = reportInstance;
        // From here the item may run on a background thread, so every field must already be set.
        Common.backgroundProcessing.addWorkItem(item);
        
        LOG.debug("Queued report with template id " + template.getId() + ", instance id " + reportInstance.getId());
        return reportInstance;
	}
	
	public void execute() {
		
		LOG.debug("Running report with template id " + reportTemplate.getId() + ", instance id " + reportInstance.getId());
		// Paired with BackgroundContext.remove in the finally block, so the thread's user context
		// is cleared even when the report fails.
		BackgroundContext.set(user);
		long startTime = System.currentTimeMillis();
		
		// The same startTime feeds the filename, this timestamp and the run duration computed in
		// the finally block.
		reportInstance.setReportRunTimestamp(startTime);
		reportInstance.setState(ExcelReportVO.REPORT_STATE_RUNNING);
        ExcelReportDao.getInstance().save(reportInstance);
        
        Module me = ModuleRegistry.getModule("excelReports");
        // The report file is written here, and emailReport later attaches it from the same
        // directory.
        File reportDirectory = me.modulePath().resolve("web").resolve("report-data").toFile(); 
        boolean success = true;
        Workbook wb = null;
        
        ZoneId timeZone = Common.getUserTimeZone(user).toZoneId();
        DateTime dt = new DateTime(startTime, user.getDateTimeZoneInstance());
        DateTimeFormatter fmt = DateTimeFormat.mediumDateTime();
        // The date part is formatted in the user's time zone, not the server's.
        String filename = reportTemplate.getName() + "_" + dt.toString(fmt);
        // Any character other than letters, digits, '-', '_' and '.' becomes '_', e.g. the space
        // in "Daily Report" and the commas and colons of the date text.
        filename = filename.replaceAll("[^a-zA-Z0-9-_\\.]", "_");
        
        // Counts non-bookend values over all series; the finally block stores it as the record
        // count even when the run fails.
        MappedCallbackCounter counter = new MappedCallbackCounter();
        // Declared outside the try so emailReport can use it; on a successful run it is always
        // assigned before the email step.
        Map<String, IDataPointValueSource> scriptContext = null;
        try {
            //Are we licensed?
            ExcelReportsCommon.instance.checkLicense();
            
        	FileStoreDefinition fsd = FileStoreDao.getInstance().getFileStoreDefinition(reportTemplate.getFileStoreName());
        	if(fsd == null) {
        		// Handled by the generic catch below, so the message becomes the report's error
        		// message.
        		throw new FileNotFoundException("Could not find filestore " + reportTemplate.getFileStoreName() + " and thus couldn't find file " + reportTemplate.getFilename());
        	}
        	
        	File wbFile = new File(fsd.getRoot(), reportTemplate.getFilename());
        	boolean isXlsx;
        	try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(wbFile))) {
				// FileMagic.valueOf needs a stream that supports mark and reset, which is why the
				// file stream is wrapped; only OOXML counts as xlsx, and anything else is later
				// cast to HSSFWorkbook.
				isXlsx = FileMagic.valueOf(is) == FileMagic.OOXML;
				wb = WorkbookFactory.create(is);
        	}

            // The extension follows the detected format, not the template's file name.
            filename = filename + (isXlsx ? ".xlsx" : ".xls");
            
            // Used both to parse formulas into tokens and to render name tokens back to their
            // names during the scan below.
            FormulaParsingWorkbook evaluationWorkbook;
            if(isXlsx) {
            	evaluationWorkbook = XSSFEvaluationWorkbook.create((XSSFWorkbook) wb);
            }else {
            	evaluationWorkbook = HSSFEvaluationWorkbook.create((HSSFWorkbook) wb);
            }
            
            // Passed to every area lookup so references are read within the limits of this
            // workbook format.
            SpreadsheetVersion version = evaluationWorkbook.getSpreadsheetVersion();
            
            //Map of formula expandable ranges by area reference name
            Map<String, Set<FormulaExpandableNamedRange>> expandableRangeMap = new HashMap<>();
            
            //Used/Unused time series named ranges
            List<String> allNamedRanges = ExcelReportsCommon.instance.findNamedRanges(wb);
            // Only names that resolve to area references end up here; names that fail to resolve
            // are dropped.
            Map<String, AreaReference> unlinkedRanges = new HashMap<>();//ranges that aren't used in the report design
            Map<String, AreaReference> usedRanges = new HashMap<>();
            //The merged point details and the named range (used in script context)
            Map<String, DataPointVO> contextPoints = new HashMap<String, DataPointVO>();
            // A name is removed once bound, so allNamedRanges ends up holding only names not bound
            // to any series or point range, which the tag lookup below scans.
            for(ExcelReportTimeSeries series : reportTemplate.getTimeSeries()) {
            	if(allNamedRanges.contains(series.getNamedRange())) {
            		// No try here, so a series range that cannot be resolved aborts the whole
            		// report.
            		usedRanges.put(series.getNamedRange(), getAreaReference(series.getNamedRange(), wb, version));
            		allNamedRanges.remove(series.getNamedRange());
            	}
            	for(PointRange range : series.getPoints()) {
            		if(allNamedRanges.contains(range.getNamedRange())) {
            			try {
            				usedRanges.put(range.getNamedRange(), getAreaReference(range.getNamedRange(), wb, version));
            			}catch(Exception e) {}
            			allNamedRanges.remove(range.getNamedRange());
            		}
            	}
            }
            //At this point usedRanges should contain a Map of the named ranges which are to be set with the point values of the report
            for(String range : allNamedRanges) {
            	//This will fail if the range isn't an area reference so we can filter non-area references
            	try {
            		// Non-area names such as single constants throw here and are left out of the
            		// unlinked set.
            		unlinkedRanges.put(range, getAreaReference(range, wb, version));
            	}catch(Exception e) {}
            }
            
            /*
             * Search for all formula's using the unlinked range or intersecting with used ranges
             * and store a map of named range to all of the unlinked ranges that need expansion.
             * 
             * Name
             * Area Reference
             * Formula Expandable Named Range (For a particular sheet)
             */
            for(int sheetNum=0; sheetNum<wb.getNumberOfSheets(); sheetNum++) {
            	// Every formula cell in every sheet is visited, in sheet then row then column
            	// order.
            	Sheet sheet = wb.getSheetAt(sheetNum);
            	for(Row r : sheet)
            		for(Cell c : r) {
            			if(c.getCellTypeEnum() == CellType.FORMULA) {
            				// Absolute flags are set so the reference compares by plain row and
            				// column.
            				CellReference formulaCell = new CellReference(sheet.getSheetName(), c.getRowIndex(), c.getColumnIndex(), true, true);
            				Set<FormulaExpandableNamedRange> formulaRanges = new HashSet<>();
            				//First Search Unused
            				Iterator<String> it = unlinkedRanges.keySet().iterator();
            				// Records which unlinked range this formula sits in, so that range can
            				// be removed once it is tied to a used range.
            				String usedUnlinkedRange = null;
            				while(it.hasNext()) {
            					String unlinkedRange = it.next();
        						AreaReference aref = unlinkedRanges.get(unlinkedRange);
        						CellReference first = aref.getFirstCell();
        						CellReference last = aref.getLastCell();
        						// A range spanning several columns is treated as a row range and
        						// matched by the formula's row; a single-column range is matched
        						// by its column. Example: unlinked range on Sheet1 covering B5:F5
        						// matches a formula in H5, since row 5 lies within rows 5..5.
        						if(first.getCol() != last.getCol()) {
        							//Row Named Range
        							if(formulaCell.getSheetName().equals(first.getSheetName()) && formulaCell.getRow() >= first.getRow() && formulaCell.getRow() <= last.getRow()) {
        								formulaRanges.add(new FormulaExpandableNamedRange(wb, aref, wb.getName(unlinkedRange)));
        								usedUnlinkedRange = unlinkedRange;
        								// Only the first matching unlinked range is kept for a
        								// formula.
        								break;
        							}
        						}else {
        							//Col Named Range
        							if(formulaCell.getSheetName().equals(first.getSheetName()) && formulaCell.getCol() >= first.getCol() && formulaCell.getCol() <= last.getCol()) {
        								formulaRanges.add(new FormulaExpandableNamedRange(wb, aref, wb.getName(unlinkedRange)));
        								usedUnlinkedRange = unlinkedRange;
        								break;
        							}
        						}
            				}//End while unlinkedRanges
            				
            				//No matching unused ranges found in formula
            				if(formulaRanges.isEmpty())
            					continue;
            				
            				//Check cell for references to used/unused ranges
            				String formula = c.getCellFormula();
            				
            				// Parsed relative to the formula's own sheet so unqualified references
            				// resolve there.
            				Ptg[] ptg = FormulaParser.parse(formula, evaluationWorkbook, FormulaType.CELL,
            						sheetNum);
            				
            				for(Ptg p : ptg) {
            					if(p instanceof NamePtg) {
            						NamePtg nptg = (NamePtg)p;
            						// The token is rendered back to its name so it can be looked
            						// up among the used ranges by key.
            						String usedRange = nptg.toFormulaString((FormulaRenderingWorkbook) evaluationWorkbook);
            						if(usedRanges.keySet().contains(usedRange)) {
            							//We found a reference to a used range in a formula that references an unused range
            							Set<FormulaExpandableNamedRange> expandableRanges = expandableRangeMap.get(usedRange);
            							// The first set is stored by reference; a later formula
            							// tied to the same used range merges its ranges into it.
            							if(expandableRanges == null)
            								expandableRangeMap.put(usedRange, formulaRanges);
            							else
            								expandableRanges.addAll(formulaRanges);
            							
            							//Was it actually unused
            							if(usedUnlinkedRange != null)
            								unlinkedRanges.remove(usedUnlinkedRange);
            							
            							//We found it no need to check anymore
            							break;
            						}
            					}else if(p instanceof RefPtg) {
            						// Direct cell references are checked against the used ranges
            						// by the same span rule.
            						RefPtg rptg = (RefPtg)p;
									// The referenced cell is placed on the formula's own sheet. It
									// is then tested against the row or column span of each used
									// range on that sheet, using the same row/column rule as the
									// unlinked search.
									CellReference cr = new CellReference(sheet.getSheetName(), rptg.getRow(), rptg.getColumn(), !rptg.isRowRelative(), !rptg.isColRelative());
									// The first used range whose span contains the referenced cell
									// wins.
									Iterator<String> uit = usedRanges.keySet().iterator();

									while(uit.hasNext()) {
										String usedRange = uit.next();
										AreaReference aref = usedRanges.get(usedRange);
										CellReference first = aref.getFirstCell();
										CellReference last = aref.getLastCell();
										if(first.getCol() != last.getCol()) {
											//Row Named Range
											if(cr.getSheetName().equals(first.getSheetName()) && cr.getRow() >= first.getRow() && cr.getRow() <= last.getRow()) {
												//We found a reference to a used range in a formula that references an unused range
												Set<FormulaExpandableNamedRange> expandableRanges = expandableRangeMap.get(usedRange);
												if(expandableRanges == null)
													expandableRangeMap.put(usedRange, formulaRanges);
												else
													expandableRanges.addAll(formulaRanges);
												//Was it actually unused
												if(usedUnlinkedRange != null)
													unlinkedRanges.remove(usedUnlinkedRange);
												// This break leaves only the used-range loop; later
												// tokens of the same formula are still checked,
												// unlike the NamePtg branch, whose break ends the
												// token loop.
												break;
											}
										}else {
											//Col Named Range
											if(cr.getSheetName().equals(first.getSheetName()) && cr.getCol() >= first.getCol() && cr.getCol() <= last.getCol()) {
												//We found a reference to a used range in a formula that references an unused range
												Set<FormulaExpandableNamedRange> expandableRanges = expandableRangeMap.get(usedRange);
												if(expandableRanges == null)
													expandableRangeMap.put(usedRange, formulaRanges);
												else
													expandableRanges.addAll(formulaRanges);
												//Was it actually unused
												if(usedUnlinkedRange != null)
													unlinkedRanges.remove(usedUnlinkedRange);
												break;
											}
										}
									}
            					}
            				}
            			}
            			
            		}
            }
            // One writer collects every series' window and points; fillEvents runs once after all
            // series.
            ExcelEventsWriter eventWriter = new ExcelEventsWriter(user, wb, version);
            // Collects one variable per readable point range over all series, so a point used in
            // two ranges appears twice.
            List<ScriptContextVariable> scriptContextList = new ArrayList<>();
            
            for(ExcelReportTimeSeries series : reportInstance.getTimeSeries()) {
            	// Start and finish are computed in the user's zone and stored back on the series
            	// object before any data is read.
            	long start = series.computeStartTimestamp(user.getDateTimeZoneInstance());
            	long finish = series.computeFinishTimestamp(user.getDateTimeZoneInstance());
            	
            	//Set the date times on the series
            	series.setStartTimestamp(start);
            	series.setFinishTimestamp(finish);
            	
            	// Resolved without a try, so a bad time range fails the report.
            	AreaReference timeRange = getAreaReference(series.getNamedRange(), wb, version);
            	
            	//The map of the time reference for inserting as many rows (vertically) as we have in the time reference range
            	Set<FormulaExpandableNamedRange> expandableRanges = expandableRangeMap.get(series.getNamedRange());
            	// An empty set stands in when no formula was tied to this time range, so the
            	// reference always gets a non-null set.
            	if(expandableRanges == null)
            		expandableRanges = new HashSet<>();
            	ExcelReportTimeReference timeRef = new ExcelReportTimeReference(wb, timeRange, series, expandableRanges, timeZone);
            	
            	
            	//The map of data point references
            	Map<Integer, ExcelReportDataPointReference> map = new HashMap<Integer, ExcelReportDataPointReference>();
            	// Keyed by point id: a second range for the same point is merged into its
            	// generator via addRange, while in map a later reference replaces an earlier one.
            	Map<Integer, ExcelStatisticsGenerator> statsMap = new HashMap<>();
            	Map<Integer, DataPointVO> eventPointsMap = new HashMap<>();
            	
            	for(PointRange range : series.getPoints()) {
            		DataPointVO point = DataPointDao.getInstance().get(range.getDataPointId());
            		// Missing or unreadable points are skipped entirely: no cells, no query, no
            		// statistics and no script variable.
            		if(point != null && Permissions.hasDataPointReadPermission(user, point)) {
            			//Add the point to the context
            			contextPoints.put(range.getNamedRange(), point);
            			eventPointsMap.put(point.getId(), point);
            			scriptContextList.add(new ScriptContextVariable(point.getId(), range.getNamedRange(), false));
            			//Create our statistics generator
            			ExcelStatisticsGenerator gen = statsMap.get(point.getId());
            			if(gen == null)
            				statsMap.put(point.getId(), new ExcelStatisticsGenerator(point, range, start, finish, version));
            			else
            				gen.addRange(range);
        				//Auto fill point details into cells
        				for(String autoFill : pointAutoFills) {
        					autoFillCellUsingBeanProperty(point, wb, range.getNamedRange(), autoFill, version);
        				}
        				
        				//Process adding tags
        				String tagPrefix = range.getNamedRange() + ".tags.";
        				// Runs only if some unbound name starts with "<range>.tags."; the break
        				// means tags are loaded at most once per point range.
        				for(String namedRange : allNamedRanges) {
        					if(namedRange.startsWith(tagPrefix)) {
        						//Fill with point tags
        						Map<String, String> tags = DataPointTagsDao.getInstance().getTagsForDataPointId(point.getId());
        						for(Map.Entry<String, String> entry : tags.entrySet()) {
        							// Example: range "Temp" with tag site=North writes North into
        							// the cell named "Temp.tags.site"; tags without such a name
        							// are skipped by the null check.
        							AreaReference myCell = getCellReference(tagPrefix + entry.getKey(), wb, version);
        							if(myCell != null) {
        								CellReference cellRef = myCell.getFirstCell();
        								Cell cell = getCell(cellRef, wb);
        								setCellValue(cell, entry.getValue());
        							}
        						}
        						break;
        					}
        				}
        				
        				AreaReference valueArea = null;
        				// The value area is optional; without it the point still gets statistics,
        				// tag and event handling but no value column.
        				try {
        					valueArea = getAreaReference(range.getNamedRange(), wb, version);
        				}catch(Exception e) {}
        				
        				if(valueArea != null) {
        					//We have a valid value area so let's init the point reference
        					Set<FormulaExpandableNamedRange> pointExpandableRanges = expandableRangeMap.get(range.getNamedRange());
        					if(pointExpandableRanges == null)
        						pointExpandableRanges = new HashSet<>();
        					// Raw values are written when the series has no rollup; otherwise the
        					// point's data type picks the numeric or non-numeric rollup reference,
        					// built with the series' rollup and period.
        					if(series.getRollup() == RollupEnum.NONE.getId()) {
        						map.put(point.getId(), new ExcelReportDataPointReference(wb, point, valueArea, range, pointExpandableRanges));
        					}else {
        						if(point.getPointLocator().getDataTypeId() != DataTypes.NUMERIC)
        							map.put(point.getId(),
        									new ExcelReportNonNumericRollupDataPointReference(wb, point, valueArea, range, pointExpandableRanges, timeRef,
        											RollupEnum.convertTo(series.getRollup()), new TimePeriod(series.getRollupPeriods(), 
        													TimePeriodType.convertTo(series.getRollupPeriodType()))));
        						else
        							map.put(point.getId(),
        									new ExcelReportNumericRollupDataPointReference(wb, point, valueArea, range, pointExpandableRanges, timeRef,
        											RollupEnum.convertTo(series.getRollup()), new TimePeriod(series.getRollupPeriods(),
        													TimePeriodType.convertTo(series.getRollupPeriodType()))));
        					}
        				}
            		}
            		
            	}
            	
            	// Events are gathered for this series' window and only its readable points.
            	eventWriter.addSeries(start, finish, eventPointsMap);
            	
        		//Query the database
        		Set<Integer> pointIdSet = new HashSet<>(map.keySet()); //Include all ref's to the point in the report
        		// Every point in map also has a generator, so the union equals the set of readable
        		// points in the series.
        		pointIdSet.addAll(statsMap.keySet()); //Include all ref's to the point to generate statistics
        		if(series.getRollup() == RollupEnum.NONE.getId()) {
        			// rangeCounter rises only when a timestamp exceeds the last one seen, held in
        			// timeChecker from -1. Example: values A@100, B@100, A@200 give indexes 1, 1,
        			// 2, so values sharing a time share a row.
        			AtomicInteger rangeCounter = new AtomicInteger(0);
        			AtomicLong timeChecker = new AtomicLong(-1L);
        			Common.databaseProxy.newPointValueDao().wideBookendQuery(new ArrayList<>(pointIdSet), start, finish, false, null, new BookendQueryCallback<IdPointValueTime>() {
        				
        				
        				@Override
        				public void firstValue(IdPointValueTime value, int index, boolean bookend) throws IOException {
        					// Bookend values only open the generator; they are neither counted nor
        					// written to the sheet.
        					ExcelStatisticsGenerator gen = statsMap.get(value.getId());
            				if(gen != null) {
                				//Initialize our generator
                				gen.open(value);
                			}
        					// A first value that is real data is counted and written like any row.
        					if(!bookend) {
                    			counter.increment();
                				if(value.getTime() > timeChecker.get()) {
                					rangeCounter.incrementAndGet();
                					timeChecker.set(value.getTime());
                				}
                				//We will just overwrite the same values (and dates) when not rolling up
                				if(timeRange != null)
                					timeRef.insert(value.getTime());//Put the date value in the worksheet 
                				ExcelReportDataPointReference ref = map.get(value.getId());
                				if(ref != null)
                					ref.insertNonNullDataValue(value.getValue(), rangeCounter.get());//Put the point value in the worksheet
                					
            					gen.addValueTime(value);

        					}
        				}
        				
        				@Override
                		public void row(IdPointValueTime item, int index) throws IOException {
        					counter.increment();
            				if(item.getTime() > timeChecker.get()) {
            					rangeCounter.incrementAndGet();
            					timeChecker.set(item.getTime());
            				}
            				if(timeRange != null)
            					timeRef.insert(item.getTime());
            				ExcelReportDataPointReference ref = map.get(item.getId());
            				if(ref != null)
            					ref.insertNonNullDataValue(item.getValue(), rangeCounter.get());
            				
            				ExcelStatisticsGenerator gen = statsMap.get(item.getId());
            				if(gen != null) {
            					gen.addValueTime(item);
            				}
                		}

        				// In raw mode the last value only closes the generator; nothing is written
        				// for it.
        				@Override
        				public void lastValue(IdPointValueTime value, int index, boolean bookend) throws IOException {
        					//Finish the generator
        					ExcelStatisticsGenerator gen = statsMap.get(value.getId());
            				if(gen != null) {
            					gen.done();
            				}
        				}
	                });
        		}else {
        			// In this branch the map holds only rollup references chosen at the rollup
        			// check above, which makes the casts below hold.
        			Common.databaseProxy.newPointValueDao().wideBookendQuery(new ArrayList<>(pointIdSet), start, finish, false, null, new BookendQueryCallback<IdPointValueTime>() {
        				
        				
        				@Override
        				public void firstValue(IdPointValueTime value, int index, boolean bookend) throws IOException {
        					ExcelReportRollupDataPointReference<?> ref = (ExcelReportRollupDataPointReference<?>) map.get(value.getId());
        					if(ref != null) {
        						//We have to init the __first and __last values of the report
        						ref.firstValue(value, index, bookend);
        					}
                			ExcelStatisticsGenerator gen = statsMap.get(value.getId());
            				if(gen != null) {
                				//Initialize our generator
                				gen.open(value);
                			}
        					// Only real data is counted; bookends just seed the rollup and the
        					// generator.
        					if(!bookend) {
                    			counter.increment();
                    			gen.addValueTime(value);

        					}
        				}
        				
        				@Override
                		public void row(IdPointValueTime item, int index) throws IOException {
        					counter.increment();
        					ExcelReportRollupDataPointReference<?> ref = (ExcelReportRollupDataPointReference<?>) map.get(item.getId());
                			if(ref != null)
                				ref.data(item, index);
                			ExcelStatisticsGenerator gen = statsMap.get(item.getId());
            				if(gen != null) {
            					gen.addValueTime(item);
            				}
                		}

        				@Override
        				public void lastValue(IdPointValueTime value, int index, boolean bookend) throws IOException {
        					ExcelReportRollupDataPointReference<?> ref = (ExcelReportRollupDataPointReference<?>) map.get(value.getId());
        					if(ref != null) {
        						// The rollup reference also receives the closing value, bookend or
        						// not.
        						ref.lastValue(value, index, bookend);
        					}
        					ExcelStatisticsGenerator gen = statsMap.get(value.getId());
            				if(gen != null) {
            					gen.done();
            				}
        				}
	                });
        		}
        		
        		//Close our data point reference maps and finish writing data
        		Iterator<Integer> it = map.keySet().iterator();
        		while(it.hasNext()) {
        			Integer pointId = it.next();
        			ExcelReportDataPointReference ref = map.get(pointId);
        			// Each reference is finished after its query completes, so any data it still
        			// holds is written before the next series.
        			ref.finish();
        		}
		        if(timeRange != null)
		           	timeRef.finish();
		        
		        it = statsMap.keySet().iterator();
		        while(it.hasNext()) {
		        	Integer pointId = it.next();
		        	ExcelStatisticsGenerator gen = statsMap.get(pointId);
		        	gen.finish(wb);
		        }
        	}
            
            // Runs once, after every series has added its window and points.
            eventWriter.fillEvents();
            
            /*
             *  Support Running a Script for some post-processing now
             */
            String script = reportTemplate.getPostProcessingScript();
            //Create a Script Context for Running Scripts
            scriptContext = CompiledScriptExecutor.convertScriptContextForScriptValidation(scriptContextList);
            if(!StringUtils.isEmpty(script)) {
            	// The log is keyed by template xid and closed by try-with-resources after the
            	// script runs.
            	try(ScriptLog log = new ScriptLog(reportTemplate.getXid())){
            		Map<String, Object> additionalContext = new HashMap<>();
            		
            		// The script gets read, set and data source permissions all taken from the
            		// running user's permissions.
            		ScriptPermissions permissions = new ScriptPermissions();
            		permissions.setDataPointReadPermissions(user.getPermissions());
            		permissions.setDataPointSetPermissions(user.getPermissions());
            		permissions.setDataSourcePermissions(user.getPermissions());
            		
            		ExcelReportPostProcessingScriptUtility util = new ExcelReportPostProcessingScriptUtility(wb, version);
            		// Gives the script access to the filled workbook under the utility's context
            		// key.
            		additionalContext.put(ExcelReportPostProcessingScriptUtility.CONTEXT_KEY, util);
            		
            		CompiledScript postProcessingScript = CompiledScriptExecutor.compile(script);
            		
            		// The report run timestamp is passed for both time arguments.
            		CompiledScriptExecutor.execute(postProcessingScript, scriptContext, additionalContext, reportInstance.getReportRunTimestamp(), 
            				DataTypes.ALPHANUMERIC, reportInstance.getReportRunTimestamp(), permissions, log, 
            				new ScriptPointValueSetter(permissions){
                        @Override
                        protected void setImpl(IDataPointValueSource point, Object value, long timestamp,
                                String annotation) {
                            DataPointRT dprt = (DataPointRT)point;

                            try {
                                DataValue mangoValue = ScriptUtils.coerce(value, dprt.getDataTypeId());
                                PointValueTime newValue = new PointValueTime(mangoValue, timestamp);

                                SetPointSource target;
                                // Writes without an annotation come from this item itself; with
                                // one, the item is wrapped so the annotation travels with the
                                // value.
                                if (StringUtils.isBlank(annotation))
                                    target = ExcelReportWorkItem.this;
                                else
                                    target = new OneTimePointAnnotation(ExcelReportWorkItem.this, annotation);

                                DataSourceRT<? extends DataSourceVO<?>> dsrt = Common.runtimeManager.getRunningDataSource(dprt.getDataSourceId());
                                // The value is set through the point's running data source.
                                dsrt.setPointValue(dprt, newValue, target);
                            } catch (ResultTypeException e) {
                                // A value that cannot be coerced to the point's type is logged and
                                // the script goes on.
                                LOG.error("Error setting point from Excel Report post-processing script: " + e.getMessage(), e);
                            }

                        }
                    }, 
            				new ArrayList<>(), false);
            	}
            }
            
            // Formulas are recalculated after data, statistics, events and the script, so the
            // saved file holds results for the filled values.
            if(isXlsx)
            	XSSFFormulaEvaluator.evaluateAllFormulaCells((XSSFWorkbook) wb);
            else
            	HSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
            File reportFile = new File(reportDirectory, filename);
            
            try (FileOutputStream fileOut = new FileOutputStream(reportFile)){
            	wb.write(fileOut);
            	fileOut.close();
            }
            
            // The file name is stored only after the write succeeds, so a failed run keeps no file
            // name.
            reportInstance.setFilename(reportFile.getName());
        }catch(LicenseViolatedException licenseEx) {
            String errorMessage = licenseEx.getErrorMessage().translate(Common.getTranslations());
            // Stored messages are cut to ERROR_MESSAGE_LIMIT characters.
            if(errorMessage.length() > ExcelReportVO.ERROR_MESSAGE_LIMIT)
                errorMessage = errorMessage.substring(0, ExcelReportVO.ERROR_MESSAGE_LIMIT);
            reportInstance.setErrorMessage(errorMessage);
            LOG.error(errorMessage);
            success = false;
        } catch (Exception ex) {
        	String errorMessage;
        	// A NullPointerException often has no message, so fixed text is stored; other
        	// exceptions without a message store null.
        	if(ex instanceof NullPointerException)
        		errorMessage = "Null pointer exception";
        	else
        		errorMessage = ex.getMessage();
            if(errorMessage != null && errorMessage.length() > ExcelReportVO.ERROR_MESSAGE_LIMIT)
                errorMessage = errorMessage.substring(0, ExcelReportVO.ERROR_MESSAGE_LIMIT);
            reportInstance.setErrorMessage(errorMessage);
            LOG.error(errorMessage, ex);
            success = false;
        }finally {
			try {
	        	// Closed even on failure; a close error is logged and does not change the report
	        	// state.
	        	if(wb != null)
	        		wb.close();
			}catch(IOException ex) {
				LOG.error(ex);
			}
			
			// Duration and record count are saved for both outcomes, along with the final state.
			reportInstance.setReportRunDuration(System.currentTimeMillis() - startTime);
			reportInstance.setRecordCount(counter.getCount());
    		if(success)
    			reportInstance.setState(ExcelReportVO.REPORT_STATE_FINISHED);
    		else
    			reportInstance.setState(ExcelReportVO.REPORT_STATE_FAILED);
    		ExcelReportDao.getInstance().save(reportInstance);
            BackgroundContext.remove();
		}
		// Runs after the FINISHED state is saved, so an email problem later does not turn the
		// report into FAILED.
		if(reportTemplate.isEmail() && success)
			emailReport(reportTemplate, reportInstance, reportDirectory, scriptContext);
		LOG.debug("Finished running report with Template ID " + reportTemplate.getId() + ", Generated Report ID " + reportInstance.getId());
	}
	
    /**
     * Recipients are resolved for the report run time. A missing email template file logs an error
     * and sends nothing, leaving the state FINISHED.
     */
    private void emailReport(ExcelReportTemplateVO template, ExcelReportVO report, File reportDirectory, Map<String, IDataPointValueSource> scriptContext) {
        Set<String> addresses = MailingListDao.getInstance().getRecipientAddresses(template.getRecipients(), new DateTime(report.getReportRunTimestamp()));
        String[] toAddrs = addresses.toArray(new String[0]);
        
        ExcelReportEmailCreator creator = new ExcelReportEmailCreator(template, report, scriptContext, this);
        EmailContent emailContent;
        try {
            emailContent = new EmailContent(null, creator.generateBodyHTML(), "UTF-8");
        } catch (FileNotFoundException e) {
            LOG.error("Excel report email template file not found for: " + template.getXid());
            return;
        }
        
        for(String imagePath : creator.getInlineImageList()) {
            // An override copy of an inline image is used when it exists; otherwise the standard
            // web path is used.
            File f = new File(Common.getOverrideWebPath(imagePath));
            if(f.exists())
                emailContent.addInline(new EmailInline.FileInline(imagePath, f));
            else
                emailContent.addInline(new EmailInline.FileInline(imagePath, Common.getWebPath(imagePath)));
        }
        
        //Add the attachment and if we need to zip it create as a temp file
        File tempFile  = addFileAttachment(emailContent, report.getFilename(), new File(reportDirectory, report.getFilename()), template.isZipData());
        
        //Define a post email runnable to clean up stuff if we need to
        PostEmailRunnable[] postEmail = null;
        
        //Were we creating temp files for the attachments
        if(tempFile != null) {
            PostEmailRunnable deleteTempFile = new PostEmailRunnable() {
                @Override
                public void run() {
                    // Deletes the temporary zip after the send attempt, then marks the report
                    // EMAIL_FAILED if sending failed; this runnable exists only when a zip was
                    // made.
                    if(!tempFile.delete())
                        LOG.warn("Temp file " + tempFile.getPath() + " not deleted");
                    if(!this.isSuccess())
                    	ExcelReportDao.getInstance().updateState(report.getId(), ExcelReportVO.REPORT_STATE_EMAIL_FAILED);
                }
            };
            
            postEmail = new PostEmailRunnable[] {deleteTempFile};
        }
   
        try {
            String subject = creator.getSubject();
            // An invalid address is only logged; the report state stays unchanged.
            EmailWorkItem.queueEmail(toAddrs, subject, emailContent, postEmail);
        } catch (AddressException e) {
            LOG.error(e);
        }
    }
    
	/**
     * Add a file as an attachment to the email content, zipping it first if requested.
     * If there is an error creating a temporary zip file, the method
     * will return null.
     * @param emailContent
     * @param name
     * @param file
     * @param zip
     * @return The temporary file created if needed.
     */
    private File addFileAttachment(EmailContent emailContent, String name, File file, boolean zip) {
        // A null file adds no attachment and returns null; a failed zip logs the error, adds
        // nothing and also returns null.
        if (file != null) {
            if (zip) {
                try {
                    File zipFile = File.createTempFile("tempZIP", ".zip");
                    // Both streams close before the attachment is added, so the zip is complete.
                    // Example: "Report_x.xlsx" becomes one entry inside an attachment named
                    // "Report_x.xlsx.zip".
                    try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
                            FileInputStream in = new FileInputStream(file)) {
                        zipOut.putNextEntry(new ZipEntry(name));
                        StreamUtils.transfer(in, zipOut);
                        zipOut.closeEntry();
                    }

                    emailContent.addAttachment(new EmailAttachment.FileAttachment(name + ".zip", zipFile));
                    return zipFile;
                }
                catch (IOException e) {
                    LOG.error("Failed to create zip file", e);
                    return null;
                }
            }
            else
                emailContent.addAttachment(new EmailAttachment.FileAttachment(name, file));
        }
        return null;
    }
    
	@Override
	public String getDescription() {
		return "Generating report: " + reportInstance.getName();
	}
    
    /**
     * A mutable holder because the anonymous query callbacks cannot assign a captured local
     * variable.
     */
    class MappedCallbackCounter{
    	int count = 0;
    	public int getCount() {
    		return count;
    	}
    	public void increment() {
    		count++;
    	}
    }

	@Override
	public String getTaskId() {
		// The task id comes from the template's xid, not from the report instance.
		return reportTemplate.getXid();
	}

	@Override
	public int getQueueSize() {
		// A fixed queue size of 10, whatever the template.
		return 10;
	}

	@Override
	public void rejected(RejectedTaskReason reason) {
        // no op
    }

	@Override
	public String getSetPointSourceType() {
		// These three methods identify the post-processing script as the source of its set-point
		// writes: this type, the template id and a message carrying the template xid.
		return "EXCEL_REPORT";
	}

	@Override
	public int getSetPointSourceId() {
		return reportTemplate.getId();
	}

	@Override
	public TranslatableMessage getSetPointSourceMessage() {
		return new TranslatableMessage("excelreports.setPointAnnotation", reportTemplate.getXid());
	}

	@Override
	public void raiseRecursionFailureEvent() {
		// Any recursion failure raised through this source surfaces as a RuntimeException to the
		// caller.
		throw new RuntimeException("raiseRecursionFailureEvent");
	}
}
