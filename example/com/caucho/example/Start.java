package com.caucho.example;

import com.caucho.config.ConfigException;
import com.caucho.license.LicenseCheckImpl;
import com.caucho.license.LicenseHealthCheckImpl;
import com.caucho.license.LicenseStoreAdmin;
import com.caucho.license.LicenseWrapper;

import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudSystem;
import com.caucho.distcache.cluster.ClusterCacheEngine;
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
import com.caucho.server.distcache.MnodeUpdate;
import com.caucho.server.resin.Resin;
import com.caucho.util.HashKey;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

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
    else if (args.length > 0 && args[0].equals("cluster"))
      System.out.print(cluster(rest));
  }

  /**
   * Boots one pod of simulated servers, each "id" or "id:port" (index 0 to 2 are the triad),
   * each with its cluster cache engine handed to its store, then starts them in order.
   */
  public static Resin []bootPod(String ...servers)
  {
    Consumer<CloudSystem> layout = cloud -> {
      CloudPod pod = cloud.addCluster("app").addPod("a");

      for (int i = 0; i < servers.length; i++) {
        String []idPort = servers[i].split(":");
        pod.addStaticServer(idPort[0], "127.0.0.1",
                            idPort.length > 1 ? Integer.parseInt(idPort[1]) : 6800 + i);
      }
    };

    Resin []pod = new Resin[servers.length];

    for (int i = 0; i < servers.length; i++) {
      Resin resin = pod[i] = new Resin(servers[i].split(":")[0], layout);

      resin.getResinSystem().run(() -> {
        ClusterCacheEngine engine = ClusterCacheEngine.createAndAddService(resin.getCacheStore());
        resin.getCacheStore().setCluster(engine.getLocalProxy(), resin.getSelfServer().getIndex());
        return engine;
      });
    }

    for (Resin resin : pod)
      resin.start();

    return pod;
  }

  /**
   * Puts a value on the last server of the pod and gets it on the first.
   */
  public static String cluster(String []servers)
  {
    Resin []pod = bootPod(servers);
    HashKey key = new HashKey("greeting".getBytes(StandardCharsets.UTF_8));
    HashKey cache = new HashKey("example".getBytes(StandardCharsets.UTF_8));
    Resin writer = pod[pod.length - 1];

    MnodeUpdate update = writer.getResinSystem().run(() -> {
      return writer.getCacheStore().put(key, cache, "hello".getBytes(StandardCharsets.UTF_8));
    });
    byte []value = pod[0].getResinSystem().run(() -> pod[0].getCacheStore().get(key, cache));

    return (writer + " put version " + update.getVersion() + "\n"
            + pod[0] + " got " + (value != null ? new String(value, StandardCharsets.UTF_8) : null)
            + "\n");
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
