// Stand-in for the host: a listener failed.
package com.caucho.cache.event;

public class CacheEntryListenerException extends RuntimeException
{
}
