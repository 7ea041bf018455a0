/*
 * Tests the annotation processor and its runtime end to end. Each case writes Java sources to a
 * temporary folder and compiles them with the system javac on the test's own class path. It then
 * loads the output in a fresh URLClassLoader whose parent is the platform loader, so the library's
 * classes and static state are loaded anew for each case. An optional mlog.json sits alone in its
 * own directory on that loader's path. Methods are called by reflection with standard output and
 * error captured, and the compiled handler H records each call it receives in a static list,
 * including the thread it ran on.
 */
package com.tortaria.mlog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * 每个用例像用户的 javac 一样编译带 @MLog 的源码(处理器经 META-INF/services 找到)，
 * 再在独立的类加载器中装载运行，使每份 mlog.json 都由新的 ParamsReceiver 读取
 */
public class MLogTest {

    /** 记录收到的日志：方法名 参数 返回值 线程名，以及最长的耗时 */
    private static final String HANDLER = """
            import com.tortaria.mlog.core.MethodInvokeLog;
            import com.tortaria.mlog.handler.LogHandler;
            import java.util.*;
            public class H implements LogHandler {
                public static final List<String> LOGS = new Vector<>();
                public static long slowest;
                public void handle(MethodInvokeLog l) {
                    slowest = Math.max(slowest, l.getExecutionMilliseconds());
                    LOGS.add(l.getMethodName() + " " + l.getParamMap() + " " + l.getReturnVal() + " "
                            + Thread.currentThread().getName());
                }
            }""";

    /**
     * Gives each test method fresh directories for sources, classes and config files, and removes
     * them after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 一个交给默认处理器的 @MLog 方法 */
    private static final String LOGGED_E = "public class E { @com.tortaria.mlog.ann.MLog public void y() {} }";

    private static final String REGISTER_H = "{\"handleClasses\":[{\"className\":\"H\",\"alias\":\"h\"}]}";

    @Test
    public void methodCallIsPrintedByDefaultHandler() throws Exception {
        // twice is static and generic, checking that a type-variable parameter and a List return
        // are logged.
        ClassLoader cl = load(compile("""
                import com.tortaria.mlog.ann.MLog;
                import java.util.List;
                public class A {
                    @MLog public String test2(boolean a, char[] b, int[] c) { return "test2"; }
                    @MLog public static <T> List<T> twice(T t) { return List.of(t, t); }
                }"""), null);
        // Both calls run inside one capture so their printed entries land in the same string, in
        // call order.
        String[] printed = run(() -> {
            call(cl, "A", "test2", true, new char[]{'c'}, new int[]{1, 2});
            return call(cl, "A", "twice", "x");
        });
        // The pattern consumes each header line containing [DEMO] through its newline, so
        // entries[0] is whatever precedes the first header (here empty), entries[1] is test2's
        // JSON and entries[2] is twice's.
        String[] entries = printed[0].split("\\[DEMO].*\n");
        JSONObject test2 = JSON.parseObject(entries[1]);
        assertEquals("A", test2.getString("className"));
        assertEquals("test2", test2.getString("methodName"));
        // The char array {'c'} is expected as the string "c" and the int array as [1,2];
        // JSONObject equality is map equality, so key order does not matter.
        assertEquals(JSON.parseObject("{\"a\":true,\"b\":\"c\",\"c\":[1,2]}"), test2.getJSONObject("paramMap"));
        assertEquals("test2", test2.getString("returnVal"));
        assertTrue(test2.containsKey("invokeDateTime") && test2.getLongValue("executionMilliseconds") >= 0);
        JSONObject twice = JSON.parseObject(entries[2]);
        // Compared as a raw string, because the generic value x must appear as a plain string
        // under the parameter name t.
        assertEquals("{\"t\":\"x\"}", twice.getString("paramMap"));
        assertEquals("[\"x\",\"x\"]", twice.getString("returnVal"));
    }

