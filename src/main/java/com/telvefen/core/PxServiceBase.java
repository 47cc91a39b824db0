/*
 * Runs a configurable number of worker threads that repeatedly ask a subclass whether work is
 * available and do it, within set hours of the day and at a set polling interval. init reads the
 * configuration and builds the workers. The public start, suspend, resume, stop, signal and join
 * methods then drive every worker together and track the service state in m_status. Workers reach
 * the subclass hooks and the controller's log through their back-reference to the service. Each
 * worker owns a private Properties that init_worker fills and that work_available and do_work
 * later read.
 */
package com.telvefen.core;

import java.util.Calendar;
import java.util.Properties;

public abstract class PxServiceBase implements PxService.Service,PxService.ServiceInit
{
	/**
	 * Per-worker thread that holds the request flags set by the service and the acknowledgement
	 * flags read back by it. run copies the request flags into the acknowledgement flags when its
	 * loop ends.
	 */
	private static class PxServiceWorkerThread extends Thread
	{
		private Properties m_cProps;
		private boolean m_bSuspended;
		private boolean m_bRunning;
		private boolean m_bSuspendAck;
		private boolean m_bRunningAck;
		private long m_lInterval;
		/**
		 * Bit n set means the worker may do work during hour n; -1 sets all 32 bits, so every hour
		 * passes.
		 */
		private int m_iServiceHours; // one bit per hour of the day
		private String m_strServiceName; // nicer than getClass().getName()
					 // for logging - so we can tell
					 // the difference between multiple
					 // services of the same class
		private PxServiceBase me;

		public PxServiceWorkerThread(PxServiceBase aMe,int iWorker,String pServiceName,String aPrefix,Properties aProps) throws Exception
		{
			me=aMe;
			m_cProps=new Properties();
			m_bSuspended=false;		// start assuming running
			m_bSuspendAck=false;		// not confirmed yet
			m_bRunning=true;
			m_bRunningAck=false;		// not confirmed yet
			m_strServiceName=pServiceName;
			// The subclass fills m_cProps here, before the interval and hours are read, so a
			// failing init_worker aborts construction of this worker.
			me.init_worker(iWorker,aPrefix,aProps,m_cProps);
			// Get interval between work() calls
			m_lInterval=3600000; // 1hr default
			String pInterval=aProps.getProperty(PxUtility.concatNoThrow(aPrefix,"pollingInterval"));
			if(null!=pInterval)
			{
				// The configured value is in minutes; for example "5" gives 5*1000*60 = 300000 ms.
				m_lInterval=Long.parseLong(pInterval)*1000*60;
			}
			// Get serviceHours
			m_iServiceHours=-1; // always run by default
			String pHours=aProps.getProperty(PxUtility.concatNoThrow(aPrefix,"serviceHours"));
			if(null!=pHours)
			{
				// A configured list starts from no hours, so only the hours listed can run; a
				// malformed or out-of-range entry throws and fails init.
				m_iServiceHours=0;
				String[] aHours=PxUtility.splitString(pHours,",");
				for(int i=0;i<aHours.length;i++)
				{
					String[] aNums=PxUtility.splitString(aHours[i],"-");
					if(1==aNums.length)
					{
						int iHour=Integer.parseInt(aNums[0]);
						if(iHour<0) throw new PxService.PxServiceException("Invalid service hour: "+iHour);
						if(iHour>23) throw new PxService.PxServiceException("Invalid service hour: "+iHour);
						m_iServiceHours|=(1<<iHour);
					}
					else if(2==aNums.length)
					{
						int iHour=Integer.parseInt(aNums[0]);
						int iHour2=Integer.parseInt(aNums[1]);
						if(iHour<0) throw new PxService.PxServiceException("Invalid service start hour: "+iHour);
						if(iHour>23) throw new PxService.PxServiceException("Invalid service start hour: "+iHour);
						if(iHour2<0) throw new PxService.PxServiceException("Invalid service stop hour: "+iHour2);
						if(iHour2>23) throw new PxService.PxServiceException("Invalid service stop hour: "+iHour2);
						if(iHour>iHour2) throw new PxService.PxServiceException("Invalid range: "+aHours[i]);
						// The stop hour of a range is exclusive, except that equal start and stop
						// still set that one hour through the do-while. For example "8-11" sets
						// bits 8, 9 and 10, and "2,8-10" sets 2, 8 and 9.
						do
						{
							m_iServiceHours|=(1<<iHour);
						}
						while(++iHour<iHour2);
					}
					else throw new PxService.PxServiceException("Invalid run-hours specifier: "+aHours[i]);
				}
			}
		}

