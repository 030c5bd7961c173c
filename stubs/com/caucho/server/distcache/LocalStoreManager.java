// Stand-in for the host's local cache store: the local persistent store (no member is called).
package com.caucho.server.distcache;

public class LocalStoreManager
{
}
