package com.caucho.cloud.globalcache;

/**
 * Waits for a global's cluster change event.
 */
public interface GlobalCacheListener
{
  /**
   * Called after a key's value changes. No value is passed, so call get() again.
   */
  public void onCacheChange();
}
