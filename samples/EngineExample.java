// Runs a small plan on this host as root, shows the status XML, and resumes it after a failure.
// Usage (as root): java -cp "target/oplan.jar:target/lib/*" samples/EngineExample.java /tmp/engine
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import model.common.Host;
import oracle.oplan.sdk.exec.api.*;
import oracle.oplan.test.sdk.executionengine.LocalExecutionEngine;
import oracle.oplan.test.sdk.executionengine.SkipRule;

public class EngineExample {
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "/tmp/engine");
        dir.mkdirs();
        new File(dir, "ready").delete();
        // the engine runs the steps whose host is this machine's short host name
        Host host = new Host();
        host.setName(InetAddress.getLocalHost().getHostName().split("\\.")[0]);
        host.setHostName(host.getName());

        ExecutionPlan plan = new ExecutionPlan();
        plan.getApplyTarget().add(new Target(dir.getPath()));
        ExecutionPhase phase = new ExecutionPhase();
        phase.setPhaseType(ExecutionPhase.PhaseType.PATCH);
        plan.getExecutionPhase().add(phase);
        String[] commands = { "touch " + dir + "/step1", "test -f " + dir + "/ready", "MSG=done; echo $MSG > " + dir + "/step3" };
        for (String c : commands) {
            ExecutionStep step = new ExecutionStep();
            step.setHost(host);
            step.setUser(new User("root"));
            step.getCommand().add(new ExecutionStep.Command(c, ExecutionStep.Command.CommandType.SHELL));
            phase.getExecutionStep().add(step);
        }

        File status = new File(dir, "status.xml");
        LocalExecutionEngine engine = new LocalExecutionEngine(new SkipRule());
        System.out.println("execute: " + engine.execute(plan, status)); // false: the second step fails
        System.out.println(Files.readString(status.toPath()));
        new File(dir, "ready").createNewFile(); // remove the cause
        System.out.println("resume: " + engine.resume(status)); // reruns from the failed step
        System.out.println(Files.readString(status.toPath()));
    }
}
