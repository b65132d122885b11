package com.serotonin.m2m2.web.mvc.rest.v1.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.serotonin.m2m2.db.dao.AbstractDao;
import com.serotonin.m2m2.vo.AbstractVO;
import com.serotonin.m2m2.web.mvc.rest.v1.MangoVoRestController;
import com.tallaren.mango.db.query.RQLToSQL;

import net.jazdw.rql.parser.ASTNode;

/**
 * Stand-in core: one page of the VOs that an RQL query selects, written as {"items": [models], "total": count of
 * all that it selects}.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class QueryDataPageStream<VO extends AbstractVO<?>> {
    protected final AbstractDao<VO> dao;
    protected final MangoVoRestController<VO, ?, ?> controller;
    protected final ASTNode root;
    private final List<Object> items = new ArrayList<>();
    private int total;

    public QueryDataPageStream(AbstractDao<VO> dao, MangoVoRestController<VO, ?, ?> controller, ASTNode root) {
        this.dao = dao;
        this.controller = controller;
        this.root = root;
    }

    /** Runs the query. */
    public void setupQuery() {
        List<VO> selected = new ArrayList<>();
        for (VO vo : dao.query(root, controller.getAppenders()))
            if (accept(vo))
                selected.add(vo);
        total = selected.size();
        items.clear();
        for (VO vo : RQLToSQL.page(selected, root))
            items.add(controller.createModel(vo));
    }

    /** Whether a VO that the query selects goes in the result. */
    protected boolean accept(VO vo) {
        return true;
    }

    @JsonProperty
    public List<Object> getItems() {
        return items;
    }

    @JsonProperty
    public int getTotal() {
        return total;
    }
}
