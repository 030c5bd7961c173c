// Stand-in for the host's local cache store: the configuration of a cache (no member is called).
package com.caucho.server.distcache;

public class CacheConfig
{
}
