package com.tallaren.mango.haystack.rt;

import com.tallaren.mango.haystack.vo.HaystackPublishedPointVO;
import com.tallaren.mango.haystack.vo.HaystackPublisherVO;
import com.serotonin.m2m2.rt.publish.PublisherRT;

/**
 * Runtime for the Haystack publisher. Its initialize does no work, so starting it begins no
 * publishing activity from this class.
 */
public class HaystackPublisherRT extends PublisherRT<HaystackPublishedPointVO> {

	private MangoDataPointHaystackDatabase db;

	/**
	 * Constructor
	 * 
	 * @param vo
	 *            The publisher value object
	 */
	public HaystackPublisherRT(HaystackPublisherVO vo) {
		super(vo);
	}

	@Override
	public void initialize() {
		// Do Nothing
	}

}
