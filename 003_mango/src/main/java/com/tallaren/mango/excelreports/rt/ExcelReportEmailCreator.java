/*
 * Builds the HTML body and subject for a report email. generateBodyHTML looks up the report's user
 * for a time zone and a username, then fills a FreeMarker model with run details and with
 * summaries of each time series and its points. If the template has an email model script, that
 * script runs with the model and may set point values through their running data sources. Each
 * script-context point whose key is not already taken is added to the model as a wrapper. Last,
 * the template file is rendered to a string, and the inline image list is recorded. getSubject
 * reads the subject that the template set during rendering, so it must be called after
 * generateBodyHTML.
 */
package com.tallaren.mango.excelreports.rt;

import com.tallaren.mango.excelreports.ExcelReportsCommon;
import com.tallaren.mango.excelreports.vo.ExcelReportTemplateVO;
import com.tallaren.mango.excelreports.vo.ExcelReportTimeSeries;
import com.tallaren.mango.excelreports.vo.ExcelReportVO;
import com.tallaren.mango.excelreports.vo.PointRange;
import com.serotonin.ShouldNeverHappenException;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.email.MessageFormatDirective;
import com.serotonin.m2m2.email.SubjectDirective;
import com.serotonin.m2m2.email.UsedImagesDirective;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.IDataPointValueSource;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataSource.DataSourceRT;
import com.serotonin.m2m2.rt.script.CompiledScriptExecutor;
import com.serotonin.m2m2.rt.script.DataPointWrapper;
import com.serotonin.m2m2.rt.script.OneTimePointAnnotation;
import com.serotonin.m2m2.rt.script.ResultTypeException;
import com.serotonin.m2m2.rt.script.ScriptLog;
import com.serotonin.m2m2.rt.script.ScriptPermissions;
import com.serotonin.m2m2.rt.script.ScriptPointValueSetter;
import com.serotonin.m2m2.rt.script.ScriptUtils;
import com.serotonin.m2m2.util.DateUtils;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;

import freemarker.template.Template;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.CompiledScript;
import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Class to handle the creation of the email for the excel report
 *
 */
public class ExcelReportEmailCreator {

	private static final Log LOG = LogFactory.getLog(ExcelReportEmailCreator.class);

	/**
	 * Created anew in each generateBodyHTML call; the template's subject directive stores the text
	 * that getSubject returns.
	 */
	private SubjectDirective subjectDirective;
	private String html;
	private ExcelReportTemplateVO template;
	private ExcelReportVO report;
	/**
	 * Keys are the names under which points are exposed, both to the model script and as model
	 * entries.
	 */
	private Map<String, IDataPointValueSource> scriptContext;
	/**
	 * Source attached to point values that the model script sets; it is wrapped when the script
	 * supplies an annotation.
	 */
	private final SetPointSource setPointSource;
	/**
	 * Remains null until generateBodyHTML has completed without throwing.
	 */
	private List<String> inlineImageList;

	/**
	 * Constructor
	 * 
	 * @param template
	 *            The template for the report
	 * @param report
	 *            The report
	 * @param scriptContext
	 *            Context to execute script within
	 */
	public ExcelReportEmailCreator(ExcelReportTemplateVO template, ExcelReportVO report,
			Map<String, IDataPointValueSource> scriptContext, SetPointSource setPointSource) {
		this.template = template;
		this.report = report;
		this.scriptContext = scriptContext;
		this.setPointSource = setPointSource;
	}

	public List<String> getInlineImageList() {
		return this.inlineImageList;
	}

