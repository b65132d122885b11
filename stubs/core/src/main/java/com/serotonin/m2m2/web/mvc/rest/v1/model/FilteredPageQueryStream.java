package com.serotonin.m2m2.web.mvc.rest.v1.model;

import com.serotonin.m2m2.db.dao.AbstractDao;
import com.serotonin.m2m2.vo.AbstractVO;
import com.serotonin.m2m2.web.mvc.rest.v1.MangoVoRestController;

import net.jazdw.rql.parser.ASTNode;

/** Stand-in core: a page of a query's VOs without those that the callback filters out; the total counts the rest. */
public class FilteredPageQueryStream<VO extends AbstractVO<?>, MODEL, DAO extends AbstractDao<VO>>
        extends QueryDataPageStream<VO> {
    private final FilteredVoStreamCallback<VO, MODEL, DAO> callback;

    public FilteredPageQueryStream(DAO dao, MangoVoRestController<VO, MODEL, DAO> controller, ASTNode root,
            FilteredVoStreamCallback<VO, MODEL, DAO> callback) {
        super(dao, controller, root);
        this.callback = callback;
    }

    @Override
    protected boolean accept(VO vo) {
        return !callback.isFiltered(vo);
    }
}