    @Test
    public void classLevelMLogWrapsOverridingMethods() throws Exception {
        ClassLoader cl = load(compile("""
                @com.tortaria.mlog.ann.MLog
                public class C implements Runnable {
                    @Override public void run() {}
                    @Override public String toString() { return "C"; }
                }"""), null);
        // run returns void, so the concatenation is null + "" + "C"; only the captured stdout at
        // index 0 is checked.
        String out = run(() -> call(cl, "C", "run") + "" + call(cl, "C", "toString"))[0];
        // run and toString are only overrides with no method-level @MLog, so their entries prove
        // the class-level annotation wrapped them.
        assertTrue(out, out.contains("\"methodName\":\"run\"") && out.contains("\"returnVal\":\"C\""));
    }

    @Test
    public void wrapperRulesIgnoreOwnMLogAndThrowingMethod() throws Exception {
        // The class-level alias h sends unannotated methods to H, while own carries its own bare
        // @MLog and ignored opts out.
        ClassLoader cl = load(compile(HANDLER, """
                import com.tortaria.mlog.ann.MLog;
                @MLog("h")
                public class D {
                    public void viaClass() {}
                    @MLog public void own() {}
                    @MLog.Ignore public void ignored() {}
                    public int boom() { throw new IllegalStateException("boom"); }
                }"""), REGISTER_H);
        String out = run(() -> {
            call(cl, "D", "viaClass");
            call(cl, "D", "own");
            call(cl, "D", "ignored");
            // call unwraps InvocationTargetException, so the wrapper must let the original
            // IllegalStateException through unchanged.
            assertThrows(IllegalStateException.class, () -> call(cl, "D", "boom"));
            return null;
        })[0];
        // Only viaClass and boom reach H, with no-arg methods logging a null parameter map. boom
        // is still logged after throwing, with its int return recorded as 0.
        assertEquals(List.of("viaClass null null main", "boom null 0 main"), logs(cl));
        // own goes to the default handler on stdout instead of H, and ignored appears nowhere.
        assertTrue(out, out.contains("\"methodName\":\"own\"") && !out.contains("ignored"));
    }

    @Test
    public void handlerChosenByAliasOrClassName() throws Exception {
        ClassLoader cl = load(compile(HANDLER, """
                import com.tortaria.mlog.ann.MLog;
                public class B {
                    @MLog("h") public int x(int v) { return v + 1; }
                    @MLog("H") public void y() {}
                    @MLog("nobody") public void z() {}
                }"""), REGISTER_H);
        // x(1) returns 2, and y is routed by the class name H instead of the alias; both land in
        // H's list.
        call(cl, "B", "x", 1);
        call(cl, "B", "y");
        assertEquals(List.of("x {v=1} 2 main", "y null null main"), logs(cl));
        // Compared by name because the exception class comes from the child loader and is not the
        // same Class as any the test could reference.
        assertEquals("com.tortaria.mlog.exception.LogHandlerInvalidException",
                assertThrows(RuntimeException.class, () -> call(cl, "B", "z")).getClass().getName());
    }

    @Test
    public void defaultHandleClassFromConfigFile() throws Exception {
        ClassLoader cl = load(compile(HANDLER, LOGGED_E),
                "{\"defaultHandleClass\":\"H\"}");
        call(cl, "E", "y");
        assertEquals(List.of("y null null main"), logs(cl));
    }

    @Test
    public void configErrorsFailTheFirstCall() throws Exception {
        // Compiled once and reused, since each case only needs a different mlog.json on a new
        // loader.
        Path classes = compile(HANDLER, LOGGED_E);
        // Each row pairs a config with the exception expected: a class that is not a handler, a
        // class that does not exist, an alias registered twice, and truncated JSON.
        String[][] cases = {
                {"{\"defaultHandleClass\":\"java.lang.String\"}", "LogHandlerInvalidException"},
                {"{\"handleClasses\":[{\"className\":\"NoSuchHandler\"}]}", "LogHandlerInvalidException"},
                {"{\"handleClasses\":[{\"className\":\"H\",\"alias\":\"h\"},"
                        + "{\"className\":\"com.tortaria.mlog.handler.DefaultLogHandler\",\"alias\":\"h\"}]}",
                        "LogHandlerInvalidException"},
                {"{\"useThreadPool\":", "MLogConfigFileReadException"}};
        for (String[] c : cases) {
            ClassLoader cl = load(classes, c[0]);
            // Config problems surface as ExceptionInInitializerError on the first logged call, so
            // they are raised inside a static initializer; the library's own exception is the
            // cause.
            Throwable e = assertThrows(ExceptionInInitializerError.class, () -> call(cl, "E", "y"));
            // The config text is the assertion message, so a failure names the row that broke.
            assertEquals(c[0], c[1], e.getCause().getClass().getSimpleName());
        }
    }

