/*
 * Groups point locators that share one logger address and table name, behind a read-write lock.
 * addPoint and removePoint take the write lock themselves. Callers iterating getPoints must wrap
 * it in lockPointListReadLock and unlockPointListReadLock. The volatile ready flag starts true.
 */
package com.tallaren.mango.pakbus.rt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HistoricalRequestGroupRT {

	private short loggerAddress;
	private String tableName;
	private volatile boolean ready;
	private ReadWriteLock pointLock;
	private List<PakBusPointLocatorRT> points;
	
	public HistoricalRequestGroupRT(){
		this.points = new ArrayList<PakBusPointLocatorRT>();
		ready = true;
		pointLock = new ReentrantReadWriteLock();
	}
	
	public short getLoggerAddress() {
		return loggerAddress;
	}
	public void setLoggerAddress(short loggerAddress) {
		this.loggerAddress = loggerAddress;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public boolean isReady() {
		return ready;
	}
	public void setReady(boolean ready) {
		this.ready = ready;
	}
	
	/**
	 * Must be paired with unlockPointListReadLock, usually in a finally block, or later add and
	 * remove calls will block.
	 */
	public void lockPointListReadLock(){
		this.pointLock.readLock().lock();
	}
	
	public void unlockPointListReadLock(){
		this.pointLock.readLock().unlock();
	}
	
	/**
	 * Returns the live list, not a copy, so read it only while holding the read lock.
	 */
	public List<PakBusPointLocatorRT> getPoints() {
		return points;
	}
	
	public void addPoint(PakBusPointLocatorRT point){
		this.pointLock.writeLock().lock();
		try{
			this.points.add(point);
		}finally{
			this.pointLock.writeLock().unlock();
		}
	}
	
	public void removePoint(PakBusPointLocatorRT point){
		this.pointLock.writeLock().lock();
		try{
			this.points.remove(point);
		}finally{
			this.pointLock.writeLock().unlock();
		}
	}
	
}
