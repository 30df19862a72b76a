package com.cybelix.game.android.crashreporter;

/**
 * 测试变量可以抽取到这类中，以简化控制，后面需要其他测试变量可以继续在这里加入
 * 
 *
 */
public class AutoTestUtil {
    /**
     * 自动测试开关
     */
    public final static Boolean AUTO_TEST_FLAG=false;
}
