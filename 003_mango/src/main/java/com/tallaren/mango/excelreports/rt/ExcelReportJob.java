/*
 * Runs report generation for each template on a cron trigger. scheduleReportJob cancels any job
 * already held for the template's id, then builds and starts a new one if the template has a
 * schedule. Each time the timer fires, the template's report is queued for the template's owning
 * user. A static map keyed by template id holds the live job, so a later reschedule or unschedule
 * can cancel it.
 */
package com.tallaren.mango.excelreports.rt;

import com.google.common.base.Preconditions;
import com.tallaren.mango.excelreports.vo.ExcelReportTemplateVO;
import com.serotonin.ShouldNeverHappenException;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.vo.User;
import com.serotonin.timer.CronTimerTrigger;
import com.serotonin.timer.TimerTask;
import com.serotonin.timer.TimerTrigger;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Timer task that queues the report for its template on the template's schedule
 *
 */
public class ExcelReportJob extends TimerTask {
	/**
	 * Holds at most one job per template id, and every read and write of it happens inside a block
	 * synchronized on this map.
	 */
	private static final Map<Integer, ExcelReportJob> JOB_REGISTRY = new HashMap<>();

	public static void scheduleReportJob(ExcelReportTemplateVO report) {
		synchronized (JOB_REGISTRY) {
			// Cancelling first means that turning a schedule off leaves no job, and a changed cron
			// replaces the old job.
			unscheduleReportJob(report);

			if (report.isSchedule()) {
				CronTimerTrigger trigger;
				try {
					trigger = new CronTimerTrigger(report.getScheduleCron());
				} catch (ParseException e) {
					// An unparsable cron string surfaces as an unchecked exception before anything
					// is registered.
					throw new ShouldNeverHappenException(e);
				}
				ExcelReportJob reportJob = new ExcelReportJob(trigger, report);

				JOB_REGISTRY.put(report.getId(), reportJob);
				Common.timer.schedule(reportJob);
			}
		}
	}

	public static void unscheduleReportJob(ExcelReportTemplateVO report) {
		synchronized (JOB_REGISTRY) {
			ExcelReportJob reportJob = JOB_REGISTRY.remove(report.getId());
			if (reportJob != null) {
				reportJob.cancel();
			}
		}
	}

	private final Log log;
	private final ExcelReportTemplateVO template;
	private final User user;

	private ExcelReportJob(TimerTrigger trigger, ExcelReportTemplateVO template) {
		super(trigger, "Excel Report " + template.getXid());
		Preconditions.checkNotNull(template);
		log = LogFactory.getLog(this.getClass());
		this.template = template;
		// The owning user is looked up once, when the job is built. If the lookup returns no user,
		// checkNotNull throws before the job is registered or scheduled.
		this.user = UserDao.getInstance().get(template.getUserId());
		Preconditions.checkNotNull(user);
	}

	@Override
	public void run(long runtime) {
		try {
			// Failures are logged and not rethrown, so run itself never throws to the timer.
			ExcelReportWorkItem.queueReport(template, user, null);
		} catch (Exception e) {
			log.error("Queuing Excel report failed", e);
		}
	}

}
