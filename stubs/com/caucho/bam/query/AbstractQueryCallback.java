// Stand-in for the host: a query callback that ignores the result.
package com.caucho.bam.query;

import com.caucho.bam.BamError;

import java.io.Serializable;

public class AbstractQueryCallback implements QueryCallback
{
  @Override
  public void onQueryResult(String to, String from, Serializable result)
  {
  }

  @Override
  public void onQueryError(String to, String from, Serializable payload, BamError error)
  {
  }
}