		public boolean is_suspended()
		{
			// Reflects m_bSuspended only as it stood when run's loop ended.
			return m_bSuspendAck;
		}

		public boolean is_running()
		{
			return m_bRunningAck;
		}

		public void service_signal()
		{
			interrupt();
		}

		public void service_suspend()
		{
			m_bSuspended=true;
			service_signal();
		}

		public void service_resume()
		{
			m_bSuspended=false;
			// notify must be called while holding this monitor, the same one that run waits on
			// while suspended.
			synchronized(this) { notify(); }
		}

		public void service_stop()
		{
			m_bRunning=false;
			service_signal(); // could be sleeping...
			// The interrupt wakes a sleeping worker, and the resume clears m_bSuspended and wakes
			// a waiting one, so the loop can see m_bRunning false.
			service_resume(); // could be suspended...
			// never allow stop and suspend both to be set
		}

		public void run()
		{
			try
			{
				while(m_bRunning)
				{
					// Sleep between work rounds; while suspended
					// the worker blocks here until resumed
					try
					{
						// Each round sleeps first, so the first work happens one interval after
						// start, unless an interrupt cuts the sleep short.
						Thread.currentThread().sleep(m_lInterval);
						if(m_bSuspended)
						{
							synchronized(this)
							{
								while(m_bSuspended) wait();
							}
						}
					}
					catch(InterruptedException eSigNudgeResClear)
					{
						// Interrupts wake the worker early
						// (signal, suspend, stop)
					}
					// Should we be running??
					Calendar cNow=Calendar.getInstance();
					// Uses the current local hour (0-23) as the bit index into the service-hours
					// mask.
					if(0!=(m_iServiceHours & (1<<cNow.get(cNow.HOUR_OF_DAY))))
					{
						// Check no-one's said to stop or suspend...
						while(m_bRunning && !m_bSuspended)
						{
							// Keeps working until the subclass reports no more work, or until a
							// stop or suspend request is seen between calls.
							if(me.work_available(m_cProps)) me.do_work(m_cProps); else break;
						}
					}
				}
				m_bSuspendAck=m_bSuspended;
				m_bRunningAck=m_bRunning;
			}
			catch(Throwable eShutDownThread)
			{
				// Any exception from the hooks ends this worker only; the acknowledgement flags
				// are then left unset.
				me.m_controller.log(PxUtility.LOG_LEVEL_ERROR,m_strServiceName+" worker thread exiting due to exception",eShutDownThread);
			}
		}
	}

        protected void log(int pType,String pMsg)
        {
		m_controller.log(pType,pMsg);
	}

        protected void log(int pType,String pMsg,Throwable eE)
        {
		m_controller.log(pType,pMsg,eE);
	}

	protected abstract void init_service(String aPrefix,Properties aProps) throws Exception;

	protected abstract void init_worker(int iWorker,String aPrefix,Properties aProps,Properties aWorkerProps) throws Exception;

	protected abstract boolean work_available(Properties aProps);

	protected abstract void do_work(Properties aProps);

	protected PxService.ControllerCallback m_controller;
	protected int m_status;
	private PxServiceWorkerThread[] m_aWorkers;

	/**
	 * m_controller is set before init_service runs, because both the subclass and log depend on
	 * it.
	 */
	public final void init(PxService.ControllerCallback pController,String pServiceName,String aPrefix,Properties aProps) throws Exception
	{
		m_controller=pController;
		// Allow service to configure itself
		init_service(aPrefix,aProps);
		// Read and initialise worker thread properties
		String pNumWorkers;
		int iNumWorkers=1; // default to one service thread
		pNumWorkers=aProps.getProperty(PxUtility.concatNoThrow(aPrefix,"numWorkers"));
		if(null!=pNumWorkers)
		{
			try
			{
				// A non-numeric value is logged as a warning and leaves the default of one worker.
				iNumWorkers=Integer.parseInt(pNumWorkers);
				if(1>iNumWorkers) throw new Exception("Invalid number of worker threads: "+pNumWorkers);
			}
			catch(Throwable eNumWorkers)
			{
				log(PxUtility.LOG_LEVEL_WARNING,"PxServiceBase.init: invalid number of workers specified: "+pNumWorkers);
				// drop through
			}
		}
		m_aWorkers=new PxServiceWorkerThread[iNumWorkers];
		for(int i=0;i<iNumWorkers;i++)
		{
			m_aWorkers[i]=new PxServiceWorkerThread(this,i,pServiceName,aPrefix,aProps);
		}
	}

