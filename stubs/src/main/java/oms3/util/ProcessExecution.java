package oms3.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the simulation framework's process runner, which can't be had: runs an executable
 * with arguments in a working directory, its output passed through.
 */
public class ProcessExecution {

    private final File executable;
    private File workingDirectory;
    private Object[] arguments = new Object[0];

    public ProcessExecution(File executable) {
        this.executable = executable;
    }

    public void setWorkingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public void setArguments(Object... arguments) {
        this.arguments = arguments;
    }

    /**
     * Runs the executable to its end and returns its exit code.
     */
    public int exec() throws IOException, InterruptedException {
        List<String> command = new ArrayList<String>();
        command.add(executable.getPath());
        for (Object a : arguments) {
            command.add(a.toString());
        }
        return new ProcessBuilder(command).directory(workingDirectory).inheritIO().start().waitFor();
    }
}
