/*
 * Compile-time processor that edits javac syntax trees: for each @MLog method, or each eligible
 * method of an @MLog type, it renames the original to m$method$N and prepends a clone under the
 * original name. The clone's new body calls ParamsReceiver.transfer, invokes the renamed method
 * inside try, and calls submit or submitVoid in finally. init must run before process, since it
 * creates the tree factories and the shared fragments that wrapMethod reuses, and one counter
 * keeps generated names distinct.
 */
package com.tortaria.mlog.core;

import com.tortaria.mlog.ann.MLog;
import com.sun.tools.javac.api.JavacTrees;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.processing.JavacProcessingEnvironment;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;
import com.sun.tools.javac.util.Name;
import com.sun.tools.javac.util.Names;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;

/**
 * 该注解处理器主要是在编译期将@MLog注解的方法增加方法内容，实现在运行期间不破坏原方法代码结构、不增加侵入的情况下，自动进行参数记录<br>
 * <p>
 * 该注解处理器通过抽象语法树进行实现，生成的代码示例如下：<br>
 * <pre>
 * {@code
 * @MLog
 * public void test1(int a, String b) {
 *       System.out.println(a + " + " + b);
 * }
 *
 * public void test1(int a, String b) {
 *        String m$id$13 = Utils.uuid();
 *        ParamsReceiver.transfer(m$id$13, "com.tortaria.mlog.example.TestMLog", "test1", "a", a, "b", b);
 *        try {
 *            m$method$12(a,b);
 *        } finally {
 *            ParamsReceiver.submitVoid(m$id$13, null);
 *        }
 * }
 *
 * public void m$method$12(int a, String b) {
 *        System.out.println(a + " + " + b);
 * }
 *
 * public String test2(boolean a, char[] b, int[] c) {
 *        String m$id$19 = Utils.uuid();
 *        ParamsReceiver.transfer(m$id$19, "com.tortaria.mlog.example.TestMLog", "test2", "a", a, "b", b, "c", c);
 *        String m$return$20 = null;
 *        try {
 *            m$return$20 = m$method$18(a,b,c);
 *            return m$return$20;
 *        } finally {
 *            ParamsReceiver.submit(m$id$19, null, m$return$20);
 *        }
 * }
 *
 * public String m$method$18(boolean a, char[] b, int[] c) {
 *       return "test2";
 * }
 * }
 * </pre>
 * <p>
 * ParamsReceiver.transfer方法会进行参数包装，submit/submitVoid方法在原方法返回后进行日志处理(可配置为在线程池中异步处理)<p>
 * 该注解处理器没有考虑到在匿名内部类中添加@MLog和在内部类中对外部类的方法调用的情况
 * </p>
 */
public final class MLogProcessor extends AbstractProcessor {

    /**
     * 生成的方法前缀
     */
    private static final String METHOD_NAME_PREFIX = "m$";

    /**
     * 用于参数组合、返回值传递的方法{@link ParamsReceiver#transfer(String, String, String, Object...)}
     */
    private static JCTree.JCExpression transferMethod;
    /**
     * 提交方法{@link com.tortaria.mlog.core.ParamsReceiver#submit(String, String, Object)}
     */
    private static JCTree.JCExpression submitMethod;
    /**
     * 用于提交无返回值方法{@link com.tortaria.mlog.core.ParamsReceiver#submitVoid(String, String)}
     */
    private static JCTree.JCExpression submitVoidMethod;
    /**
     * 生成id的方法调用{@link com.tortaria.mlog.Utils#uuid()}
     */
    private static JCTree.JCMethodInvocation uuidMethod;
    /**
     * 字符串类型
     */
    private static JCTree.JCExpression stringType;
    /**
     * &#64;return 0
     */
    private static JCTree.JCLiteral zeroVal;
    /**
     * &#64;return false
     */
    private static JCTree.JCLiteral falseVal;
    /**
     * &#64;return null
     */
    private static JCTree.JCLiteral nullVal;

    /**
     * Maps model Elements to their javac tree nodes; process and wrapMethod edit those nodes in
     * place rather than generating new source files.
     */
    private JavacTrees trees;
    private TreeMaker treeMaker;
    private Names names;

    /**
     * Suffix counter for generated names: each wrapped method draws two values, or three when it
     * returns something, in the order method, id, return, which is why test2 in the example above
     * gets 18, 19 and 20.
     */
    private AtomicInteger index = new AtomicInteger(0);

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        trees = JavacTrees.instance(processingEnv);
        // Needs javac's own processing environment; under another compiler this cast throws
        // ClassCastException.
        Context context = ((JavacProcessingEnvironment) processingEnv).getContext();
        treeMaker = TreeMaker.instance(context);
        names = Names.instance(context);

        // Built once per init from fully qualified names, so the processed source needs no
        // imports; the same node objects are then placed into every generated method.
        stringType = memberAccess("java.lang.String");

