/*
 * Plugs the Haystack data source kind into the platform's data source registry. It names the type,
 * gives the i18n description key and JSP edit page, creates blank settings objects, and points to
 * the DWR class that saves edits and the REST model class that exposes them.
 */
package com.tallaren.mango.haystack;

import com.tallaren.mango.haystack.dwr.HaystackDataSourceDwr;
import com.tallaren.mango.haystack.vo.HaystackDataSourceVO;
import com.tallaren.mango.rest.v2.HaystackDataSourceModel;
import com.serotonin.m2m2.module.DataSourceDefinition;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.dataSource.AbstractDataSourceModel;

public class HaystackDataSourceDefinition extends DataSourceDefinition {
	/**
	 * Type name under which data sources of this kind are stored and looked up.
	 */
	public static final String TYPE_NAME = "HAYSTACK_DS";

	@Override
	public String getDataSourceTypeName() {
		return TYPE_NAME;
	}

	@Override
	public String getDescriptionKey() {
		return "dsEdit.haystack";
	}

	@Override
	protected DataSourceVO<?> createDataSourceVO() {
		return new HaystackDataSourceVO();
	}

	@Override
	public String getEditPagePath() {
		return "web/editHaystack.jsp";
	}
	
	@Override
	public Class<?> getDwrClass() {
	    return HaystackDataSourceDwr.class;
	}

    @Override
    public Class<? extends AbstractDataSourceModel<?>> getModelClass() {
        return HaystackDataSourceModel.class;
    }
	
}
