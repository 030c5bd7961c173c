/*
 * Runs a license check and, only if it passes, one of three demonstrations chosen by the next
 * argument: compiling PHP to Java source, a cache put and get across a simulated pod, or elastic
 * scaling of a pod. main takes the license directories from the first argument and hands the rest
 * to run, which dispatches on its own first argument and passes what follows on. The two cluster
 * demos share layout, which builds the same topology in every server, and startServer, which adds
 * a server's systems from inside that server's system and only then starts it.
 */
package com.caucho.example;

import com.caucho.config.ConfigException;
import com.caucho.config.types.Period;
import com.caucho.license.LicenseCheckImpl;
import com.caucho.license.LicenseHealthCheckImpl;
import com.caucho.license.LicenseStoreAdmin;
import com.caucho.license.LicenseWrapper;

import com.caucho.cloud.elastic.ElasticCloudSystem;
import com.caucho.cloud.elastic.ScalingServiceImpl;
import com.caucho.cloud.globalcache.GlobalCacheSystem;
import com.caucho.cloud.topology.CloudCluster;
import com.caucho.cloud.topology.CloudPod;
import com.caucho.cloud.topology.CloudServer;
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
import java.util.ArrayList;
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
    // With no arguments the directory "licenses" is searched.
    String dirs = args.length > 0 ? args[0] : "licenses";
    // Splits on the platform path separator, so "a:b" on Unix gives two directories, while a
    // single name gives one.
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
      // A refusal exits with status 1, so run and every licensed demo are reached only when this
      // returns normally.
      check.requireProfessional(1);
    } catch (ConfigException e) {
      System.out.println("refused: " + e.getMessage());
      System.exit(1);
    }

    // Math.min(1, args.length) keeps the range valid when there are no arguments:
    // copyOfRange(args, 0, 0) yields an empty array. For "licenses php text:hi", run gets ["php",
    // "text:hi"].
    run(Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
  }

  /**
   * The licensed parts, reached only behind the license check.
   */
  public static void run(String []args)
    throws Exception
  {
    // The same clamp as in main: rest is everything after the command, or empty when args is
    // empty.
    String []rest = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);

    // A missing or unknown command prints nothing and returns.
    if (args.length > 0 && args[0].equals("php"))
      System.out.print(php(rest));
    else if (args.length > 0 && args[0].equals("cluster"))
      System.out.print(cluster(rest));
    else if (args.length > 0 && args[0].equals("scaling"))
      System.out.print(scaling(rest));
  }

  /**
   * Boots the pod A, B, C with global cache and elastic scaling on every server, lets the
   * dynamic servers named in args join from index 3 on, and prints each server's view of the pod.
   */
  public static String scaling(String []dynamicIds)
    throws InterruptedException
  {
    // The three static servers of pod "a" get their ports from layout, for example 6800 to 6802
    // when the pod's index is 0.
    Consumer<CloudSystem> layout = layout("a=A,B,C");
    // 15 * 60 * 1000 ms is 15 minutes.
    Period timeout = new Period(15 * 60 * 1000L);
    ArrayList<Resin> servers = new ArrayList<Resin>();

    for (String id : new String[] { "A", "B", "C" })
      servers.add(startServer(new Resin(id, layout), timeout));

    // Dynamic servers take pod indexes from 3 on, after the triad, and ports from 6803 on, so the
    // second dynamic id gets index 4 and port 6804.
    for (int i = 0; i < dynamicIds.length; i++)
      servers.add(startServer(new Resin(dynamicIds[i], layout, "a", 3 + i, "127.0.0.1", 6803 + i),
                              timeout));

    // the joins reach the other servers through the global cache, in the background
    for (int i = 0; i < 50 && ! servers.stream().allMatch(r -> view(r).size() == servers.size()); i++)
      Thread.sleep(100);

    StringBuilder sb = new StringBuilder();

    for (Resin resin : servers)
      sb.append(resin.getSelfServer().getId()).append(": ").append(view(resin)).append("\n");

    return sb.toString();
  }

  /**
   * Lists this server's view of its own pod as "id#index state" entries, in the pod's server-list
   * order.
   */
  private static ArrayList<String> view(Resin resin)
  {
    ArrayList<String> view = new ArrayList<String>();

    for (CloudServer server : resin.getSelfServer().getPod().getServerList()) {
      // Empty slots in the server list are skipped, so the size compared in scaling counts only
      // the servers present.
      if (server != null)
        view.add(server.getId() + "#" + server.getIndex() + " " + server.getState());
    }

    return view;
  }

  /**
   * The topology every server is configured with: cluster "app" with one pod per spec,
   * "pod=id[:port],id...", the first three servers of a pod being its triad.
   */
  public static Consumer<CloudSystem> layout(String ...pods)
  {
    // The consumer may be applied once per server, and each application adds cluster "app" and its
    // pods again, so every server gets the same topology.
    return cloud -> {
      CloudCluster cluster = cloud.addCluster("app");

      for (String spec : pods) {
        // "a=A,B:7000" gives pod "a" with the servers "A" and "B:7000".
        String []podServers = spec.split("=");
        CloudPod pod = cluster.addPod(podServers[0]);
        String []servers = podServers[1].split(",");

        for (int i = 0; i < servers.length; i++) {
          String []idPort = servers[i].split(":");
          // An explicit port wins. Otherwise the port is 6800 + 10 * pod index + position, so the
          // third server of pod index 1 gets 6812.
          pod.addStaticServer(idPort[0], "127.0.0.1", idPort.length > 1
                              ? Integer.parseInt(idPort[1]) : 6800 + 10 * pod.getIndex() + i);
        }
      }
    };
  }

  /**
   * Creates a server's systems as the host does, then starts it: its cluster cache engine,
   * handed to its store, and with a scaling timeout the global cache and elastic systems and the
   * scaling configuration.
   */
  public static Resin startServer(Resin resin, Period scalingTimeout)
  {
    // The setup runs inside the server's own system, so the createAndAddService calls and the
    // current-server lookups find this server and not another one.
    resin.getResinSystem().run(() -> {
      ClusterCacheEngine engine = ClusterCacheEngine.createAndAddService(resin.getCacheStore());
      // The store gets the engine's local proxy for cluster reads and writes, and the server's own
      // index.
      resin.getCacheStore().setCluster(engine.getLocalProxy(), resin.getSelfServer().getIndex());

      // A null timeout, as bootPod passes, starts only the cache engine.
      if (scalingTimeout != null) {
        // The global cache is added before the elastic system, whose start priority is one higher
        // and which needs it started.
        GlobalCacheSystem.createAndAddService();
        ElasticCloudSystem.createAndAddService();

        ScalingServiceImpl scaling = new ScalingServiceImpl();
        scaling.setServerTimeout(scalingTimeout);
        scaling.init();
      }

      return engine;
    });

    // Called only after the systems are added, so that the start includes them.
    resin.start();

    return resin;
  }

  /**
   * Boots one pod of simulated servers, each "id" or "id:port", with their cluster cache engines.
   */
  public static Resin []bootPod(String ...servers)
  {
    Consumer<CloudSystem> layout = layout("a=" + String.join(",", servers));
    Resin []pod = new Resin[servers.length];

    // The id is the part before any ':', so "B:7000" names server "B". Every server is constructed
    // before any is started.
    for (int i = 0; i < servers.length; i++)
      pod[i] = new Resin(servers[i].split(":")[0], layout);

    for (Resin resin : pod)
      startServer(resin, null);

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
    // The last server writes and the first reads. With one server, both are the same.
    Resin writer = pod[pod.length - 1];

    MnodeUpdate update = writer.getResinSystem().run(() -> {
      // Runs inside the writer's system. The returned update carries the version that is printed.
      return writer.getCacheStore().put(key, cache, "hello".getBytes(StandardCharsets.UTF_8));
    });
    // A value the reader cannot find prints as "null".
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
      // The limit of 3 keeps a call's argument list whole: "call:scale:2,3" gives ["call",
      // "scale", "2,3"].
      String []part = arg.split(":", 3);
      Location location = new Location("args", 1);

      if (part[0].equals("call")) {
        // A missing or empty argument list, as in "call:half" or "call:half:", makes a call with
        // no arguments.
        String []values = part.length > 2 && ! part[2].isEmpty() ? part[2].split(",") : new String[0];
        ExprGenerator []gens = new ExprGenerator[values.length];
        for (int i = 0; i < values.length; i++)
          gens[i] = ((ExprPro) factory.createLiteral(new ConstStringValue(values[i]))).getGenerator();

        // The function is looked up by name among the module functions added to the context, so
        // part[1] must name one of SampleModule's methods.
        CompilingFunction fun = (CompilingFunction) context.findFunction(part[1]);
        fun.getGenerator().generateCall(out, gens);
        out.println(";");
        continue;
      }

      // The value is everything after the first ':', so "echo:a:b" echoes "a:b".
      StringValue value = new ConstStringValue(arg.substring(arg.indexOf(':') + 1));
      // Any prefix other than "echo", not only "text", produces a text block.
      Statement stmt = part[0].equals("echo")
        ? factory.createEcho(location, factory.createLiteral(value))
        : factory.createText(location, value);
      StatementGenerator gen = ((CompilingStatement) stmt).getGenerator();

      // Analysis runs before generation for each statement.
      gen.analyze(info);
      gen.generate(out);
    }

    return source.toString();
  }

  public static class SampleModule implements QuercusModule
  {
    public static double scale(double value, float factor)
    {
      // The float factor is widened to double before the product.
      return value * factor;
    }

    public static boolean isPositive(double value)
    {
      return value > 0;
    }

    public static float half(boolean big, float value)
    {
      // When big is false the value is returned unchanged.
      return big ? value / 2 : value;
    }
  }
}
