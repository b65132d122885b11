/*
 * Pushes template changes to clients on /v2/websocket/excel-report-templates. Spring delivers
 * template DaoEvents to handleDaoEvent, which hands them to the base handler's notify. The
 * overrides supply a per-user check and an ExcelReportTemplateModel payload. The check is edit
 * permission, not read permission, so only users who could edit a template receive its changes.
 */
package com.tallaren.mango.rest.v2.excelreports;

import com.tallaren.mango.excelreports.vo.ExcelReportTemplateVO;
import com.tallaren.mango.rest.v2.excelreports.model.ExcelReportTemplateModel;
import com.tallaren.mango.spring.events.DaoEvent;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.spring.WebSocketMapping;
import com.serotonin.m2m2.web.mvc.websocket.DaoNotificationWebSocketHandler;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component("ExcelTemplateWebSocketHandler")
@WebSocketMapping("/v2/websocket/excel-report-templates")
public class ExcelTemplateWebSocketHandler extends DaoNotificationWebSocketHandler<ExcelReportTemplateVO> {

	/**
	 *  Check if the user can edit the template
	 */
	@Override
	protected boolean hasPermission(User user, ExcelReportTemplateVO vo) {
		// Same edit test that the template stream callback applies to queries.
		return vo.hasEditPermission(user);
	}

	/**
	 * Create one of our models
	 */
	@Override
	protected Object createModel(ExcelReportTemplateVO vo) {
		return new ExcelReportTemplateModel(vo);
	}

	@EventListener
	protected void handleDaoEvent(DaoEvent<? extends ExcelReportTemplateVO> event) {
		// Forwards each matching event unchanged to the inherited notification logic.
		notify(event);
	}

}
