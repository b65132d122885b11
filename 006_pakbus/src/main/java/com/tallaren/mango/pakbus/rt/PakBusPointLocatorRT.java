/*
 * Links a PakBus point locator to its data point runtime and forwards new values to it. A volatile
 * ready flag, true by default, can be set and read from other threads. Two locators count as equal
 * when both have no data point runtime or both have ones with the same id.
 */
package com.tallaren.mango.pakbus.rt;

import com.tallaren.mango.pakbus.vo.PakBusPointLocatorVO;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataSource.PointLocatorRT;

public class PakBusPointLocatorRT extends PointLocatorRT<PakBusPointLocatorVO> {
	
	private DataPointRT dataPointRT;
	private volatile boolean ready = true;
	
	public PakBusPointLocatorRT(PakBusPointLocatorVO vo) {
		super(vo);
	}

	public void setDataPointRT(DataPointRT rt){
		this.dataPointRT = rt;
	}
	
	public boolean isReady() {
		return ready;
	}
	
	public void setReady(boolean ready) {
		this.ready = ready;
	}
	
	public void updatePointValue(PointValueTime pvt) {
		// Needs setDataPointRT to have been called first, or the call throws a
		// NullPointerException.
		dataPointRT.updatePointValue(pvt);
	}
	
	public DataPointRT getDataPointRT() {
		return dataPointRT;
	}
	
	public boolean isSettable(){
		return vo.isSettable();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dataPointRT == null) ? 0 : dataPointRT.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PakBusPointLocatorRT other = (PakBusPointLocatorRT) obj;
		// Equality compares data point ids, not the DataPointRT objects themselves.
		if (dataPointRT == null) {
			if (other.dataPointRT != null)
				return false;
		}
		else
			if (other.dataPointRT == null || dataPointRT.getId() != other.dataPointRT.getId())
				return false;
		
		return true;
	}
}
