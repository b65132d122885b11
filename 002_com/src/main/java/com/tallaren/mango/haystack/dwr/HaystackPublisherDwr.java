/*
 * Accepts the Haystack publisher edit form over DWR, limited by its annotation to admins. The
 * submitted name, XID, enabled flag, point list, URI and credentials replace the values on the
 * publisher held in the user's edit session. The inherited save then returns a ProcessResult.
 */
package com.tallaren.mango.haystack.dwr;

import com.tallaren.mango.haystack.vo.HaystackPublishedPointVO;
import com.tallaren.mango.haystack.vo.HaystackPublisherVO;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.web.dwr.PublisherEditDwr;
import com.serotonin.m2m2.web.dwr.util.DwrPermission;

import java.util.List;

/**
 * Saves the Haystack publisher that the user is editing, when its settings are valid.
 */
public class HaystackPublisherDwr extends PublisherEditDwr {

    @DwrPermission(admin = true)
    public ProcessResult saveHaystackPublisher(String name, String xid, boolean enabled,
            List<HaystackPublishedPointVO> points, String uri, String username, String password) {
        // The cast expects the edit session to hold a Haystack publisher.
        HaystackPublisherVO p = (HaystackPublisherVO) Common.getHttpUser().getEditPublisher();

        p.setName(name);
        p.setXid(xid);
        p.setEnabled(enabled);
        // The whole point list is replaced by the submitted one, so any point left out of the form
        // is dropped.
        p.setPoints(points);
        p.setUri(uri);
        p.setUsername(username);
        p.setPassword(password);
        return tryPublisherSave(p);
    }
}