    @Test
    public void noConfigFilePrintsDefaultConfigThatReadsBack() throws Exception {
        Path classes = compile("""
                import com.tortaria.mlog.ann.MLog;
                public class F {
                    @MLog public void y() {}
                    @MLog("default") public void byAlias() {}
                }""");
        // With no mlog.json, stderr starts with a notice that ends in the default config, while
        // the call is still logged on stdout.
        String[] first = run(() -> call(load(classes, null), "F", "y"));
        assertTrue(first[1], first[1].startsWith("[MLog] The configuration file mlog.json was not found"));
        assertTrue(first[0], first[0].contains("\"methodName\":\"y\""));
        // Takes the text from the first { to the last }, the printed default config.
        String defaultConfig = first[1].substring(first[1].indexOf('{'), first[1].lastIndexOf('}') + 1);
        // Feeding that text back as mlog.json must resolve the alias default and leave stderr
        // empty, showing that the printed config is valid input.
        String[] second = run(() -> call(load(classes, defaultConfig), "F", "byAlias"));
        assertEquals("", second[1]);
        assertTrue(second[0], second[0].contains("\"methodName\":\"byAlias\""));
    }

    @Test
    public void handlersRunOnNamedPoolThreads() throws Exception {
        ClassLoader cl = load(compile(HANDLER, LOGGED_E),
                "{\"useThreadPool\":true,\"defaultHandleClass\":\"H\",\"threadPoolConfig\":{\"corePoolSize\":1,"
                        + "\"maximumPoolSize\":1,\"keepAliveTime\":1,\"unit\":\"MINUTES\",\"nameFormat\":\"async-%d\",\"daemon\":true}}");
        call(cl, "E", "y");
        // The handler ran on the first pool thread named by async-%d; awaitLogs is needed because
        // logging is asynchronous.
        assertEquals(List.of("y null null async-0"), awaitLogs(cl, 1));
    }

    @Test
    public void configAndPoolSetFromCode() throws Exception {
        ClassLoader cl = load(compile(HANDLER, """
                import com.tortaria.mlog.core.*;
                import java.util.concurrent.ExecutorService;
                public class S {
                    @com.tortaria.mlog.ann.MLog public void y() {}
                    public static void setConfig() {
                        MLogConfig config = new MLogConfig();
                        config.setUseThreadPool(true);
                        config.setDefaultHandleClass("H");
                        MLogConfig.ThreadPoolConfig poolConfig = new MLogConfig.ThreadPoolConfig();
                        poolConfig.setNameFormat("set-%d");
                        config.setThreadPoolConfig(poolConfig);
                        ParamsReceiver.getInstance().setConfig(config);
                    }
                    public static void setThreadPool(ExecutorService pool) {
                        ParamsReceiver.getInstance().setThreadPool(pool);
                    }
                }"""), null);
        // run discards anything setConfig writes to stdout or stderr.
        run(() -> call(cl, "S", "setConfig"));
        call(cl, "S", "y");
        assertEquals(List.of("y null null set-0"), awaitLogs(cl, 1));
        // A single-thread pool whose thread name identifies it in H's records.
        ExecutorService pool = Executors.newSingleThreadExecutor(r -> new Thread(r, "supplied"));
        call(cl, "S", "setThreadPool", pool);
        // Occupies the supplied pool's only thread for 500 ms, so the next log waits in the queue
        // first.
        pool.submit(() -> { Thread.sleep(500); return null; });
        call(cl, "S", "y");
        assertEquals("y null null supplied", awaitLogs(cl, 2).get(1));
        // 在线程池中排队的时间不计入耗时
        assertTrue(cl.loadClass("H").getField("slowest").getLong(null) < 500);
        // Setting a config again must shut down the previously supplied pool, which is asserted
        // next.
        run(() -> call(cl, "S", "setConfig"));
        assertTrue(pool.isShutdown());
    }

