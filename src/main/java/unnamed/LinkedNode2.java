/*
 * Plain mutable node with size fields, two untyped payload slots and a next link for singly linked
 * chains. It holds no logic beyond its class-load calls.
 */
package unnamed;

import multime.MultiME;

/**
 * 统一链表结点存储结构
 */
public final class LinkedNode2 {

    public int width;

    public int height;

    public Object data;

    public Object extra;

    public LinkedNode2 next;

    static {
        MultiME.classLoaded("oi");
    }

    public LinkedNode2 () {
    }

    // 释放类
    public static void staticSuperCleaningRoutine() {}

    // 初始化类
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("oi");
    }
}
