// Stand-in for the host's PHP interpreter core: the module context of a PHP engine inside the server.
package com.caucho.quercus.module;

public class ResinModuleContext extends ModuleContext
{
  public ResinModuleContext(ModuleContext parent, ClassLoader loader)
  {
    super(parent, loader);
  }
}
