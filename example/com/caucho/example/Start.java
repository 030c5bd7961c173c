package com.caucho.example;

import com.caucho.config.ConfigException;
import com.caucho.license.LicenseCheckImpl;
import com.caucho.license.LicenseHealthCheckImpl;
import com.caucho.license.LicenseStoreAdmin;
import com.caucho.license.LicenseWrapper;

import com.caucho.quercus.Location;
import com.caucho.quercus.QuercusContext;
import com.caucho.quercus.env.ConstStringValue;
import com.caucho.quercus.env.StringValue;
import com.caucho.quercus.expr.ExprFactory;
import com.caucho.quercus.expr.ExprGenerator;
import com.caucho.quercus.expr.ExprPro;
import com.caucho.quercus.gen.AnalyzeInfo;
import com.caucho.quercus.gen.PhpWriter;
import com.caucho.quercus.module.ProResinModuleContext;
import com.caucho.quercus.module.QuercusModule;
import com.caucho.quercus.program.CompilingFunction;
import com.caucho.quercus.program.FunctionInfo;
import com.caucho.quercus.statement.CompilingStatement;
import com.caucho.quercus.statement.Statement;
import com.caucho.quercus.statement.StatementGenerator;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * The start: does the host's part. Checks the license in the directories of the first argument
 * (separated by the path separator) before any licensed part runs.
 */
public class Start
{
  public static void main(String []args)
    throws Exception
  {
    String dirs = args.length > 0 ? args[0] : "licenses";
    File []path = Arrays.stream(dirs.split(File.pathSeparator)).map(File::new).toArray(File[]::new);

    LicenseCheckImpl check = new LicenseCheckImpl(path);

    System.out.println(check.doLogging());

    for (LicenseWrapper license : check.getLicenses()) {
      System.out.println(license.getName() + ": "
                         + (license.isValid() ? "valid, " + license.getExpireMessage()
                            : "invalid, " + license.getErrorMessage()));
    }

    new LicenseStoreAdmin(check);
    System.out.println("health: " + new LicenseHealthCheckImpl().checkHealth());

    try {
      check.requireProfessional(1);
    } catch (ConfigException e) {
      System.out.println("refused: " + e.getMessage());
      System.exit(1);
    }

    run(Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
  }

  /**
   * The licensed parts, reached only behind the license check.
   */
  public static void run(String []args)
    throws Exception
  {
    String []rest = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);

    if (args.length > 0 && args[0].equals("php"))
      System.out.print(php(rest));
  }

  /**
   * Compiles the PHP given as arguments, as the host's parser would build it: "text:..." a text
   * block, "echo:..." an echo of a literal, "call:fun:a,b" a call of a SampleModule function.
   */
  public static String php(String []args)
    throws IOException
  {
    ProResinModuleContext context = new ProResinModuleContext(null, Start.class.getClassLoader());
    context.addModule(new SampleModule());
    ExprFactory factory = context.getExprFactory();
    FunctionInfo function = factory.createFunctionInfo(new QuercusContext(), null, "main");
    AnalyzeInfo info = new AnalyzeInfo(function);
    StringWriter source = new StringWriter();
    PhpWriter out = new PhpWriter(source);

    for (String arg : args) {
      String []part = arg.split(":", 3);
      Location location = new Location("args", 1);

      if (part[0].equals("call")) {
        String []values = part.length > 2 && ! part[2].isEmpty() ? part[2].split(",") : new String[0];
        ExprGenerator []gens = new ExprGenerator[values.length];
        for (int i = 0; i < values.length; i++)
          gens[i] = ((ExprPro) factory.createLiteral(new ConstStringValue(values[i]))).getGenerator();

        CompilingFunction fun = (CompilingFunction) context.findFunction(part[1]);
        fun.getGenerator().generateCall(out, gens);
        out.println(";");
        continue;
      }

      StringValue value = new ConstStringValue(arg.substring(arg.indexOf(':') + 1));
      Statement stmt = part[0].equals("echo")
        ? factory.createEcho(location, factory.createLiteral(value))
        : factory.createText(location, value);
      StatementGenerator gen = ((CompilingStatement) stmt).getGenerator();

      gen.analyze(info);
      gen.generate(out);
    }

    return source.toString();
  }

  public static class SampleModule implements QuercusModule
  {
    public static double scale(double value, float factor)
    {
      return value * factor;
    }

    public static boolean isPositive(double value)
    {
      return value > 0;
    }

    public static float half(boolean big, float value)
    {
      return big ? value / 2 : value;
    }
  }
}
