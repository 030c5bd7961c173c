/*
 * Checks that a ProResinModuleContext hands out the compiling kinds of marshal factory, expression
 * factory, static function and function info, and that statements and module calls built from them
 * generate the expected Java source text. Most tests build a statement or call through the shared
 * factory, run its generator into a StringWriter through PhpWriter, and compare the exact text.
 * JUnit creates a new instance for each test, so the context, factory and function fields,
 * including the function's out-used flag, start fresh every time.
 */
package com.caucho.quercus;

import com.caucho.quercus.env.ConstStringValue;
import com.caucho.quercus.expr.ExprFactory;
import com.caucho.quercus.expr.ExprFactoryPro;
import com.caucho.quercus.expr.ExprGenerator;
import com.caucho.quercus.expr.ExprPro;
import com.caucho.quercus.expr.InfoVarPro;
import com.caucho.quercus.expr.LiteralExpr;
import com.caucho.quercus.gen.AnalyzeInfo;
import com.caucho.quercus.gen.PhpWriter;
import com.caucho.quercus.marshal.ProMarshalFactory;
import com.caucho.quercus.module.ProResinModuleContext;
import com.caucho.quercus.module.QuercusModule;
import com.caucho.quercus.program.CompilingFunction;
import com.caucho.quercus.program.FunctionInfo;
import com.caucho.quercus.program.ProFunctionInfo;
import com.caucho.quercus.program.ProStaticFunction;
import com.caucho.quercus.statement.CompilingStatement;
import com.caucho.quercus.statement.StatementGenerator;

import org.junit.Test;

import java.io.StringWriter;

import static org.junit.Assert.*;

public class CompilerTest
{
  /**
   * Its static methods become PHP functions once addModule registers it. Their parameter types
   * (boolean, double, float) and return types decide the argument conversions and result wrappers
   * that the expected text checks.
   */
  public static class Mod implements QuercusModule
  {
    public static float mix(boolean flag, double d, float f) { return f; }
    public static boolean check(double d) { return d > 0; }
  }

  /**
   * Built with a null first argument and this class's loader; the factory and function below come
   * from it, so every test uses the same kinds.
   */
  private final ProResinModuleContext context
    = new ProResinModuleContext(null, getClass().getClassLoader());
  private final ExprFactory factory = context.getExprFactory();
  /**
   * The function info every compiled statement is analyzed against; tests read its out-used flag
   * after compiling.
   */
  private final FunctionInfo function
    = factory.createFunctionInfo(new QuercusContext(), null, "f");

  /**
   * The argument must be a CompilingStatement, or the cast throws; analyze must return true before
   * generate writes the text that is returned.
   */
  private String compile(Object stmt) throws Exception
  {
    StatementGenerator gen = ((CompilingStatement) stmt).getGenerator();
    assertTrue(gen.analyze(new AnalyzeInfo(function)));
    StringWriter out = new StringWriter();
    gen.generate(new PhpWriter(out));
    return out.toString();
  }

  private ExprGenerator literal(String value)
  {
    // The cast assumes the factory's literals are ExprPro; the generator is what generateCall
    // takes as an argument.
    return ((ExprPro) factory.createLiteral(new ConstStringValue(value))).getGenerator();
  }

  @Test
  public void contextHandsOutProKinds() throws Exception
  {
    assertTrue(context.getMarshalFactory() instanceof ProMarshalFactory);
    assertTrue(factory instanceof ExprFactoryPro);
    assertTrue(context.createStaticFunction(new Mod(), Mod.class.getMethod("check", double.class))
               instanceof ProStaticFunction);
  }

  @Test
  public void textBlockIsAnEscapedStringExpression() throws Exception
  {
    // The source string holds a, a quoted q, a backslash, a newline, a tab and b; the expected
    // text escapes each as \", \\, \n and \t, then appends .print(env); and a newline.
    String java = compile(factory.createText(null, new ConstStringValue("a \"q\" \\ \n\tb")));

    assertEquals("new ConstStringValue(\"a \\\"q\\\" \\\\ \\n\\tb\").print(env);\n", java);
    // Compiling a statement that prints marks the function as using its output.
    assertTrue(function.isOutUsed());
  }

  @Test
  public void echoPrintsItsLiteral() throws Exception
  {
    String java = compile(factory.createEcho(null, factory.createLiteral(new ConstStringValue("7"))));

    assertEquals("new ConstStringValue(\"7\").print(env);\n", java);
    assertTrue(function.isOutUsed());
  }

  @Test(expected = IllegalArgumentException.class)
  public void echoRefusesAnExpressionThatCannotGenerate()
  {
    // A LiteralExpr built directly, not through the factory, is refused by createEcho with
    // IllegalArgumentException.
    factory.createEcho(null, new LiteralExpr(new ConstStringValue("7")));
  }

  @Test
  public void moduleCallConvertsArgumentsAndWrapsResult() throws Exception
  {
    // Registering the module lets findFunction resolve "mix" and "check".
    context.addModule(new Mod());
    StringWriter out = new StringWriter();

    ((CompilingFunction) context.findFunction("mix")).getGenerator()
      .generateCall(new PhpWriter(out), new ExprGenerator[] { literal("1"), literal("2"), literal("3") });
    ((CompilingFunction) context.findFunction("check")).getGenerator()
      .generateCall(new PhpWriter(out), new ExprGenerator[] { literal("4") });

    String mod = Mod.class.getCanonicalName();
    assertEquals("DoubleValue.create(" + mod + ".mix(new ConstStringValue(\"1\").toBoolean(), "
                 + "new ConstStringValue(\"2\").toDouble(), "
                 + "(float) (new ConstStringValue(\"3\").toDouble())))"
                 + "BooleanValue.create(" + mod + ".check(new ConstStringValue(\"4\").toDouble()))",
                 out.toString());
    // check takes one argument, so a call with none must throw IllegalArgumentException whose
    // message contains "expects 1"; reaching fail() means no exception was thrown.
    try {
      ((CompilingFunction) context.findFunction("check")).getGenerator()
        .generateCall(new PhpWriter(out), new ExprGenerator[0]);
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("expects 1"));
    }
  }

  @Test
  public void functionInfoAndItsCopiesMakeProVariables()
  {
    assertTrue(function instanceof ProFunctionInfo);
    assertTrue(function.createVar(new ConstStringValue("x")) instanceof InfoVarPro);
    // Set before copying, so the assertions below show that copy keeps the flag as well as the
    // name.
    function.setOutUsed();

    FunctionInfo copy = function.copy();

    assertTrue(copy instanceof ProFunctionInfo);
    assertEquals("f", copy.getName());
    assertTrue(copy.isOutUsed());
    assertTrue(copy.createVar(new ConstStringValue("x")) instanceof InfoVarPro);
    // Both "x", already created on the original, and the new "y" still give InfoVarPro on the
    // copy.
    assertTrue(copy.createVar(new ConstStringValue("y")) instanceof InfoVarPro);
  }
}
