package com.serotonin.m2m2.web.mvc.rest.v1.model;

import java.util.List;

/** Stand-in core: a page of items with the count of all items. */
public class PageQueryResultModel<T> {
    private final List<T> items;
    private final int total;

    public PageQueryResultModel(List<T> items, int total) {
        this.items = items;
        this.total = total;
    }

    public List<T> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }
}
