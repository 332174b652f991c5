package com.apptimize;

public class DirectExecutor implements PayloadListener {

    @Override
    public void execute(ConfigBase configBase, Task task) {
        task.run();
    }

    @Override
    public void executeNow(ConfigBase configBase, Task task) {
        task.run();
    }
}