        transferMethod = memberAccess("com.tortaria.mlog.core.ParamsReceiver.transfer");
        submitMethod = memberAccess("com.tortaria.mlog.core.ParamsReceiver.submit");
        submitVoidMethod = memberAccess("com.tortaria.mlog.core.ParamsReceiver.submitVoid");
        uuidMethod = buildMethodInvoke(memberAccess("com.tortaria.mlog.Utils.uuid"), List.nil());

        // One byte-typed 0 serves every numeric and char return type; a boolean literal takes an
        // int where 0 means false, and the BOT tag yields the null literal.
        zeroVal = treeMaker.Literal(TypeTag.BYTE, 0);
        falseVal = treeMaker.Literal(TypeTag.BOOLEAN, 0);
        nullVal = treeMaker.Literal(TypeTag.BOT, null);
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(MLog.class);
        for (Element element : elements) {
            MLog mLog = element.getAnnotation(MLog.class);
            ElementKind kind = element.getKind();
            // For a type, its own @MLog value names the handler for every eligible method; methods
            // carrying their own @MLog are skipped here because they appear as separate elements
            // in this loop, so each is wrapped once, with its own value.
            if (kind.isClass() || kind.isInterface()) {
                // 类
                for (Element member : element.getEnclosedElements()) {
                    if (member.getKind() == ElementKind.METHOD
                            && member.getAnnotation(MLog.class) == null
                            && member.getAnnotation(MLog.Ignore.class) == null
                            && !isAbstract(member)) {

                        JCTree.JCClassDecl tree = (JCTree.JCClassDecl) trees.getTree(element);
                        tree.defs = tree.defs.prepend(wrapMethod(member, element, mLog));
                    }
                }
            } else {
                // 不为抽象方法(接口方法)的方法
                if (!isAbstract(element)) {
                    Element classElement = element.getEnclosingElement();
                    JCTree.JCClassDecl tree = (JCTree.JCClassDecl) trees.getTree(classElement);
                    tree.defs = tree.defs.prepend(wrapMethod(element, classElement, mLog));
                }
            }
        }
        // Returning true claims @MLog so no later processor is asked to handle it.
        return true;
    }

    private JCTree.JCMethodDecl wrapMethod(Element method, Element cls, MLog mLog) {
        // The tree node returned here is the one already in the class, so renaming it below
        // changes the class in place; the clone keeps the old name, annotations and signature and
        // later gets a new body.
        JCTree.JCMethodDecl originalMethodDecl = (JCTree.JCMethodDecl) trees.getTree(method);

        // 创建新方法，内容与原方法一致
        JCTree.JCMethodDecl wrapMethod = (JCTree.JCMethodDecl) originalMethodDecl.clone();
        // 修改原方法名，新的方法调用时需使用修改后的名字
        Name repName = names.fromString(METHOD_NAME_PREFIX + "method" + "$" + index.incrementAndGet());
        // Only the original is renamed; the wrapper keeps the public name and the annotations, so
        // existing callers reach the logging code. The renamed original keeps only its flags.
        originalMethodDecl.name = repName;
        // Keeping the flags keeps visibility and the static modifier, so a static original stays
        // static and remains callable from the static wrapper.
        originalMethodDecl.mods = treeMaker.Modifiers(originalMethodDecl.mods.flags);

        // 新方法内容
        ListBuffer<JCTree.JCStatement> bodyStatements = new ListBuffer<>();
        Name idName = names.fromString(METHOD_NAME_PREFIX + "id" + "$" + index.incrementAndGet());
        JCTree.JCIdent idIdent = treeMaker.Ident(idName);
        // A fresh id per call pairs this invocation's transfer with its submit even when calls
        // overlap on several threads.
        JCTree.JCVariableDecl idVar = treeMaker.VarDef(treeMaker.Modifiers(Flags.FINAL), idName, stringType, uuidMethod);
        bodyStatements.append(idVar);

        ListBuffer<JCTree.JCStatement> tryStatements = new ListBuffer<>();
        ListBuffer<JCTree.JCStatement> finallyStatements = new ListBuffer<>();

        // 原方法参数调用
        List<JCTree.JCExpression> originalMethodParamList = List.nil();
        // 参数传递，第一个参数为id、第二个参数为类名、第三个参数为方法名、后面则为 参数名称1 参数1 参数名称2 参数2
        List<JCTree.JCExpression> logParamList = List.of(idIdent,
                treeMaker.Literal(cls.asType().toString()),
                treeMaker.Literal(method.getSimpleName().toString()));
        // 提交参数，第一个参数为id，第二个参数为处理器全类名
        List<JCTree.JCExpression> submitParamList = List.of(idIdent,
                treeMaker.Literal(mLog.value()));

        // Each parameter adds a name literal and its value, so test1(int a, String b) yields
        // transfer(id, cls, "test1", "a", a, "b", b), while the same identifiers forward the
        // arguments in order to the renamed method.
        for (JCTree.JCVariableDecl param : originalMethodDecl.params) {
            Name paramName = param.getName();
            logParamList = logParamList.append(treeMaker.Literal(paramName.toString())).append(treeMaker.Ident(paramName));
            originalMethodParamList = originalMethodParamList.append(treeMaker.Ident(paramName));
        }
        // transfer方法调用
        JCTree.JCMethodInvocation transferApply = buildMethodInvoke(transferMethod, logParamList);
        // transfer sits before the try, so the cache entry exists before the body runs; if
        // transfer itself throws, the try is never entered and no submit follows.
        bodyStatements.append(treeMaker.Exec(transferApply));
        // 原方法调用
        JCTree.JCMethodInvocation originalMethodApply = buildMethodInvoke(treeMaker.Ident(repName), originalMethodParamList);

        // 获取原方法返回类型
        JCTree.JCMethodInvocation finallyApply;
        JCTree.JCExpression returnType = originalMethodDecl.restype;
        // A void method has no result to keep, so it gets no return variable and uses submitVoid.
        if (returnType.type.hasTag(TypeTag.VOID)) {
            tryStatements.append(treeMaker.Exec(originalMethodApply));
            finallyApply = buildMethodInvoke(submitVoidMethod, submitParamList);
        } else {
            // m$return$N
            Name returnValName = names.fromString(METHOD_NAME_PREFIX + "return" + "$" + index.incrementAndGet());
            JCTree.JCIdent returnIdent = treeMaker.Ident(returnValName);
            // The initializer makes the variable definitely assigned, which javac requires before
            // finally may read it; if the call throws, submit receives this default, for example 0
            // for an int.
            JCTree.JCVariableDecl returnVar = treeMaker.VarDef(treeMaker.Modifiers(0), returnValName, returnType, getInitValue(returnType));
            bodyStatements.append(returnVar);

            submitParamList = submitParamList.append(returnIdent);
            JCTree.JCAssign returnAssign = treeMaker.Assign(returnIdent, originalMethodApply);
            tryStatements.append(treeMaker.Exec(returnAssign));
            // The return is inside try, so finally runs after the value is assigned and submit
            // sees the real result.
            tryStatements.append(treeMaker.Return(returnIdent));
            finallyApply = buildMethodInvoke(submitMethod, submitParamList);
        }
        finallyStatements.append(treeMaker.Exec(finallyApply));
        // No catch clauses: exceptions from the original pass through unchanged after finally
        // runs.
        JCTree.JCTry jcTry = treeMaker.Try(treeMaker.Block(0, tryStatements.toList()),
                List.nil(),
                treeMaker.Block(0, finallyStatements.toList()));
        bodyStatements.append(jcTry);
        wrapMethod.body = treeMaker.Block(0, bodyStatements.toList());
        return wrapMethod;
    }

    /**
     * Same as checking the modifier set for ABSTRACT; process skips such methods because they have
     * no body to move.
     */
    private boolean isAbstract(Element element) {
        Set<Modifier> modifiers = element.getModifiers();
        for (Modifier modifier : modifiers) {
            if (Modifier.ABSTRACT == modifier) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses by the return type's source text: "boolean" gives false, numeric and char primitives
     * give 0, and everything else, such as int[] or Integer, gives null.
     */
    private JCTree.JCLiteral getInitValue(JCTree.JCExpression type) {
        switch (type.toString()) {
            case "boolean":
                return falseVal;
            case "byte":
            case "short":
            case "long":
            case "int":
            case "double":
            case "float":
            case "char":
                return zeroVal;
            default:
                return nullVal;
        }
    }

    /**
     * Splits on dots and nests them, so "java.lang.String" becomes Select(Select(Ident(java),
     * lang), String); names stay unresolved until javac attributes the generated code.
     */
    private JCTree.JCExpression memberAccess(String components) {
        String[] componentArray = components.split("\\.");
        JCTree.JCExpression expr = treeMaker.Ident(names.fromString(componentArray[0]));
        for (int i = 1; i < componentArray.length; i++) {
            expr = treeMaker.Select(expr, names.fromString(componentArray[i]));
        }
        return expr;
    }

    private JCTree.JCMethodInvocation buildMethodInvoke(JCTree.JCExpression method, List<JCTree.JCExpression> params) {
        return treeMaker.Apply(List.nil(), method, params);
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        // Claims the newest level the running compiler knows, so javac does not warn that the
        // processor supports an older source version.
        return SourceVersion.latestSupported();
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        Set<String> satSet = new HashSet<>(1);
        satSet.add(MLog.class.getName());
        return Collections.unmodifiableSet(satSet);
    }
}
