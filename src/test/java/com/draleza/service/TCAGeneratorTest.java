/*
 * Writes a one-service SDL and a matching test data file to a temporary folder, runs
 * TCAGenerator's main to emit sources into gen, compiles three of them with the system Java
 * compiler against the project's classes, and loads them through a child class loader. Because the
 * generated classes don't exist when the test compiles, both tests reach them only by reflection:
 * one makes a service call in test mode that is answered from order_test.txt, the other checks the
 * bean signatures and the service info against ServiceInfo's own parse. Setup runs once, and dir
 * and loader are shared by both tests.
 */
package com.draleza.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.tools.ToolProvider;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Generates classes from a small SDL with TCAGenerator's main, compiles them against the
// project's classes and calls them in TCAServices test mode.
public class TCAGeneratorTest {
  /**
   * id is input only, note is inout, total and paid are output only; each result row has four
   * columns.
   */
  static final String SDL = "application shop\n"
      + "service order ( id N(9) in, note C(20) inout, total N(9,2) out, paid B out )\n"
      + "  returns ( item C(10), qty N(15), price N(7,2), gift B )\n";

  @ClassRule public static TemporaryFolder folder = new TemporaryFolder();
  static File dir;
  static ClassLoader loader;

  @BeforeClass
  public static void generateAndCompile() throws Exception {
    dir = folder.getRoot();
    File sdl = new File(dir, "shop.sdl");
    Files.write(sdl.toPath(), SDL.getBytes());
    // The i: line holds the inputs id and note, with * matching any note; the o: line gives note,
    // total and paid; each +: line is one row of item, qty, price and gift.
    Files.write(new File(dir, "order_test.txt").toPath(),
        "i:7|*\no:rush|12.50|1\n+:pen|2|1.25|0\n+:ink|10|1.00|1\n".getBytes());
    TCAGenerator.main(new String[] {"sdl=" + sdl, "dir=" + dir + "/gen", "package=shop"});
    // The compiler classpath is the location that ServiceInfo was loaded from, so the generated
    // code compiles against the project's own classes.
    String classes = new File(ServiceInfo.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    String[] args = {"-cp", classes, "-d", dir.getPath(), dir + "/gen/ShopServices.java",
        dir + "/gen/ShopServiceBean.java", dir + "/gen/OrderBean.java"};
    // run returns 0 only on success; null streams use System.in, out and err, and -d places the
    // classes under dir/shop.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
    // With the test's loader as parent, TCAServices in the generated classes is the same class as
    // the one cast to here.
    loader = new URLClassLoader(new java.net.URL[] {dir.toURI().toURL()}, TCAGeneratorTest.class.getClassLoader());
  }

  /**
   * Picks the first public method with that name and argument count, so overloads that differ only
   * in type are not told apart; invoke unboxes the boxed arguments.
   */
  static Object call(Object target, String name, Object... args) throws Exception {
    for (Method m : target.getClass().getMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(target, args);
    }
    throw new NoSuchMethodException(name);
  }

  @Test
  public void generatedServiceCallAnswersFromTestFile() throws Exception {
    TCAServices services = (TCAServices) loader.loadClass("shop.ShopServices").getConstructor().newInstance();
    services.setTestDirectory(dir.getPath());
    // Connecting to TESTHOST makes service answer from the _test.txt files in the test directory
    // instead of a server.
    services.connect(TCAServices.TESTHOST, 0);
    Object bean = loader.loadClass("shop.OrderBean").getConstructor().newInstance();
    call(bean, "setId", 7);
    call(bean, "setNote", "new");
    call(services, "service", bean);
    assertEquals("rush", call(bean, "getNote"));
    // 12.50 comes back as the double 12.5, and paid's "1" comes back as true.
    assertEquals(12.5, call(bean, "getTotal"));
    assertEquals(true, call(bean, "getPaid"));
    assertEquals(2, call(bean, "getResultBeanSize"));
    Object row = call(bean, "getResultBean", 1);
    assertEquals("ink", call(row, "getItem"));
    // qty is N(15), which the generator types as long, hence 10L.
    assertEquals(10L, call(row, "getQty"));
    assertEquals(true, call(row, "getGift"));

    call(bean, "setId", 8);
    // Id 8 matches no i: line; invoke wraps the thrown exception, so the message is read from its
    // cause.
    InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> call(services, "service", bean));
    assertEquals("No matching test data", e.getCause().getMessage());
  }

  @Test
  public void generatedClassesKeepDirectionsTypesAndResults() throws Exception {
    Map parsed = new HashMap();
    ServiceInfo.parseSDL(new File(dir, "shop.sdl").getPath(), parsed);
    TCAServices services = (TCAServices) loader.loadClass("shop.ShopServices").getConstructor().newInstance();
    // The generated services describe order exactly as parsing the SDL does, compared through
    // toString.
    assertEquals(parsed.get("order").toString(), services.getInfo("order").toString());

    Class<?> bean = loader.loadClass("shop.OrderBean");
    assertNotNull(bean.getMethod("setId", int.class));
    assertNotNull(bean.getMethod("setNote", String.class));
    // total and paid are output only, so they have getters but no setters, while inout note has
    // both.
    assertThrows(NoSuchMethodException.class, () -> bean.getMethod("setTotal", double.class));
    assertThrows(NoSuchMethodException.class, () -> bean.getMethod("setPaid", boolean.class));
    assertEquals(double.class, bean.getMethod("getTotal").getReturnType());
    assertEquals(boolean.class, bean.getMethod("getPaid").getReturnType());
    Class<?> row = loader.loadClass("shop.OrderBean$ResultBean");
    assertEquals(long.class, row.getMethod("getQty").getReturnType());
    assertEquals(double.class, row.getMethod("getPrice").getReturnType());
  }
}
