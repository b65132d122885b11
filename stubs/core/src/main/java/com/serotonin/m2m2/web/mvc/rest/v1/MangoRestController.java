package com.serotonin.m2m2.web.mvc.rest.v1;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.rest.v1.message.RestProcessResult;

/** Stand-in core: the base of the v1 REST controllers. */
public abstract class MangoRestController {
    /** The logged-in user; where there is none, the result gets a 401 message. */
    protected User checkUser(HttpServletRequest request, RestProcessResult<?> result) {
        User user = Common.getUser(request);
        if (user == null)
            result.addRestMessage(HttpStatus.UNAUTHORIZED, new TranslatableMessage("common.default", "Not logged in"));
        return user;
    }
}
