/*
 * Holds one license's fields as a mutable, serializable bean and writes them out as a
 * caucho-license XML element. The copy constructor fills every License field through the setters,
 * and each setter except setAmazon calls the overridable invalidate hook after storing its value.
 * writeXML hands off to a private writer that prints the element one line at a time through
 * xmlValueOut, which escapes values and can append a date comment. In escape mode the whole
 * element is rendered as visible text. A large sentinel value stands for "no server timeout", and
 * both the setter and the writer handle it.
 */
package com.caucho.license;

import com.caucho.util.L10N;
import com.caucho.util.QDate;
import com.caucho.vfs.WriteStream;

import java.io.IOException;
import java.io.Serializable;

//
// License storage
//

public class LicenseData
  implements License, Serializable
{
  private static final L10N L = new L10N(LicenseData.class);

  private String _id;
  private String _customer;
  private int _serverCount;
  private int _personalCount;
  private int _webCount;
  private int _quercusCount;
  private int _clusterCount;
  private int _adminCount;
  private int _messageCount;
  private int _cacheCount;
  /**
   * Defaults to 2 when no max-core-count is set. Type and the two signatures default to empty
   * strings, while id and customer start null.
   */
  private int _maxCoreCount = 2;
  private String _type = "";
  private long _issueDate;
  private long _expireDate;
  private long _versionExpireDate;
  private String _signature="";
  private String _signature31="";

  /**
   * Sentinel meaning no server timeout. setServerTimeout stores it for any value of zero or less,
   * and isServerTimeout reports false only while it is held. writeXML then leaves out the
   * server-timeout element.
   */
  private long _serverTimeout = 4611686018427387000L;

  private boolean _isAmazon;

  public LicenseData()
  {
  }

  /**
   * Copies through the setters, so a non-positive server timeout in the source becomes the
   * sentinel. invalidate runs once per setter, eighteen times in all, before any subclass
   * constructor body executes. The amazon flag is not part of License and stays false.
   */
  public LicenseData(License license)
  {
    setId(license.getId());
    setCustomer(license.getCustomer());
    setType(license.getType());
    setServerCount(license.getServerCount());
    setPersonalCount(license.getPersonalCount());
    setWebCount(license.getWebCount());
    setClusterCount(license.getClusterCount());
    setAdminCount(license.getAdminCount());
    setCacheCount(license.getCacheCount());
    setMessageCount(license.getMessageCount());
    setQuercusCount(license.getQuercusCount());
    setMaxCoreCount(license.getMaxCoreCount());
    setIssueDate(license.getIssueDate());
    setExpireDate(license.getExpireDate());
    setVersionExpireDate(license.getVersionExpireDate());
    setServerTimeout(license.getServerTimeout());
    setSignature(license.getSignature());
    setSignature31(license.getSignature31());
  }

  public final void setId(String id)
  {
    _id = id;

    invalidate();
  }

  public final String getId()
  {
    return _id;
  }

  public final void setAmazon(boolean isAmazon)
  {
    _isAmazon = isAmazon;
  }

  public final boolean isAmazon()
  {
    return _isAmazon;
  }

  public final void setCustomer(String customer)
  {
    _customer = customer;

    invalidate();
  }

  public final String getCustomer()
  {
    return _customer;
  }

  public final void setType(String type)
  {
    _type = type;

    invalidate();
  }

  public final String getType()
  {
    return _type;
  }

  public final void setPersonalCount(int count)
  {
    _personalCount = count;

    invalidate();
  }

  public final int getPersonalCount()
  {
    return _personalCount;
  }

  public final void setServerCount(int count)
  {
    _serverCount = count;

    invalidate();
  }

  public final int getServerCount()
  {
    return _serverCount;
  }

  public final void setWebCount(int count)
  {
    _webCount = count;

    invalidate();
  }

  public final int getWebCount()
  {
    return _webCount;
  }

  public final void setClusterCount(int count)
  {
    _clusterCount = count;

    invalidate();
  }

  public final int getClusterCount()
  {
    return _clusterCount;
  }

  public final void setAdminCount(int count)
  {
    _adminCount = count;

    invalidate();
  }

  public final int getAdminCount()
  {
    return _adminCount;
  }

  public final void setCacheCount(int count)
  {
    _cacheCount = count;

    invalidate();
  }

  public final int getCacheCount()
  {
    return _cacheCount;
  }

  public final void setMessageCount(int count)
  {
    _messageCount = count;

    invalidate();
  }

  public final int getMessageCount()
  {
    return _messageCount;
  }

  public final void setQuercusCount(int count)
  {
    _quercusCount = count;

    invalidate();
  }

  public final int getQuercusCount()
  {
    return _quercusCount;
  }

  public final void setMaxCoreCount(int count)
  {
    _maxCoreCount = count;

    invalidate();
  }

  public final int getMaxCoreCount()
  {
    return _maxCoreCount;
  }

  public final void setIssueDate(long issueDate)
  {
    _issueDate = issueDate;

    invalidate();
  }

  public final long getIssueDate()
  {
    return _issueDate;
  }

  public final void setExpireDate(long expireDate)
  {
    _expireDate = expireDate;

    invalidate();
  }

  public final long getExpireDate()
  {
    return _expireDate;
  }

  public final void setVersionExpireDate(long expireDate)
  {
    _versionExpireDate = expireDate;

    invalidate();
  }

  public final long getVersionExpireDate()
  {
    return _versionExpireDate;
  }

  public final void setSignature(String signature)
  {
    _signature = signature;

    invalidate();
  }

  public final String getSignature()
  {
    return _signature;
  }

  public final void setSignature31(String signature)
  {
    _signature31 = signature;

    invalidate();
  }

  public final String getSignature31()
  {
    return _signature31;
  }

  public final void setServerTimeout(long serverTimeout)
  {
    // Example: 60000 is stored as is, while 0 or -5 both become the sentinel.
    _serverTimeout = serverTimeout > 0 ? serverTimeout : 4611686018427387000L;

    invalidate();
  }

  public final long getServerTimeout()
  {
    return _serverTimeout;
  }

  public final boolean isServerTimeout()
  {
    return _serverTimeout != 4611686018427387000L;
  }

  /**
   * Empty hook called after each license field setter except setAmazon; a subclass can override it
   * to react to the change.
   */
  protected void invalidate()
  {
  }

  /**
   * Writes one caucho-license element signed with signature31. With escape true the markup itself
   * becomes &lt; and &gt;, so the result can be shown as text inside HTML or XML.
   */
  public void writeXML(WriteStream out, boolean escape)
    throws IOException
  {
    // Passes signature31, so the signature element written is always signature31; the other
    // signature field is never written.
    writeXML(out, escape, _signature31);
  }

  private void writeXML(WriteStream out, boolean isEscape, String signature)
    throws IOException
  {
    String lt = isEscape ? "&lt;" : "<";
    String gt = isEscape ? "&gt;" : ">";

    out.print(lt);
    out.print("caucho-license");
    out.println(gt);

    xmlValueOut(out, isEscape, "id", getId());

    xmlValueOut(out, isEscape, "type", getType());

    xmlValueOut(out, isEscape, "customer", getCustomer());

    xmlValueOut(out, isEscape, "server-count", String.valueOf(getServerCount()));

    // Optional elements: personal-count and the six counts further down appear only when above
    // zero, and server-timeout only when a real timeout is set. Every other element is always
    // written.
    if (_personalCount > 0)
      xmlValueOut(out, isEscape, "personal-count", String.valueOf(getPersonalCount()));

    xmlValueOut(out, isEscape, "max-core-count", String.valueOf(_maxCoreCount));

    // Dates are written as raw millisecond numbers, and the trailing comment gives the readable
    // GMT day. For example, 0 gives <issue-date>0</issue-date> <!-- 1970-01-01 -->.
    xmlValueOut(out, isEscape, "issue-date", String.valueOf(_issueDate),
    		                formatDateAsComment(_issueDate));

    xmlValueOut(out, isEscape, "expire-date", String.valueOf(_expireDate),
                formatDateAsComment(_expireDate));

    xmlValueOut(out, isEscape, "version-expire-date",
                String.valueOf(_versionExpireDate),
                formatDateAsComment(_versionExpireDate));

    // Compared against the sentinel, not against zero, so any stored positive timeout is written.
    if (isServerTimeout())
      xmlValueOut(out, isEscape, "server-timeout", String.valueOf(_serverTimeout));

    if (getWebCount() > 0)
      xmlValueOut(out, isEscape, "web-count", getWebCount());

    if (getClusterCount() > 0)
      xmlValueOut(out, isEscape, "cluster-count", getClusterCount());

    if (getAdminCount() > 0)
      xmlValueOut(out, isEscape, "admin-count", getAdminCount());

    if (getCacheCount() > 0)
      xmlValueOut(out, isEscape, "cache-count", getCacheCount());

    if (getMessageCount() > 0)
      xmlValueOut(out, isEscape, "message-count", getMessageCount());

    if (getQuercusCount() > 0)
      xmlValueOut(out, isEscape, "quercus-count", getQuercusCount());

    xmlValueOut(out, isEscape, "signature31", signature);

    out.print(lt);
    out.print("/caucho-license");
    out.println(gt);
  }

  private String formatDateAsComment(long date)
  {
    // Any date at or above the no-timeout sentinel is shown as forever rather than as a far-future
    // calendar day.
    if (4611686018427387000L <= date)
      return "forever";
    else
    return QDate.formatGMT(date, "%Y-%m-%d");
  }

  /**
   * Used for the optional counts. The int is boxed and turned into its decimal text by
   * String.valueOf, with no trailing comment.
   */
  private void xmlValueOut(WriteStream out, boolean isEscape,
                           String name, Object value)
    throws IOException
  {
    xmlValueOut(out, isEscape, name, String.valueOf(value), null);
  }

  /**
   * Writes one element on its own indented line with the value's <, > and & escaped. When isEscape
   * is set the entity's ampersand is escaped again, so '<' in a value becomes &amp;lt;. A null
   * value throws NullPointerException naming the element, so id, type, customer and signature31
   * must be set before writing.
   */
  private void xmlValueOut(WriteStream out, boolean isEscape,
                           String name, String value, String comment)
    throws IOException
  {
    String lt = isEscape ? "&lt;" : "<";
    String gt = isEscape ? "&gt;" : ">";
    String amp = isEscape ? "&amp;" : "&";

    out.print("  ");
    out.print(lt);
    out.print(name);
    out.print(gt);

    if (value != null) {
      for (int i = 0; i < value.length(); i++) {
        char ch = value.charAt(i);

        switch (ch) {
        case '<':
          out.print(amp);
          out.print("lt;");
          break;
        case '>':
          out.print(amp);
          out.print("gt;");
          break;
        case '&':
          out.print(amp);
          out.print("amp;");
          break;
        default:
          out.print(ch);
          break;
        }
      }
    }
    else
      throw new NullPointerException(L.l("unexpected null value for '{0}'", name));

    out.print(lt);
    out.print("/");
    out.print(name);
    out.print(gt);
    // The comment text is printed unescaped after the closing tag, separated from it by one space.
    if (comment != null) {
      out.print(" ");
      out.print(lt);
      out.print("!-- ");
      out.print(comment);
      out.print(" --");
      out.print(gt);
    }

    out.println();

  }
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[]";
  }
}
