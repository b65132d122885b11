/*
 * Pushes Excel report changes to websocket clients at /v1/websocket/excel-reports, and decides per
 * user and report whether a client may see a change.
 */
package com.tallaren.mango.rest.v1.excelreports;

import com.tallaren.mango.excelreports.vo.ExcelReportVO;
import com.tallaren.mango.rest.v1.excelreports.model.ExcelReportModel;
import com.tallaren.mango.spring.events.DaoEvent;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.spring.WebSocketMapping;
import com.serotonin.m2m2.web.mvc.websocket.DaoNotificationWebSocketHandler;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@WebSocketMapping("/v1/websocket/excel-reports")
public class ExcelReportWebSocketHandler extends DaoNotificationWebSocketHandler<ExcelReportVO> {

    @Override
    protected boolean hasPermission(User user, ExcelReportVO vo) {
        // Reports are visible here with read permission, unlike templates, whose handler requires
        // edit permission.
        return vo.hasReadPermission(user);
    }

    @Override
    protected Object createModel(ExcelReportVO vo) {
        return new ExcelReportModel(vo);
    }
    
    @EventListener
    protected void handleDaoEvent(DaoEvent<? extends ExcelReportVO> event) {
        // Spring calls this for each published DaoEvent whose type matches, and the event is
        // passed to the inherited notify.
        notify(event);
    }

}
