/*
 * Pushes report changes to clients on /v2/websocket/excel-reports. Spring delivers report
 * DaoEvents to handleDaoEvent, which passes them to the base handler's notify. The two overrides
 * supply the base class with a per-user read-permission check and the ExcelReportModel payload.
 */
package com.tallaren.mango.rest.v2.excelreports;

import com.tallaren.mango.excelreports.vo.ExcelReportVO;
import com.tallaren.mango.rest.v2.excelreports.model.ExcelReportModel;
import com.tallaren.mango.spring.events.DaoEvent;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.spring.WebSocketMapping;
import com.serotonin.m2m2.web.mvc.websocket.DaoNotificationWebSocketHandler;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component("ExcelReportsWebSocketHandlerV2")
@WebSocketMapping("/v2/websocket/excel-reports")
public class ExcelReportWebSocketHandler extends DaoNotificationWebSocketHandler<ExcelReportVO> {

	/**
	 *  Check if the user can see the report
	 */
	@Override
	protected boolean hasPermission(User user, ExcelReportVO vo) {
		// Uses the same read permission as the REST get and download endpoints, so socket users
		// see only reports they could fetch.
		return vo.hasReadPermission(user);
	}

	/**
	 * Create one of our models
	 */
	@Override
	protected Object createModel(ExcelReportVO vo) {
		return new ExcelReportModel(vo);
	}

	@EventListener
	protected void handleDaoEvent(DaoEvent<? extends ExcelReportVO> event) {
		// Forwards every matching event unchanged; the base class handles permission checks and
		// model creation per session.
		notify(event);
	}

}
