package com.serotonin.m2m2.web.mvc.rest.v1;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.AbstractDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.vo.AbstractVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.rest.v1.message.RestMessage;
import com.serotonin.m2m2.web.mvc.rest.v1.message.RestProcessResult;
import com.serotonin.m2m2.web.mvc.rest.v1.model.QueryDataPageStream;
import com.tallaren.mango.db.query.appender.SQLColumnQueryAppender;

import net.jazdw.rql.parser.ASTNode;

/** Stand-in core: the base of the REST controllers of the VOs of a DAO, with RQL queries of the DAO's table. */
public abstract class MangoVoRestController<VO extends AbstractVO<?>, MODEL, DAO extends AbstractDao<VO>> {
    protected final DAO dao;
    /** Converters of the values that RQL compares a property with, by property. */
    protected final Map<String, SQLColumnQueryAppender> appenders = new HashMap<>();

    public MangoVoRestController(DAO dao) {
        this.dao = dao;
    }

    public abstract MODEL createModel(VO vo);

    public DAO getDao() {
        return dao;
    }

    public Map<String, SQLColumnQueryAppender> getAppenders() {
        return appenders;
    }

    /** The logged-in user; where there is none, the result gets a 401 message. */
    protected User checkUser(HttpServletRequest request, RestProcessResult<?> result) {
        User user = Common.getUser(request);
        if (user == null)
            result.addRestMessage(HttpStatus.UNAUTHORIZED, new TranslatableMessage("common.default", "Not logged in"));
        return user;
    }

    /** The page of VOs, as models, that the RQL query selects. */
    protected QueryDataPageStream<VO> getPageStream(ASTNode root) {
        QueryDataPageStream<VO> stream = new QueryDataPageStream<>(dao, this, root);
        stream.setupQuery();
        return stream;
    }

    protected RestMessage getDoesNotExistMessage() {
        return new RestMessage(HttpStatus.NOT_FOUND, new TranslatableMessage("common.default", "Item does not exist"));
    }

    protected RestMessage getUnauthorizedMessage() {
        return new RestMessage(HttpStatus.FORBIDDEN, new TranslatableMessage("common.default", "Not allowed"));
    }

    protected RestMessage getValidationFailedError() {
        return new RestMessage(HttpStatus.UNPROCESSABLE_ENTITY,
                new TranslatableMessage("common.default", "Validation failed"));
    }

    protected RestMessage getInternalServerErrorMessage(String content) {
        return new RestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("common.default", content));
    }
}
