package com.telvefen.core;

/**
 * Provides a high-resolution clock, using native code when available
 * and the system millisecond clock otherwise.
 *
 */
public class PxPerformanceCounter {
  boolean bNativePresent = false;

  /**
   * Class constructor; loads the native library from the given path, if possible.
   * 
   */
  public PxPerformanceCounter(String sLibPath) {
    try {
      // sLibPath is joined directly to the platform library name, e.g. "libPxNativeUtils.so" on
      // Linux, so it must end with a path separator.
      System.load(sLibPath+System.mapLibraryName("PxNativeUtils"));
      bNativePresent = true;
    } catch (UnsatisfiedLinkError ulr) {
      // On a load failure bNativePresent stays false and the millisecond clock is used.
      ;
    } catch (SecurityException se) {
      ;
    }
  }


  public void finalize() throws Throwable {
    super.finalize();
  }


  /**
   * Ticks per second of QueryHighResClock. It is 1000 in the fallback, where the clock counts
   * milliseconds, so elapsed seconds are the tick delta divided by this value.
   */
  public long QueryHighResClockFrequency() {
    if (bNativePresent)
      return QueryHighResClockFrequencyNative();
    else
    return 1000;
  }

  public long QueryHighResClock() {
    if (bNativePresent)
      return QueryHighResClockNative();
    else
      return (System.currentTimeMillis());
  }

  private native long QueryHighResClockFrequencyNative();
  private native long QueryHighResClockNative();


} // PxPerformanceCounter class