	public final int status()
	{
		return m_status;
	}

	/**
	 * Thread.start may only be called once per thread, so calling start a second time throws.
	 */
	public final synchronized void start() throws PxService.PxServiceException
	{
		// spawn workers
		// Each worker is assumed to be a self-contained object
		for(int i=0;i<m_aWorkers.length;i++)
		{
			m_aWorkers[i].start();
		}
		m_status=PxService.STAT_RUNNING; // running
	}

	public final void suspend() throws PxService.PxServiceException
	{
		// Suspending is allowed only from the running state.
		if(PxService.STAT_RUNNING!=m_status)
		{
			throw new IllegalStateException();
		}
		m_status=PxService.STAT_SUSPENDING; // suspending
		// Suspend work completely
		for(int i=0;i<m_aWorkers.length;i++)
		{
			m_aWorkers[i].service_suspend();
		}
		// Wait for each worker to acknowledge the suspend
		boolean bWait;
		do
		{
			bWait=false;
			for(int i=0;i<m_aWorkers.length;i++)
			{
				if(!m_aWorkers[i].is_suspended()) bWait=true;
			}
			if(bWait)
			{
				try
				{
					// Polls every 50 ms; if the caller is interrupted, the status stays SUSPENDING
					// and the exception reports it.
					Thread.currentThread().sleep(50);
				}
				catch(InterruptedException eSuspendFailed)
				{
					throw new PxService.PxServiceException("Interrupted while waiting for workers to acknowledge suspend");
				}
			}
		}
		while(bWait);
		m_status=PxService.STAT_SUSPENDED; // suspended
	}

	public final void resume() throws PxService.PxServiceException
	{
		if(PxService.STAT_SUSPENDED!=m_status)
		{
			throw new IllegalStateException();
		}
		for(int i=0;i<m_aWorkers.length;i++)
		{
			m_aWorkers[i].service_resume();
		}
		m_status=PxService.STAT_RUNNING;
	}

	/**
	 * Allowed from any state except stopped; the status is STOPPING while the workers are polled.
	 */
	public final void stop() throws PxService.PxServiceException
	{
		if(PxService.STAT_STOPPED==m_status)
		{
			throw new IllegalStateException();
		}
		m_status=PxService.STAT_STOPPING; // stopping
		// Start stop process for workers
		for(int i=0;i<m_aWorkers.length;i++)
		{
			m_aWorkers[i].service_stop();
		}
		// Wait for all workers to acknowledge the stop
		boolean bWait;
		do
		{
			bWait=false;
			for(int i=0;i<m_aWorkers.length;i++)
			{
				if(m_aWorkers[i].is_running()) bWait=true;
			}
			if(bWait)
			{
				try
				{
					Thread.currentThread().sleep(50);
				}
				catch(InterruptedException eStopFailed)
				{
					throw new PxService.PxServiceException("Interrupted while waiting for workers to acknowledge stop");
				}
			}
		}
		while(bWait);
		m_status=PxService.STAT_STOPPED; // stopped
	}

	/**
	 * Waits for the workers one at a time, in array order.
	 */
	public final void join() throws InterruptedException
	{
		for(int i=0;i<m_aWorkers.length;i++)
		{
			m_aWorkers[i].join();
		}
	}

	public final void signal()
	{
		// Signalling interrupts each worker's sleep, so a new work round starts early; it is
		// allowed only while running.
		if(PxService.STAT_RUNNING!=m_status)
		{
			throw new IllegalStateException();
		}
		for(int i=0;i<m_aWorkers.length;i++)
		{
			m_aWorkers[i].service_signal();
		}
	}
}
