/*
 * Registers the serial-port flavour of the PakBus data source, supplying its type name,
 * description key, value object, edit page, DWR class and REST model class. Only the type name,
 * license string, description key, value object and model class differ from the IP definition.
 */
package com.tallaren.mango.pakbus;

import com.tallaren.mango.pakbus.dwr.PakBusEditDwr;
import com.tallaren.mango.pakbus.vo.PakBusSerialDataSourceModel;
import com.tallaren.mango.pakbus.vo.PakBusSerialDataSourceVO;
import com.serotonin.m2m2.module.DataSourceDefinition;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.license.DataSourceTypePointsLimit;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.dataSource.AbstractDataSourceModel;

public class PakBusSerialDefinition extends DataSourceDefinition {

    @Override
    public void preInitialize(boolean installed, boolean upgrade) {
        // Adds a points limit keyed by the module name and "PAKBUS_SERIAL", which must match the
        // type name returned below.
        ModuleRegistry.addLicenseEnforcement(new DataSourceTypePointsLimit(getModule().getName(), "PAKBUS_SERIAL", 10, null));
    }

	@Override
	public String getDataSourceTypeName() {
		return "PAKBUS_SERIAL";
	}

	@Override
	public String getDescriptionKey() {
		return "pakbus.serial.description";
	}

    @Override
    public DataSourceVO<?> createDataSourceVO() {
        return new PakBusSerialDataSourceVO();
    }

	@Override
	public String getEditPagePath() {
		return "web/editPakBus.jspf";
	}

	@Override
	public Class<?> getDwrClass() {
		// Shares PakBusEditDwr with the IP definition, so the one DWR class handles edits for both
		// connection kinds.
		return PakBusEditDwr.class;
	}

    @Override
    public Class<? extends AbstractDataSourceModel<?>> getModelClass() {
        return PakBusSerialDataSourceModel.class;
    }

}
