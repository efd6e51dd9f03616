package com.gluonhq.gvmbuild;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProcessArgs {

    private final List<String> args = new ArrayList<>();

    public ProcessArgs(String... args) {
        addAll(args);
    }

    public void add(String arg) {
        args.add(arg);
    }

    public void addAll(String... args) {
        addAll(Arrays.asList(args));
    }

    public void addAll(List<String> args) {
        this.args.addAll(args);
    }

    public List<String> toList() {
        return new ArrayList<>(args);
    }

    /**
     * Runs the command and waits for it.
     * @return what it printed, trimmed
     * @throws IOException when it can't start or ends with another status than 0
     */
    String run() throws IOException {
        Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
        String answer = new String(p.getInputStream().readAllBytes()).trim();
        try {
            if (p.waitFor() != 0) {
                throw new IOException(String.join(" ", args) + " failed: " + answer);
            }
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        }
        return answer;
    }
}