	/**
	 * Generate the email
	 * 
	 * @return The html email
	 * @throws FileNotFoundException
	 */
	public String generateBodyHTML() throws FileNotFoundException {
		// A fresh directive per call means that a subject captured by an earlier render cannot
		// leak into this one.
		this.subjectDirective = new SubjectDirective(Common.getTranslations());

		User user = UserDao.getInstance().get(report.getUserId());

		DateTimeZone dtz;
		String username;

		// If the report's user is not found, the JVM default zone and the name "unknown" are used,
		// and the script below gets no user permissions.
		if (user != null) {
			dtz = user.getDateTimeZoneInstance();
			username = user.getUsername();
		} else {
			dtz = DateTimeZone.getDefault();
			username = "unknown";
		}

		// Every date in the model is printed with this pattern in the user's zone, with the zone
		// shown at the end.
		DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss z");
		dateFormat = dateFormat.withZone(dtz);

		UsedImagesDirective inlineImages = new UsedImagesDirective();

		Map<String, Object> model = new HashMap<>();
		model.put("fmt", new MessageFormatDirective(Common.getTranslations()));

		model.put("username", username);
		model.put("subject", this.subjectDirective);
		model.put("report", this.report);

		// Run time and duration of the report
		model.put("reportRunTime", dateFormat.print(this.report.getReportRunTimestamp()));
		// The run duration becomes translated text, not a raw number, before it reaches the
		// template.
		model.put("reportRunDuration", DateUtils.getDuration(this.report.getReportRunDuration())
				.translate(Common.getTranslations()));
		model.put("reportRecordCount", this.report.getRecordCount());

		model.put("template", this.template);

		// The template can put this prefix before image names to refer to attachments by content
		// id, and the img directive records which images it used, which is read back after
		// rendering.
		model.put("inline", "cid:");
		model.put("img", inlineImages);

		// Exposes the formatter so that the template can print other timestamps in the same zone
		// and pattern.
		model.put("dateFormat", dateFormat);

		List<SeriesModel> timeSeries = new ArrayList<SeriesModel>();
		// One SeriesModel per report time series, with its dates already formatted as strings.
		for (ExcelReportTimeSeries series : report.getTimeSeries()) {
			SeriesModel seriesModel = new SeriesModel(series.getNamedRange(),
					dateFormat.print(series.getStartTimestamp()), dateFormat.print(series.getFinishTimestamp()));
			List<PointModel> points = new ArrayList<ExcelReportEmailCreator.PointModel>();
			for (PointRange range : series.getPoints()) {
				DataPointVO dp = DataPointDao.getInstance().get(range.getDataPointId());
				// A point id that no longer resolves is skipped without logging, so a series can
				// list fewer points than its ranges.
				if (dp != null)
					points.add(new PointModel(dp.getXid(), dp.getName(), dp.getDeviceName()));
			}
			seriesModel.setPoints(points);
			timeSeries.add(seriesModel);
		}

		model.put("timeSeries", timeSeries);

		// execute the model script
		if (!StringUtils.isEmpty(template.getEmailModelScript())) {
			Map<String, Object> additionalContext = new HashMap<>();
			additionalContext.put("model", model);

			// Without a user, the permissions stay as the ScriptPermissions constructor leaves
			// them.
			ScriptPermissions permissions = new ScriptPermissions();
			// must be this user to use permissions
			if (user != null) {
				permissions.setDataPointReadPermissions(user.getPermissions());
				permissions.setDataPointSetPermissions(user.getPermissions());
				permissions.setDataSourcePermissions(user.getPermissions());
			}

			try {
				CompiledScript emailModelScript = CompiledScriptExecutor.compile(template.getEmailModelScript());
				// The report run timestamp serves as the script's time, and nothing is done with
				// the script's result value.
				CompiledScriptExecutor.execute(emailModelScript, scriptContext, additionalContext,
						report.getReportRunTimestamp(), DataTypes.ALPHANUMERIC, report.getReportRunTimestamp(), permissions,
						new ScriptLog(report.getXid()), new ScriptPointValueSetter(permissions) {
							protected void setImpl(IDataPointValueSource point, Object value, long timestamp,
									String annotation) {
								// Assumes each point handed to the setter is a DataPointRT.
								DataPointRT dprt = (DataPointRT) point;

								try {
									// Coerce the given value.
									DataValue mangoValue = ScriptUtils.coerce(value, dprt.getDataTypeId());
									PointValueTime newValue = new PointValueTime(mangoValue, timestamp);

									// If there is no annotation, then just use
									// the parent-provided source.
									SetPointSource source;
									// A blank annotation uses the shared source as it is, and any
									// other annotation wraps that source with the annotation for
									// this single write.
									if (StringUtils.isBlank(annotation))
										source = setPointSource;
									else
										source = new OneTimePointAnnotation(setPointSource, annotation);

									// Get the data source.
									DataSourceRT<? extends DataSourceVO<?>> dsrt = Common.runtimeManager
											.getRunningDataSource(dprt.getDataSourceId());
									dsrt.setPointValue(dprt, newValue, source);
								} catch (ResultTypeException e) {
									LOG.error("Error setting point from Excel Report email model script: "
											+ e.getMessage(), e);
								}
							}
						}, new ArrayList<>(), false);
			} catch (ScriptException | ResultTypeException e) {
				// A script that fails to compile or run is logged only, and the email is still
				// rendered from whatever the model holds.
				LOG.warn("Script exception running email model script: " + e.getMessage(), e);
			}
		}

		// Points which have named ranges, display name tags in the email
		for (Map.Entry<String, IDataPointValueSource> entry : scriptContext.entrySet()) {
			// Existing keys win, whether built-in or set by the script; a point keyed "username",
			// for example, would leave the username string in place and only log a warning.
			if (model.containsKey(entry.getKey())) {
				LOG.warn("Email model already contains a key for point with named range '" + entry.getKey()
						+ "', not adding tags map to model.");
			} else
				model.put(entry.getKey(), new DataPointWrapper(entry.getValue().getVO(), null));
		}

		// Execute the freeMarker data in the email generation
		StringWriter writer = new StringWriter();
		// Declared outside the try block so that the finally block can close it on both success
		// and failure.
		FileReader reader = null;
		try {
			File templateFile = ExcelReportsCommon.instance.getEmailTemplate(template.getEmailTemplateFilename());
			reader = new FileReader(templateFile);
			// The template is parsed under the report template's name with the shared FreeMarker
			// configuration, then filled from the model.
			Template ftl = new Template(this.template.getName(), reader, Common.freemarkerConfiguration);
			ftl.process(model, writer);
		} catch (IOException e) {
			// Any failure while loading or rendering the template, a missing file included, is
			// rethrown as an unchecked ShouldNeverHappenException, so the html and image list
			// fields keep their earlier values.
			throw new ShouldNeverHappenException(e);
		} catch (Exception e) {
			throw new ShouldNeverHappenException(e);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				LOG.error("Error closing excel email report reader: " + e.getMessage(), e);
			}
		}
		// The image list is read only after rendering, because the img directive collects names
		// only as the template uses them.
		this.inlineImageList = inlineImages.getImageList();
		this.html = writer.toString();
		return html;
	}

	/**
	 * @return The parsed subject
	 */
	public String getSubject() {
		// subjectDirective is null until generateBodyHTML runs, so this call depends on that
		// order.
		String subject = this.subjectDirective.getSubject();
		// When the template set no subject, a translated default that includes the template name
		// is returned.
		if (subject == null)
			return new TranslatableMessage("excelreports.scheduledReport", new Object[] { template.getName() })
					.translate(Common.getTranslations());
		return subject;
	}

	/**
	 * @see com.tallaren.mango.excelreports.vo.ExcelReportTimeSeries
	 *
	 */
	public static class SeriesModel {
		/**
		 * namedRange is copied from the series, while startDate and endDate hold strings already
		 * formatted in the user's zone.
		 */
		private String namedRange;
		private String startDate;
		private String endDate;

		private List<PointModel> points;

		public SeriesModel(String namedRange, String startDate, String endDate) {
			super();
			this.namedRange = namedRange;
			this.startDate = startDate;
			this.endDate = endDate;
		}

		public String getNamedRange() {
			return namedRange;
		}

		public void setNamedRange(String namedRange) {
			this.namedRange = namedRange;
		}

		public String getStartDate() {
			return startDate;
		}

		public void setStartDate(String startDate) {
			this.startDate = startDate;
		}

		public String getEndDate() {
			return endDate;
		}

		public void setEndDate(String endDate) {
			this.endDate = endDate;
		}

		public List<PointModel> getPoints() {
			return points;
		}

		public void setPoints(List<PointModel> points) {
			this.points = points;
		}
	}

	/**
	 * @see com.tallaren.mango.excelreports.vo.ExcelReportTimeSeries
	 *
	 */
	public static class PointModel {
		/**
		 * Holds text values copied from a DataPointVO when the model is built.
		 */
		private String xid;
		private String name;
		private String deviceName;

		public PointModel(String xid, String name, String deviceName) {
			super();
			this.xid = xid;
			this.name = name;
			this.deviceName = deviceName;
		}

		public String getXid() {
			return xid;
		}

		public void setXid(String xid) {
			this.xid = xid;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDeviceName() {
			return deviceName;
		}

		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}
	}
}
