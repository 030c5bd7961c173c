/*
 * Holds the fields read from one license file, plus the file path, any parse error and the time
 * its store started. getErrorMessage gathers every failing check and is the single source of
 * validity. An unparseable file still becomes an invalid license with its reason, not a missing
 * one.
 */
package com.caucho.license;

import com.caucho.util.CurrentTime;
import com.caucho.util.L10N;
import com.caucho.util.QDate;

import java.io.File;
import java.util.ArrayList;

/**
 * A license read from a license file. No signing key is available to this build, so a signature
 * can never be verified and every license is invalid: the check fails closed.
 */
public final class LicenseImpl extends LicenseData
{
  private static final L10N L = new L10N(LicenseImpl.class);

  private final File _path;
  /**
   * The store's start time. The server timeout counts from it, not from when this license was
   * read.
   */
  private final long _storeStartTime;
  private String _parseError;

  LicenseImpl(File path, long storeStartTime)
  {
    _path = path;
    _storeStartTime = storeStartTime;
  }

  public File getPath()
  {
    return _path;
  }

  void setParseError(String error)
  {
    _parseError = error;
  }

  /**
   * A professional license is one whose type names it professional; it covers its server count.
   */
  public int getProfessionalCount()
  {
    // The match ignores case and needs only the word "professional" somewhere in the type, so
    // "Resin Professional" counts. Any other type counts 0.
    if (getType() != null && getType().toLowerCase().contains("professional"))
      return getServerCount();
    else
      return 0;
  }

  public boolean isSignatureValid()
  {
    return false;
  }

  public boolean isExpired()
  {
    // Strictly before now: a date equal to the current time is not yet expired.
    return getExpireDate() < CurrentTime.getCurrentTime();
  }

  public boolean isResinVersionExpired()
  {
    return getVersionExpireDate() < CurrentTime.getCurrentTime();
  }

  public boolean isServerTimedOut()
  {
    // Example: with a server timeout of 60000 ms and the store started 90000 ms ago, 60000 <
    // 90000, so the license has timed out. Without isServerTimeout it never times out.
    return isServerTimeout()
           && getServerTimeout() < CurrentTime.getCurrentTime() - _storeStartTime;
  }

  public boolean isValid()
  {
    return getErrorMessage() == null;
  }

  /**
   * Returns null for a valid license, else every reason it is not valid.
   */
  public String getErrorMessage()
  {
    ArrayList<String> reasons = new ArrayList<String>();

    if (_parseError != null)
      reasons.add(_parseError);
    if (! isSignatureValid())
      reasons.add(L.l("signature cannot be verified"));
    if (isExpired())
      reasons.add(L.l("expired on {0}", QDate.formatGMT(getExpireDate(), "%Y-%m-%d")));
    if (isResinVersionExpired())
      reasons.add(L.l("version expired on {0}",
                      QDate.formatGMT(getVersionExpireDate(), "%Y-%m-%d")));
    if (isServerTimedOut())
      reasons.add(L.l("server timed out after {0} ms", getServerTimeout()));

    // Reasons are joined with "; ", in the order they were checked.
    return reasons.isEmpty() ? null : String.join("; ", reasons);
  }

  public String getDescription()
  {
    StringBuilder sb = new StringBuilder();

    // A null or empty type prints as "license".
    sb.append(getType() == null || getType().isEmpty() ? "license" : getType());

    if (getId() != null)
      sb.append(" #").append(getId());
    if (getCustomer() != null)
      sb.append(" for ").append(getCustomer());
    if (_path != null)
      sb.append(" (").append(_path.getName()).append(")");
    if (! isValid())
      sb.append(": ").append(getErrorMessage());

    return sb.toString();
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + getDescription() + "]";
  }
}