    /** 编译源码到新目录，处理器由 javac 从类路径上的 META-INF/services 找到 */
    private Path compile(String... sources) throws Exception {
        // Each compile gets its own output directory, so cases never see each other's classes.
        Path dir = tmp.newFolder().toPath();
        List<File> files = new ArrayList<>();
        for (String source : sources) {
            // javac requires a public type to live in a file of the same name, so the first public
            // class or interface name picks the file name.
            Matcher name = Pattern.compile("public (?:class|interface) (\\w+)").matcher(source);
            assertTrue(name.find());
            files.add(Files.writeString(dir.resolve(name.group(1) + ".java"), source).toFile());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        StandardJavaFileManager fileManager = javac.getStandardFileManager(null, null, null);
        // The test's class path lets javac resolve @MLog and discover the processor; call returns
        // false on any compile error, which fails the test.
        assertTrue(javac.getTask(null, fileManager, null,
                List.of("-d", dir.toString(), "-cp", System.getProperty("java.class.path")),
                null, fileManager.getJavaFileObjectsFromFiles(files)).call());
        return dir;
    }

    /** 新的类加载器：编译结果、库及其依赖，以及(若有)只含该 mlog.json 的目录 */
    private ClassLoader load(Path classes, String mlogJson) throws Exception {
        // Compiled classes come first, ahead of the config directory and the class path.
        List<URL> urls = new ArrayList<>(List.of(classes.toUri().toURL()));
        if (null != mlogJson) {
            Path configDir = tmp.newFolder().toPath();
            Files.writeString(configDir.resolve("mlog.json"), mlogJson);
            urls.add(configDir.toUri().toURL());
        }
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // With the platform loader as parent, application classes are not delegated upward, so
        // this loader defines its own copy of the library and its singletons.
        return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    }

    private static Object call(ClassLoader cl, String className, String methodName, Object... args) throws Exception {
        // Picks the first public method with that name, so overloads are not told apart; arguments
        // must match its parameters.
        for (Method method : cl.loadClass(className).getMethods()) {
            if (method.getName().equals(methodName)) {
                // Instance methods get a fresh object from the no-arg constructor on every call,
                // so no instance state carries between calls.
                Object target = Modifier.isStatic(method.getModifiers()) ? null
                        : method.getDeclaringClass().getConstructor().newInstance();
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Unwrapping lets ExceptionInInitializerError and the library's exceptions
                    // reach assertThrows as themselves rather than wrapped.
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw (Exception) e.getCause();
                }
            }
        }
        // Reached only when no public method of that name exists.
        throw new NoSuchMethodException(methodName);
    }

    /** 运行并返回其间的标准输出与标准错误 */
    private static String[] run(Callable<?> body) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        // Autoflush pushes output into the buffers as it is written, so nothing is lost when the
        // streams are swapped back.
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try {
            body.call();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Index 0 holds stdout and index 1 holds stderr, both decoded with the platform default
        // charset.
        return new String[]{outBytes.toString(), errBytes.toString()};
    }

    @SuppressWarnings("unchecked")
    private static List<String> logs(ClassLoader cl) throws Exception {
        // H must be loaded through the same loader as the code under test to read the list its
        // handler instance fills.
        return (List<String>) cl.loadClass("H").getField("LOGS").get(null);
    }

    private static List<String> awaitLogs(ClassLoader cl, int count) throws Exception {
        // Polls every 50 ms for at most 100 rounds, about five seconds, then returns whatever has
        // arrived, letting the caller's assertion report a shortfall.
        for (int i = 0; i < 100 && logs(cl).size() < count; i++) {
            Thread.sleep(50);
        }
        return logs(cl);
    }
}
