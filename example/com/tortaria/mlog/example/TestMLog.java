/*
 * Calls two annotated instance methods from main so each call passes through the logging wrapper;
 * test2 takes a boolean, a char array and an int array, showing how array parameters are logged.
 */
package com.tortaria.mlog.example;

import com.tortaria.mlog.ann.MLog;

/**
 * 示例：编译时 MLogProcessor 包装 test1、test2，运行时由 DefaultLogHandler 打印调用日志
 */
public class TestMLog {

    @MLog
    public void test1(int a, String b) {
        System.out.println(a + " + " + b);
    }

    @MLog
    public String test2(boolean a, char[] b, int[] c) {
        return "test2";
    }

    public static void main(String[] args) {
        TestMLog testMLog = new TestMLog();
        testMLog.test1(1, "b");
        testMLog.test2(true, new char[]{'c'}, new int[]{1, 2});
    }
}
