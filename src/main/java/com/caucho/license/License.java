package com.caucho.license;

/**
 * Read-only view of a license. Counts, dates and signatures are exposed for writing, checking and
 * management views; implementations may return zero or null for fields they do not carry.
 */
public interface License
{
  /**
   * Returns the license ID
   */
  public String getId();

  /**
   * Returns the customer id.
   */
  public String getCustomer();

  /**
   * Returns the license type
   */
  public String getType();

  /**
   * Returns the number of servers
   */
  public int getServerCount();

  /**
   * Returns the number of personal users
   */
  public int getPersonalCount();

  /**
   * Returns the number of web apps
   */
  public int getWebCount();

  /**
   * Returns the number of cluster
   */
  public int getClusterCount();

  /**
   * Returns the number of admin applications
   */
  public int getAdminCount();

  /**
   * Returns the number of cache applications
   */
  public int getCacheCount();

  /**
   * Returns the number of message applications
   */
  public int getMessageCount();

  /**
   * Returns the number of quercus applications
   */
  public int getQuercusCount();

  /**
   * Returns the date the license was issued.
   */
  public long getIssueDate();

  /**
   * Returns the date the license expires.
   */
  public long getExpireDate();

  /**
   * Returns the date the version of the license expires.
   */
  public long getVersionExpireDate();

  /**
   * Returns the timeout of the server.
   */
  public long getServerTimeout();

  /**
   * Returns true for a server-timeout.
   */
  public boolean isServerTimeout();

  /**
   * Returns the max performance units.
   */
  public int getMaxCoreCount();

  /**
   * Returns the signature over the visible fields
   */
  public String getSignature();

  /**
   * Returns the signature over the version expires
   */
  public String getSignature31();
}
