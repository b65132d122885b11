/*
 * Point locator settings for BACnet MSTP points. It creates the shared BACnetPointLocatorRT
 * runtime, converts itself to its REST model, and checks the data source type before the inherited
 * validation.
 */
package com.serotonin.ma.bacnet.mstp;

import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.ma.bacnet.BACnetPointLocatorRT;
import com.serotonin.ma.bacnet.BACnetPointLocatorVO;

public class BACnetMSTPointLocatorVO extends BACnetPointLocatorVO<BACnetMSTPointLocatorVO>{
	private static final long serialVersionUID = -1;

	@Override
	public BACnetPointLocatorRT createRuntime() {
		return new BACnetPointLocatorRT(this);
	}

    @Override
    public BACnetMSTPPointLocatorModel asModel() {
       return new BACnetMSTPPointLocatorModel(this);
    }
	
    @Override
    public void validate(ProcessResult response, DataPointVO dpvo, DataSourceVO<?> dsvo) {
        // Reports a point attached to any data source other than a BACnet MSTP one. It then still
        // runs super.validate, so all other field errors are gathered in the same result.
        if (!(dsvo instanceof BACnetMSTPDataSourceVO))
            response.addContextualMessage("dataSourceId", "dpEdit.validate.invalidDataSourceType");
        
        super.validate(response, dpvo, dsvo);
    }
}
