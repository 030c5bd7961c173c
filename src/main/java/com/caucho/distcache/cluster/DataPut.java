package com.caucho.distcache.cluster;

import java.io.Serializable;

/**
 * Reply to a request for a value's data.
 */
public class DataPut implements Serializable
{
}
