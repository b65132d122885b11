/*
 * Runtime point locator holding a HaystackPointLocatorVO; the data source casts to it to read each
 * point's record id.
 */
package com.tallaren.mango.haystack.rt;

import com.tallaren.mango.haystack.vo.HaystackPointLocatorVO;
import com.serotonin.m2m2.rt.dataSource.PointLocatorRT;

public class HaystackPointLocatorRT extends PointLocatorRT<HaystackPointLocatorVO> {

	/**
	 * Constructor
	 * 
	 * @param vo
	 */
	public HaystackPointLocatorRT(HaystackPointLocatorVO vo) {
		super(vo);
	}
}
