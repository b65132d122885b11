package com.serotonin.m2m2.web.mvc.rest.v1.model;

import com.serotonin.m2m2.db.dao.AbstractDao;
import com.serotonin.m2m2.vo.AbstractVO;
import com.serotonin.m2m2.web.mvc.rest.v1.MangoVoRestController;

/** Stand-in core: leaves out of a query's result the VOs that filter returns true for. */
public abstract class FilteredVoStreamCallback<VO extends AbstractVO<?>, MODEL, DAO extends AbstractDao<VO>> {
    protected final MangoVoRestController<VO, MODEL, DAO> controller;

    public FilteredVoStreamCallback(MangoVoRestController<VO, MODEL, DAO> controller) {
        this.controller = controller;
    }

    /** True where the VO is left out. */
    protected abstract boolean filter(VO vo);

    boolean isFiltered(VO vo) {
        return filter(vo);
    }
}
