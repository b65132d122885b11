/*
 * Runtime entry for one Haystack published point, holding its VO and owning publisher, with no
 * behaviour beyond PublishedPointRT.
 */
package com.tallaren.mango.haystack.rt;

import com.tallaren.mango.haystack.vo.HaystackPublishedPointVO;
import com.serotonin.m2m2.rt.publish.PublishedPointRT;
import com.serotonin.m2m2.rt.publish.PublisherRT;

public class HaystackPublishedPointRT extends PublishedPointRT<HaystackPublishedPointVO> {
	public HaystackPublishedPointRT(HaystackPublishedPointVO vo, PublisherRT<HaystackPublishedPointVO> parent) {
		super(vo, parent);
	}
}
