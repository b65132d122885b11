package com.tallaren.mango.pakbus.rt;

import com.tallaren.mango.pakbus.vo.PakBusDataSourceVO;
import com.serotonin.ShouldNeverHappenException;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.util.timeout.TimeoutClient;
import com.serotonin.m2m2.util.timeout.TimeoutTask;
import com.serotonin.timer.FixedRateTrigger;
import com.serotonin.timer.TimerTask;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs at the given poll period and keeps the PakBus network of the data source live.
 * If the network is not active its io streams are set, then the check_state
 * method of the network is called. On failure the network is reset and a
 * data source event is raised.
 */

public class PakBusNetworkPoller extends TimeoutClient {
	private static final Log LOG = LogFactory.getLog(PakBusNetworkPoller.class);
	private TimerTask timerTask;
	private volatile Thread jobThread;
	private Object terminationLock;
	
	//rt
	protected PakBusDataSourceRT<?> rt;
	//pakbusNetwork task poll period
	protected long pollPeriod;
	private final String threadName;
	private final String threadId;
	private String currentExceptionMessage;
	private boolean terminated = false;
	
	public PakBusNetworkPoller(PakBusDataSourceRT<?> rt, long pollPeriod){
		this.rt = rt;
		this.pollPeriod = pollPeriod;
		this.threadName = "PakBus Network Poller for " + rt.getVo().getName();
		this.threadId = "PakBus_NP_" + rt.getVo().getId();
	}
	
	/**
	 * Records the running thread so joinTermination can wait for it. The finally block clears the
	 * thread and wakes any waiter, whatever the outcome of this run.
	 */
	public void scheduleTimeout(long fireTime) {
		try{
			jobThread = Thread.currentThread();
			
			if(terminated)
				return;
			
			try {
				//initialize io streams of the network
				if (!rt.networkActive)
					setNetworkStreams();
				// An uninitialised network shows up here as a NullPointerException. It is turned
				// into the translated comms failure so it is handled like any other failure.
				try {//if network is not initialized right an NPE can happen
					rt.network.check_state();
					currentExceptionMessage = null;
				}
				catch (NullPointerException e) {
					throw new Exception(new TranslatableMessage("pakbus.event.comms.outcomeCommFailure").translate(Common.getTranslations()));
				}
			}
			catch (Exception e) {
				// A failure is logged only when its message differs from the last one, so a
				// lasting outage logs once. The reset and the event still happen on every failed
				// run.
				if(!StringUtils.equals(currentExceptionMessage, e.getMessage()))
					LOG.error(e.getMessage(), e);
				currentExceptionMessage = e.getMessage();
				rt.doResetNetwork();
				
				rt.raiseDataSourceEvent(e);
			}
		}finally{
			jobThread = null;
			if(terminationLock != null){
				synchronized(terminationLock){
					terminationLock.notifyAll();
				}
			}
		}
	}

	protected void setNetworkStreams() throws Exception {
		rt.setNetworkStreamsImpl(rt.network);
		// The flag is set only after the streams open, so a failed open is tried again on the next
		// run.
		rt.networkActive = true;
	}
	

	public void beginPolling() {
		timerTask = new TimeoutTask(new FixedRateTrigger(0, pollPeriod), this);
	}

	public void terminate() {
		// The flag is set before the cancel so a run that is already queued returns at once.
		terminated = true;
		if (timerTask != null)
			timerTask.cancel();
	}

	public void joinTermination() {
		//Nothing to wait for if no job is running
		if(jobThread == null)
			return;
		
		// The lock is created only when a job is running, and the finally block of scheduleTimeout
		// notifies it. The wait is 11 rounds of 30 s, about 330 s in all, before it throws with
		// the stuck thread's stack.
		terminationLock = new Object();
		int tries = 10;
		
		while(true){
			synchronized(terminationLock){
				Thread localThread = jobThread;
				// The thread is checked again under the lock in case the job finished before the
				// lock was set.
				if(localThread == null)
					return;
				try{
					terminationLock.wait(30000);
				}catch(InterruptedException e){
					Thread.currentThread().interrupt();
					return;
				}
				if(jobThread == null)
					return;
				if(tries-- <= 0){
					throw new ShouldNeverHappenException("Timeout waiting for PakBusNetworkPoller for Data Source with ID: " + rt.getVo().getId() + 
							", type=" + this.getClass() + 
							", stackTrace=" + Arrays.toString(localThread.getStackTrace()));
				}else{
					LOG.warn("Waiting for PakBusNetworkPoller for Data Source With ID: " + rt.getVo().getId());
				}
			}
		}
	}
	
	public String getThreadName() {
        return threadName;
    }

    public String getTaskId() {
        return threadId;
    }
}
