/*
 * Lets a module's static method be called directly from generated Java source. The inner generator
 * writes a fully qualified static call; each argument passes through its parameter's marshal, and
 * the result marshal writes code before and after the whole call. Every marshal must be a
 * ProMarshal, because the casts below assume it.
 */
package com.caucho.quercus.program;

import com.caucho.quercus.expr.ExprGenerator;
import com.caucho.quercus.gen.PhpWriter;
import com.caucho.quercus.marshal.ProMarshal;
import com.caucho.quercus.module.ModuleContext;
import com.caucho.quercus.module.QuercusModule;
import com.caucho.quercus.module.StaticFunction;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * A module's static Java method, called directly from the generated source.
 */
public class ProStaticFunction extends StaticFunction implements CompilingFunction
{
  public ProStaticFunction(ModuleContext context, QuercusModule module, Method method)
  {
    super(context, module, method);
  }

  @Override
  public FunctionGenerator getGenerator()
  {
    return GENERATOR;
  }

  /**
   * An instance field so the generator can reach this function's method and its marshals.
   */
  private final FunctionGenerator GENERATOR = new FunctionGenerator() {
    /**
     * Emits the Java call, each argument converted by its marshal and the result wrapped by the
     * return type's marshal.
     */
    @Override
    public void generateCall(PhpWriter out, ExprGenerator []args)
      throws IOException
    {
      Method method = getMethod();
      Class<?> []params = method.getParameterTypes();

      // A count mismatch is rejected before anything is written, so no partial call reaches the
      // output.
      if (args.length != params.length)
        throw new IllegalArgumentException(method.getName() + " expects " + params.length
                                           + " arguments but gets " + args.length);

      ProMarshal result = (ProMarshal) getReturnMarshal();

      // The result wrapping encloses the whole call: first the start, then Class.method(args),
      // then the end.
      result.generateResultStart(out);
      out.print(method.getDeclaringClass().getCanonicalName() + "." + method.getName() + "(");

      for (int i = 0; i < args.length; i++) {
        if (i > 0)
          out.print(", ");

        ((ProMarshal) getArgMarshals()[i]).generate(out, args[i], params[i]);
      }

      out.print(")");
      result.generateResultEnd(out);
    }
  };
}
