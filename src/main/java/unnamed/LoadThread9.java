/*
 * Runs one task string on its own thread by handing it and its owning Controller to
 * Controller.runTask.
 */
package unnamed;

import multime.MultiME;

public final class LoadThread9 extends Thread {

    /* 执行的任务 */
    private final String text;

    private final Controller owner;

    static {
        MultiME.classLoaded("nz");
    }

    public LoadThread9 (Controller owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    /**
     * The task runs when start() is called, off the caller's thread.
     */
    public final void run () {
        Controller.runTask (owner, text);
    }

    // 初始化类
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("nz");
    }

    // 释放类
    public static void staticSuperCleaningRoutine() {}
}
