/*
 * Pushes Excel report template changes to websocket clients at
 * /v1/websocket/excel-report-templates, using the template's edit permission to decide who sees
 * them.
 */
package com.tallaren.mango.rest.v1.excelreports;

import com.tallaren.mango.excelreports.vo.ExcelReportTemplateVO;
import com.tallaren.mango.rest.v1.excelreports.model.ExcelReportTemplateModel;
import com.tallaren.mango.spring.events.DaoEvent;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.spring.WebSocketMapping;
import com.serotonin.m2m2.web.mvc.websocket.DaoNotificationWebSocketHandler;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@WebSocketMapping("/v1/websocket/excel-report-templates")
public class ExcelTemplateWebSocketHandler extends DaoNotificationWebSocketHandler<ExcelReportTemplateVO> {

    @Override
    protected boolean hasPermission(User user, ExcelReportTemplateVO vo) {
        // Edit permission rather than read is required here, so which templates a user sees
        // matches the edit-based rules of the REST controller.
        return vo.hasEditPermission(user);
    }

    @Override
    protected Object createModel(ExcelReportTemplateVO vo) {
        return new ExcelReportTemplateModel(vo);
    }
    
    @EventListener
    protected void handleDaoEvent(DaoEvent<? extends ExcelReportTemplateVO> event) {
        // Spring routes each published DaoEvent for templates to this method, and it is passed to
        // the inherited notify.
        notify(event);
    }

}
