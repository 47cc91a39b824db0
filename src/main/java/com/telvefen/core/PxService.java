package com.telvefen.core;

import java.util.Properties;
import java.util.Vector;

/**
 * Defines interfaces for a general telvefen java service. The class also
 * provides common constants, an exception and defines interface callbacks.
 */

public abstract class PxService {

   public static class PxServiceException extends Exception {
      public PxServiceException(String strError) { super(strError); }
   }
   
   /**
    * Passed to services at init so they can log and share attributes through their controller.
    */
   public interface ControllerCallback extends PxUtility.FilenameMapper {
      public void log(int iLevel, String strMsg);
      public void log(int iLevel, String strMsg, Throwable t);
      public void setAttribute(String strAttr, Object oAttr);
      public Object getAttribute(String strAttr);
      public PxUtility.Logger getLogger();
   }

   /**
    * Status codes spaced by fives; the odd values are transitional states between the even ones
    * around them.
    */
   public static final int STAT_NEW = 0;
   public static final int STAT_STOPPED = 10;
   public static final int STAT_STOPPING = 15;
   public static final int STAT_RUNNING = 20;
   public static final int STAT_SUSPENDING = 25;
   public static final int STAT_SUSPENDED = 30;

   public interface Controller {
      public void start() throws PxServiceException;
      public void stop() throws PxServiceException;
      public void join() throws PxServiceException, InterruptedException;

      // A service has some sort of name and status. Each service can be
      //  started stopped and joined. The service needs to be created though,
      //  providing it with a name, some name value configuration parameters
      //  and the name of the class that implements the service.
      public void create(String strClassName, String strServiceName, 
         String strPrefix, Properties prps) 
         throws ClassNotFoundException, InstantiationException, 
            IllegalAccessException, ClassCastException, Exception;
      public void destroy(String strServiceName) throws PxServiceException;

      // Obtain a List of all service currently in the controller.
      public Vector getServiceNames();
      
      // Obtain a service managed by the controller based upon its name
      public Service getService(String strServiceName) 
         throws PxServiceException;
   };

   public interface Service {
      public int status();
      public void start() throws PxServiceException;
      public void suspend() throws PxServiceException;
      public void resume() throws PxServiceException;
      public void stop() throws PxServiceException;
      public void join() throws InterruptedException;
      /**
       * Wakes the service without changing its status.
       */
      public void signal();
   };

   /**
    * Called once after a service class is instantiated, before start, with its name, property
    * prefix and properties.
    */
   public interface ServiceInit {
      public void init(PxService.ControllerCallback cb, String strServiceName, 
         String strPrefix, Properties prps) throws Exception;
   };

};
