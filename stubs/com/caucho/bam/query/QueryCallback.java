// Stand-in for the host: receives the result of a query.
package com.caucho.bam.query;

import com.caucho.bam.BamError;

import java.io.Serializable;

public interface QueryCallback
{
  public void onQueryResult(String to, String from, Serializable result);

  public void onQueryError(String to, String from, Serializable payload, BamError error);
}
