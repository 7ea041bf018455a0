/*
 * Rewrites the javac syntax tree of each MLog method whose enclosing element is of a class kind,
 * so that its body starts with a call to ParamsReceiver.transfer. That call passes the resolved
 * handler class name, the declaring type, the method name and the method's own parameters. init
 * must run first, since it fetches the javac tree utilities and builds the reusable call target
 * and type list. Each process round first picks up a GlobalHandleClass default, then rewrites that
 * round's MLog methods through additionLog, which asks getHandleClassName for the handler and
 * memberAccess for dotted names.
 */
package com.tortaria.mlog;

import com.tortaria.mlog.ann.GlobalHandleClass;
import com.tortaria.mlog.ann.HandleClass;
import com.tortaria.mlog.ann.MLog;
import com.sun.tools.javac.api.JavacTrees;
import com.sun.tools.javac.processing.JavacProcessingEnvironment;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;
import com.sun.tools.javac.util.Names;

import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;

@SupportedAnnotationTypes({"com.tortaria.mlog.ann.MLog", "com.tortaria.mlog.ann.HandleClass",
        "com.tortaria.mlog.ann.GlobalHandleClass"})
public class MLogProcessor extends AbstractProcessor {
    // Javac tree utilities, used to get the editable method declaration behind an Element; set in
    // init.
    private JavacTrees trees;

    // Factory for every new tree node: identifiers, field selections, literals and the call
    // statement.
    private TreeMaker treeMaker;

    // Name table that turns plain strings into the Name objects that Ident and Select nodes need.
    private Names names;

    // Tree for ParamsReceiver.transfer, built once in init; the same node is placed into every
    // generated call.
    private JCTree.JCExpression doReceiveMethod;

    // Four type expressions, String three times and then Object, handed to TreeMaker.Apply along
    // with each generated call.
    private List<JCTree.JCExpression> paramTypeList;

    // Handler name from a GlobalHandleClass; an empty string means none seen yet. It is read
    // before the round's methods, so a GlobalHandleClass first seen in a later round does not
    // reach methods rewritten earlier.
    private String defaultHandleClassName = "";

    // The environment is cast to JavacProcessingEnvironment, so the processor only works when it
    // runs inside javac.
    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        trees = JavacTrees.instance(processingEnv);
        Context context = ((JavacProcessingEnvironment)processingEnv).getContext();
        treeMaker = TreeMaker.instance(context);
        names = Names.instance(context);
        JCTree.JCExpression stringJce = memberAccess("java.lang.String");
        JCTree.JCExpression objectJce = memberAccess("java.lang.Object");
        paramTypeList = List.of(stringJce, stringJce, stringJce, objectJce);
        doReceiveMethod = memberAccess("com.tortaria.mlog.ParamsReceiver.transfer");
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        Set<? extends Element> defaultHandleClasses = roundEnv.getElementsAnnotatedWith(GlobalHandleClass.class);
        Set<? extends Element> methodSet = roundEnv.getElementsAnnotatedWith(MLog.class);
        // Only one GlobalHandleClass is used per round: when several types carry it, the one the
        // set's iterator returns first wins.
        if (null != defaultHandleClasses && defaultHandleClasses.size() > 0) {
            defaultHandleClassName = defaultHandleClasses.iterator().next()
                    .getAnnotation(GlobalHandleClass.class).className();
        }
        for (Element method: methodSet) {
            Element classElement = method.getEnclosingElement();
            // Methods whose enclosing element is not of a class kind, such as interface methods,
            // are left untouched.
            if (!classElement.getKind().isClass()) {
                continue;
            }
            additionLog(method, classElement);
        }
        // Returning true claims these annotations, so no later processor is asked to handle them.
        return true;
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    /**
     * 为被 MLog 注解的方法器添加方法调用日志
     * 主要就是在方法块的第一句执行日志记录方法
     *
     * @param method 方法元素
     * @param cls 方法所在的类元素
     */
    private void additionLog(Element method, Element cls) {
        // 获取方法所在类上所指定的日志处理器类
        HandleClass handleClass = cls.getAnnotation(HandleClass.class);
        String handleOnCls = "";
        if (null != handleClass) {
            handleOnCls = handleClass.className();
        }
        // 构建方法表达式对象
        JCTree.JCMethodDecl methodDecl = (JCTree.JCMethodDecl) trees.getTree(method);
        // These are the inserted call's arguments. For void save(String id, int n) in com.x.Foo,
        // with a global handler a.Log, the call becomes ParamsReceiver.transfer("a.Log",
        // "com.x.Foo", "save", id, n). id and n land in transfer's varargs.
        List<JCTree.JCExpression> paramList = List.of(
                treeMaker.Literal(getHandleClassName(method, handleOnCls)),
                treeMaker.Literal(cls.asType().toString()),
                treeMaker.Literal(method.getSimpleName().toString())
        );
        // Parameters are passed by name, so the call sees their values at method entry, before the
        // body can change them.
        for (JCTree.JCVariableDecl param: methodDecl.params) {
            paramList = paramList.append(treeMaker.Ident(param.getName()));
        }
        JCTree.JCBlock methodBody = methodDecl.body;
        // 抽象方法没有方法体，不添加日志
        if (null == methodBody) {
            // Returning here leaves the tree unchanged, and the argument list built above is
            // discarded.
            return;
        }
        // The transfer call goes first and the original statements follow in their order, so the
        // handler runs before any of the body does.
        ListBuffer<JCTree.JCStatement> statements = new ListBuffer<>();
        JCTree.JCExpressionStatement doReceive = treeMaker.Exec(
                treeMaker.Apply(paramTypeList, doReceiveMethod, paramList));
        statements.append(doReceive);
        statements.addAll(methodBody.stats);
        // Replacing stats on the existing body edits the very tree javac goes on to compile, so
        // the method is compiled with the call in it.
        methodBody.stats = statements.toList();
    }

    /**
     * 获取方法所要使用的日志处理器
     *
     * @param method 方法元素
     * @param handleOnCls 方法所在类指定的日志处理器
     * @return 方法最终使用的日志处理器
     */
    private String getHandleClassName(Element method, String handleOnCls) {
        // An empty string means unset. Precedence is the method's MLog value, then the class's
        // HandleClass, then the global default.
        String handleClass = method.getAnnotation(MLog.class).value();
        if (handleClass.length() == 0) {
            if (handleOnCls.length() == 0) {
                // When no GlobalHandleClass has been seen, this is empty, and
                // ParamsReceiver.receive then throws LogHandlerInvalidException when the method
                // runs.
                return defaultHandleClassName;
            } else {
                return handleOnCls;
            }
        }
        return handleClass;
    }

    /**
     * 构建出类成员访问语法树
     *
     * @param components 类成员，如java.lang.String
     * @return 代表该成员访问的语法树
     */
    private JCTree.JCExpression memberAccess(String components) {
        // Splits on literal dots: java.lang.String gives Ident(java), then Select(lang), then
        // Select(String), the tree of that qualified name.
        String[] componentArray = components.split("\\.");
        JCTree.JCExpression expr = treeMaker.Ident(names.fromString(componentArray[0]));
        for (int i = 1; i < componentArray.length; i++) {
            expr = treeMaker.Select(expr, names.fromString(componentArray[i]));
        }
        return expr;
    }
}
