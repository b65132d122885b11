package com.serotonin.m2m2.web.dwr;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.vo.publish.PublisherVO;

/**
 * Stand-in core: the base of the publisher edit DWR classes. They edit the publisher that the user selected
 * (publisher_edit.shtm); a valid publisher is saved and restarted.
 */
public class PublisherEditDwr extends ModuleDwr {
    protected ProcessResult tryPublisherSave(PublisherVO<?> p) {
        ProcessResult response = new ProcessResult();
        p.validate(response);
        if (!response.getHasMessages()) {
            Common.runtimeManager.savePublisher(p);
            response.addData("id", p.getId());
        }
        return response;
    }
}
